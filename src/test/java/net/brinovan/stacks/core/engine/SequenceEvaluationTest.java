/*
 * Evaluates conditional items through Simulator with the player's engine or the strict one, and
 * compares each item's result with an expected array. setUp makes a StandardConfiguration whose
 * clock is fixed at NOW and whose DataAccess is its own, and stores the one media that every item
 * displays. Each eval call picks the evaluator on the peer group, stores a sequence under
 * "sequence-1" and collects EvaluatedItem.result in order. The tests cover JEXL, the rules
 * language's operators, templates and dates, RSS feeds, and how parse errors and undefined names
 * are handled.
 */
package net.brinovan.stacks.core.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.StandardConfiguration;
import net.brinovan.stacks.core.dao.DataAccess;
import net.brinovan.stacks.core.engine.centient.CentientEvaluator;
import net.brinovan.stacks.core.shared.dto.Item;
import net.brinovan.stacks.core.shared.dto.Media;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.Stack;
import net.brinovan.stacks.core.shared.dto.engine.EvaluatedItem;
import net.brinovan.stacks.core.shared.dto.ex.EvaluationException;
import net.brinovan.stacks.core.shared.dto.rss.RssFeed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Evaluates sequences of conditional items as /api/eval does: Configuration's engine, through
 * CoreEngine and StacksEngine, to the JEXL or the rules language evaluator; and plays them as
 * /api/play does.
 */
public class SequenceEvaluationTest {

	/** 2024-12-25 10:30 UTC, a Wednesday */
	private static final long NOW = 1735122600000L;

