package net.brinovan.stacks.core.servlet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;

import net.brinovan.stacks.core.ServerProcess;
import net.brinovan.stacks.core.io.JsonSerialiser;
import net.brinovan.stacks.core.shared.dto.Item;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.Sequence;
import net.brinovan.stacks.core.shared.dto.Stack;
import net.brinovan.stacks.core.shared.dto.engine.EvaluatedItem;
import net.brinovan.stacks.core.shared.dto.engine.EvaluatedSequence;
import net.brinovan.stacks.core.shared.dto.ex.ErrorResponse;

import org.junit.Test;

/**
 * /api/eval on the running desktop server: the sequence's items whose conditions hold for the query's
 * values, with JEXL (peer group evaluator 0) and with the rules language (evaluator 1), each set in
 * data.json before the server starts.
 */
public class EvalApiTest {

    private final JsonSerialiser json = new JsonSerialiser();

    /** Posts a media and a sequence that shows it in one stack per condition, so that each is evaluated. */
    private void postSequence(ServerProcess server, String id, String... conditions) throws Exception {
        String media = "{\"id\":\"media-eval\",\"dataUrl\":\"http://127.0.0.1:1/a.jpg\"}";
        assertEquals(200, server.request("POST", "/api/media", "application/json",
                media.getBytes(StandardCharsets.UTF_8)).status);
        Sequence seq = new Sequence();
        seq.id = id;
        for (String condition : conditions) {
            Item item = new Item();
            item.displayId = "media-eval";
            item.condition = condition;
            Stack stack = new Stack();
            stack.getItems().add(item);
            seq.getStacks().add(stack);
        }
        assertEquals(200, server.request("POST", "/api/sequences", "application/json", json.toBytes(seq)).status);
    }

    private boolean[] eval(ServerProcess server, String path) throws Exception {
        ServerProcess.Response r = server.get(path);
        assertEquals(r.body(), 200, r.status);
        List<EvaluatedItem> results = json.fromBytes(r.bytes, EvaluatedSequence.class).getResults();
        boolean[] shown = new boolean[results.size()];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = results.get(i).result;
        }
        return shown;
    }

    @Test(timeout = 180000)
    public void evaluatesWithJexlAndRulesLanguage() throws Exception {
        ServerProcess server = new ServerProcess();
        try {
            server.ownPeerGroup(PeerGroup.EVALUATOR_JEXL);
            server.start();
            postSequence(server, "sequence-jexl", "colour == 'red'", "colour == 'blue'", "count == '5'");
            assertArrayEquals(new boolean[] { true, false, true },
                    eval(server, "/api/eval/sequence-jexl?colour=red&count=5"));

            server.stop();
            server.ownPeerGroup(PeerGroup.EVALUATOR_CUSTOM);
            server.start();
            // the rules language: "count > 4" compares numbers; "count >" doesn't parse, so its item
            // is not shown; signature is no data
            postSequence(server, "sequence-rules", "colour = 'red' and count > 4", "count >", "not exists signature",
                    "colour = 'blue'");
            assertArrayEquals(new boolean[] { true, false, true, false },
                    eval(server, "/api/eval/sequence-rules?colour=red&count=5&signature=x"));

            // a name no data defines fails while evaluating: the strict engine reports it
            postSequence(server, "sequence-fails", "undefined = 1");
            ServerProcess.Response r = server.get("/api/eval/sequence-fails");
            assertEquals(500, r.status);
            ErrorResponse error = json.fromBytes(r.bytes, ErrorResponse.class);
            assertTrue(error.exceptionType, error.exceptionType.endsWith("EvaluationException"));
            assertTrue(error.message, error.message.contains("undefined"));
        } finally {
            server.stop();
            server.delete();
        }
    }
}