	/**
	 * A fresh directory per test holds the config file and the RSS file written by
	 * playsItemsWithoutUrlsAndEmptyFeeds.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Configuration config;

	@Before
	public void setUp() throws Exception {
		// getTime returns NOW, so "now" in every condition is fixed, and the date and time
		// expectations below depend on it.
		config = new StandardConfiguration(new File(tmp.getRoot(), "config.properties")) {
			{
				dataAccess = new DataAccess();
				// The DataAccess links back to this configuration before any DAO is used.
				dataAccess.setConfiguration(this);
			}

			@Override
			public long getTime() {
				return NOW;
			}
		};
		// Every item built by eval displays this media through its id.
		Media media = new Media();
		media.id = "media-1";
		config.getDataAccess().getMediaDao().set(media);
	}

	/** One stack per condition, so every condition is evaluated; gives each item's result. */
	private boolean[] eval(int evaluator, boolean strict, Map<String, String> data, String... conditions)
			throws Exception {
		// The evaluator is chosen on the peer group, so the same kind of sequence can run under
		// JEXL or the rules language.
		config.getDataAccess().getPeerGroup().evaluator = evaluator;
		Sequence seq = new Sequence();
		seq.id = "sequence-1";
		for (String condition : conditions) {
			Item item = new Item();
			item.displayId = "media-1";
			// A null condition is stored as it is, and jexlShowsTheItemsWhoseConditionsHold
			// expects such an item to be shown.
			item.condition = condition;
			Stack stack = new Stack();
			stack.getItems().add(item);
			seq.getStacks().add(stack);
		}
		// Every call stores the sequence under "sequence-1", and
		// playsItemsWithoutUrlsAndEmptyFeeds reads it back by that id after calling eval.
		config.getDataAccess().getSequenceDao().set(seq);
		// The strict engine throws on a name no data defines, while the player's engine counts it
		// as false (see rulesFailures).
		CoreEngine engine = strict ? config.getStrictEngine() : config.getEngine();
		// The assertions read these results as one per condition, in the order the conditions were
		// given.
		List<EvaluatedItem> results = new Simulator(config, engine).getEvaluatedSequence(seq.id, data)
				.getResults();
		boolean[] r = new boolean[results.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = results.get(i).result;
		return r;
	}

	/**
	 * The arguments alternate key and value; an odd count fails with
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	private static Map<String, String> data(String... kv) {
		Map<String, String> m = new HashMap<String, String>();
		for (int i = 0; i < kv.length; i += 2)
			m.put(kv[i], kv[i + 1]);
		return m;
	}

	/**
	 * In JEXL the data values are text, so count is compared with '5' in quotes.
	 */
	@Test
	public void jexlShowsTheItemsWhoseConditionsHold() throws Exception {
		assertArrayEquals(new boolean[] { true, false, true, true },
				eval(PeerGroup.EVALUATOR_JEXL, true, data("colour", "red", "count", "5"),
						"colour == 'red'", "colour == 'blue'", "count == '5' && !(colour == 'blue')", null));
	}

	/**
	 * 9 * 3600000 ms is nine hours back from NOW's 10:30, giving the 01:30 that the conditions
	 * test.
	 */
	@Test
	public void jexlTimeBetweenAnOvernightRange() throws Exception {
		// held time 01:30 UTC, inside 22:00 to 06:00 and outside 22:00 to 01:00
		assertArrayEquals(new boolean[] { true, false },
				eval(PeerGroup.EVALUATOR_JEXL, true, data("time", String.valueOf(NOW - 9 * 3600000L), "timeZone", "UTC"),
						"time.between('22:00', '06:00')", "time.between('22:00', '01:00')"));
	}

	/**
	 * "count < 40" holds only as a number comparison, because as text "5" sorts after "40".
	 * "colour < 's'" compares text, where "red" sorts before "s".
	 */
	@Test
	public void rulesComparisonsLogicAndExists() throws Exception {
		assertArrayEquals(new boolean[] { true, true, false, true, true, true, true, true, true, true,
				true, false, true, true, true, false, true, true },
				eval(PeerGroup.EVALUATOR_CUSTOM, true, data("colour", "red", "count", "5", "weight", "2.5"),
						"colour == 'red'", "colour = 'red'", "colour != 'red'", "count > 4", "count >= 5",
						"count < 10", "count <= 5", "count < 40", // numbers, not text, are compared
						"weight > 2.25", "colour < 's'",
						"colour == 'red' and count == 5", "colour == 'red' and count == 6",
						"colour == 'blue' or count == 5", "not colour == 'blue'", "NOT (count > 6 OR count < 2)",
						"exists missing", "exists colour and not exists missing", "true and not false"));
		// empty text, negative numbers, removeSubstring and an optional template block after a value
		assertArrayEquals(new boolean[] { true, true, true, true },
				eval(PeerGroup.EVALUATOR_CUSTOM, true, data("empty", "", "name", "abc", "n", "-5"),
						"empty == ''", "n > -50", "removeSubstring('xabab', 'ab') == 'x'",
						"\"${name}${* (${missing})}\" == 'abc'"));
	}

	/**
	 * The evaluator is called directly with a map that holds an object rather than text, so the
	 * dotted name reads the Media's label.
	 */
	@Test
	public void rulesDottedNamesReachFieldsOfObjects() throws Exception {
		Map<String, Object> state = new HashMap<String, Object>();
		Media media = new Media();
		media.label = "Poster";
		state.put("media", media);
		assertTrue(new CentientEvaluator(config, true).evaluate("media.label == 'Poster'", state));
	}

	/**
	 * Precedence gives 2 + 3 * 4 = 14. As the expectations show, "~" must match the whole text
	 * ('a.c' matches "abc" but 'b' does not), while "@" finds text anywhere inside it.
	 */
	@Test
	public void rulesArithmeticRegexTemplatesAndCalls() throws Exception {
		assertArrayEquals(new boolean[] { true, true, true, true, true, true, false, true, true, true, true,
				true, true, true },
				eval(PeerGroup.EVALUATOR_CUSTOM, true, data("name", "abc", "count", "5"),
						"2 + 3 * 4 == 14", "(2 + 3) * 4 == 20", "-(7 % 4) == -3", "7.5 / 2 == 3.75",
						"name ~ 'a.c'", "name !~ 'b'", "name ~ 'b'", "name @ 'b'", "name !@ 'x'",
						"\"${name}-${count}\" == 'abc-5'", "length(name) + 1 == 4",
						"initCap('hello world') == 'Hello World'", "name.toUpperCase() == 'ABC'",
						"Math.max(2, 9) == 9"));
	}

	/**
	 * NOW falls exactly on the half hour, so "now > 10:30:01" is false; "now == nov" is false
	 * because the month is December.
	 */
	@Test
	public void rulesDatesTimesDaysAndMonths() throws Exception {
		assertArrayEquals(new boolean[] { true, true, true, true, true, false, true, true, true, true,
				true, true, true, true, false },
				eval(PeerGroup.EVALUATOR_CUSTOM, true, data(),
						"now > 2024-12-24 and now < 2024/12/27", "now < 2024-12-27 00:00",
						"now > 09:00 and now < 10:31", "datetime('10:00') < now", "datetime('2024-12-27') > now",
						"now > 10:30:01", "now == wed", "now != sat", "now == dec",
						"now == 25 dayofmonth", "now == 10 hourofday",
						"now == 4 dayofweek", "now == 360 dayofyear", "now == 12 monthofyear", "now == nov"));
		// in the data's time zone (05:30 in New York) and the locale's short dates (en_GB: day first)
		assertArrayEquals(new boolean[] { true, true, true, true },
				eval(PeerGroup.EVALUATOR_CUSTOM, true, data("timeZone", "America/New_York"),
						"now > 05:00 and now < 06:00", "datetime('06:00') > now", "2024-12-25 == 25 dayofmonth",
						"datetime('26/12/2024') > now"));
	}

	/**
	 * eval with the player's engine stores "sequence-1" with one item, and the feed is then built
	 * from it with no data.
	 */
	@Test
	public void playsItemsWithoutUrlsAndEmptyFeeds() throws Exception {
		// a media with no urls goes into the RSS feed without one
		eval(PeerGroup.EVALUATOR_JEXL, false, data(), (String) null);
		RssFeed feed = new Simulator(config, config.getEngine()).getRssFeed("sequence-1", null);
		assertEquals(1, feed.getItems().size());
		// an outermost media RSS sequence whose feed has no items plays nothing
		File empty = tmp.newFile("empty.xml");
		// The feed has a channel but no item elements.
		Files.write(empty.toPath(), "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Empty</title></channel></rss>"
				.getBytes(StandardCharsets.UTF_8));
		Sequence rss = new Sequence();
		rss.id = "sequence-rss";
		// The media RSS type takes its items from mediaRssSource, which is a file URI here.
		rss.type = Sequence.SEQUENCE_TYPE_MEDIA_RSS;
		rss.mediaRssSource = empty.toURI().toString();
		config.getDataAccess().getSequenceDao().set(rss);
		assertEquals(0, new Simulator(config, config.getEngine()).getEvaluatedSequence(rss.id, null).getResults().size());
	}

	/**
	 * The first block runs with the strict engine, yet a parse error such as an unclosed quote
	 * does not throw; it only leaves that item out.
	 */
	@Test
	public void rulesFailures() throws Exception {
		// a condition that doesn't parse leaves its item out; the next still shows
		assertArrayEquals(new boolean[] { false, false, true },
				eval(PeerGroup.EVALUATOR_CUSTOM, true, data("count", "5"), "count >", "count == 'x", "count == 5"));
		// a name no data defines is false for the player's engine, and an error for the strict one
		assertArrayEquals(new boolean[] { false, true },
				eval(PeerGroup.EVALUATOR_CUSTOM, false, data(), "undefined == 1", "not exists undefined"));
		// With the strict engine the undefined name throws EvaluationException, which names it and
		// points at stack 0, the only stack.
		try {
			eval(PeerGroup.EVALUATOR_CUSTOM, true, data(), "undefined == 1");
			fail();
		} catch (EvaluationException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("undefined"));
			assertEquals(0, ex.getItem().stackNum);
		}
	}
}
