/*
 * Evaluates a parsed rule expression by walking its ANTLR parse tree, and returns a Boolean for
 * conditions or a value for sub-expressions. Boolean operators combine their children's results.
 * Comparisons pick a calendar-field, whole-number, decimal or string comparison from the types of
 * their two operands. Identifiers are read from a per-instance state map or from a static global
 * map shared by every instance, and method calls go through Reflect. Time zone and locale come
 * from the state map on first use and are then cached, so they shape every date this instance
 * later parses or builds.
 */
package net.brinovan.core.rules;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brinovan.core.rules.TargetrRulesParser.AndContext;
import net.brinovan.core.rules.TargetrRulesParser.ArithContext;
import net.brinovan.core.rules.TargetrRulesParser.CallContext;
import net.brinovan.core.rules.TargetrRulesParser.ExistsContext;
import net.brinovan.core.rules.TargetrRulesParser.IdsContext;
import net.brinovan.core.rules.TargetrRulesParser.NotContext;
import net.brinovan.core.rules.TargetrRulesParser.OrContext;
import net.brinovan.core.rules.TargetrRulesParser.ParensContext;
import net.brinovan.core.rules.TargetrRulesParser.PredContext;
import net.brinovan.core.rules.TargetrRulesParser.QualifierContext;
import net.brinovan.core.rules.TargetrRulesParser.TBoolContext;
import net.brinovan.core.rules.TargetrRulesParser.TypesContext;
import net.brinovan.core.rules.util.Builtin;
import net.brinovan.core.rules.util.Reflect;

import org.antlr.v4.runtime.tree.TerminalNode;

public class TargetrRules extends TargetrRulesBaseVisitor<Object> {

	/**
	 * Cache of compiled regular expressions keyed by their pattern text, shared by all instances
	 * and filled by getPattern.
	 */
	private static final Map<String, Pattern> pats = new LeastRecentlyUsed<String, Pattern>(64);
	/**
	 * Matcher cache keyed by pattern text; getMatcher reads it but is called here with reset true,
	 * so each match builds a fresh matcher.
	 */
	private static final Map<String, Matcher> mats = new LeastRecentlyUsed<String, Matcher>(64);
	/**
	 * Maps three-letter day and month names to small codes. Day codes are Calendar.DAY_OF_WEEK
	 * values (1 to 7) and month codes are the month number plus 10 (11 to 22), so a code of 10 or
	 * more means a month.
	 */
	private static final Map<String, Integer> dowMoyMap = new HashMap<String, Integer>();
	static {
		dowMoyMap.put("sun", 1); // Calendar.DAY_OF_WEEK
		dowMoyMap.put("mon", 2);
		dowMoyMap.put("tue", 3);
		dowMoyMap.put("wed", 4);
		dowMoyMap.put("thu", 5);
		dowMoyMap.put("fri", 6);
		dowMoyMap.put("sat", 7);

		dowMoyMap.put("jan", 11); // month number + 10
		dowMoyMap.put("feb", 12);
		dowMoyMap.put("mar", 13);
		dowMoyMap.put("apr", 14);
		dowMoyMap.put("may", 15);
		dowMoyMap.put("jun", 16);
		dowMoyMap.put("jul", 17);
		dowMoyMap.put("aug", 18);
		dowMoyMap.put("sep", 19);
		dowMoyMap.put("oct", 20);
		dowMoyMap.put("nov", 21);
		dowMoyMap.put("dec", 22);
	}
	/**
	 * Variables read through global identifiers and global dotted calls; static, so every instance
	 * sees the same entries.
	 */
	private static Map<String, Object> global = new ConcurrentHashMap<String, Object>();

	/**
	 * Set only while an exists test evaluates its operand, so lookups of undefined names stay
	 * silent instead of printing an error.
	 */
	private boolean doExists = false;
	/**
	 * Per-evaluation variables; also caches "now" and supplies the tz, timezone and locale
	 * settings. The lookups and getTimeZone/getLocale read it without a null check, so it must be
	 * set for rules that use them.
	 */
	private Map<String, Object> state;
	/**
	 * Lazily resolved by getTimeZone and getLocale, then reused for every later date or calendar
	 * this instance builds.
	 */
	private TimeZone tz = null;
	private Locale locale = null;


	/**
	 * Leaves state null, so only rules that never read identifiers, dates or settings can be
	 * evaluated with this instance.
	 */
	public TargetrRules() {
		super();
	}

	public TargetrRules(Map<String, Object> state) {
		super();
		this.state = state;
	}

	@Override
	public Object visitOr(OrContext ctx) {
		// Short-circuits: when the left side is true the right side is never visited. Both sides
		// must yield a Boolean or the cast throws.
		return (Boolean) visit(ctx.expr(0)) || (Boolean) visit(ctx.expr(1));
	}

	@Override
	public Object visitAnd(AndContext ctx) {
		// Short-circuits like visitOr: a false left side skips the right side entirely.
		return ((Boolean) visit(ctx.expr(0))) && ((Boolean) visit(ctx.expr(1)));
	}

	@Override
	public Object visitNot(NotContext ctx) {
		return !((Boolean) visit(ctx.expr()));
	}

	@Override
	public Object visitParens(ParensContext ctx) {
		return visit(ctx.expr());
	}

	@Override
	public Object visitExists(ExistsContext ctx) {
		// The flag is cleared right after the visit so later lookups outside this test report
		// undefined names again.
		doExists = true;
		Object obj = visit(ctx.types());
		doExists = false;

		// An undefined name yields false from visitIds, so the test is false. Any non-Boolean
		// value counts as present, and a Boolean value passes through unchanged.
		if (obj == null) {
			obj = Boolean.FALSE;
		} else if (!(obj instanceof Boolean)) {
			obj = Boolean.TRUE;
		}
		return obj;
	}

	@Override
	public Object visitTBool(TBoolContext ctx) {
		return visit(ctx.types());
	}

	@Override
	public Object visitPred(PredContext ctx) {
		Object r = Boolean.FALSE;
		Object x = visit(ctx.types(0));
		Object y = visit(ctx.types(1));

		if (x != null && y != null) {
			final String xString = x.toString();
			final String yString = y.toString();

			boolean doNumber = false;
			boolean doDouble = false;
			long xLong = 0, yLong = 0;
			double xDouble = 0, yDouble = 0;

			// CHECK FOR DATES
			QualifierContext qual = ctx.qualifier();
			// A Calendar on either side selects a calendar comparison. An explicit qualifier picks
			// the field; otherwise an encoded day or month name on either side picks day of week
			// or month of year.
			if (x instanceof Calendar || y instanceof Calendar) {
				int cal = -1;
				// day and month names are encoded as small offsets from Long.MIN_VALUE
				if (qual != null) {
					// The qualifier visits to its token type, which getCalField maps to a Calendar
					// field.
					cal = ((Integer) visit(qual)).intValue();
				} else if (x instanceof Long && ((Long) x).longValue() < Long.MIN_VALUE + 100) {
					// Undo the Long.MIN_VALUE offset added in visitIds; for example "mar" becomes
					// MIN_VALUE+13, giving 13, which is 10 or more and so selects month of year.
					int dow = (int) (((Long) x).longValue() - Long.MIN_VALUE);
					if (dow >= 10) {
						cal = TargetrRulesParser.MONTHOFYEAR;
					} else {
						cal = TargetrRulesParser.DAYOFWEEK;
					}
				} else if (y instanceof Long && ((Long) y).longValue() < Long.MIN_VALUE + 100) {
					int dow = (int) (((Long) y).longValue() - Long.MIN_VALUE);
					if (dow >= 10) {
						cal = TargetrRulesParser.MONTHOFYEAR;
					} else {
						cal = TargetrRulesParser.DAYOFWEEK;
					}
				}
				// With a field chosen, both sides reduce to that field's number, e.g. a Calendar
				// in March gives MONTH+1 = 3 and "mar" gives 13-10 = 3. Otherwise both sides are
				// compared as instants in milliseconds.
				if (cal > -1) {
					xLong = getCalField(x, cal);
					yLong = getCalField(y, cal);
				} else {
					xLong = ((Calendar) x).getTimeInMillis();
					yLong = ((Calendar) y).getTimeInMillis();
				}
				doNumber = true;
			} else {
				// CHECK FOR NUMBERS
				if (!isNumber(xString) || !isNumber(yString)) {
					doNumber = false;
				} else {
					doNumber = true;
				}

				if (doNumber) {
					// Both strings must parse as long for a whole-number compare. "1.5" fails
					// parseLong but passes parseDouble, so it is compared as a decimal. "12abc"
					// passes isNumber but fails both parses and falls back to a string compare.
					try {
						// To long
						xLong = Long.parseLong(xString);
						yLong = Long.parseLong(yString);
					} catch (Exception e) {
						try {
							// to Double
							xDouble = Double.parseDouble(xString);
							yDouble = Double.parseDouble(yString);
							doDouble = true;
							doNumber = false;
						} catch (Exception e2) {
							// Do String compare
							doNumber = false;
						}
					}
				}
			}

			// Only the first character of the operator is switched on, with length telling "<"
			// from "<=". Any operator starting with '!' is a plain inequality here.
			if (doNumber) {
				String pred = ctx.pred.getText();
				switch (pred.charAt(0)) {
				case '=':
					r = (xLong == yLong);
					break;
				case '!':
					r = (xLong != yLong);
					break;
				case '<':
					if (pred.length() == 1) {
						r = (xLong < yLong);
					} else {
						r = (xLong <= yLong);
					}
					break;
				case '>':
					if (pred.length() == 1) {
						r = (xLong > yLong);
					} else {
						r = (xLong >= yLong);
					}
					break;
				}
			} else if (doDouble) {
				String pred = ctx.pred.getText();
				switch (pred.charAt(0)) {
				case '=':
					r = (xDouble == yDouble);
					break;
				case '!':
					r = (xDouble != yDouble);
					break;
				case '<':
					if (pred.length() == 1) {
						r = (xDouble < yDouble);
					} else {
						r = (xDouble <= yDouble);
					}
					break;
				case '>':
					if (pred.length() == 1) {
						r = (xDouble > yDouble);
					} else {
						r = (xDouble >= yDouble);
					}
					break;
				}
			} else {
				// String comparisons: '<' and '>' use lexicographic compareTo, '~' must match the
				// whole string, and '@' matches anywhere. For example "abc" ~ "b" is false, but
				// "abc" @ "b" is true.
				String pred = ctx.pred.getText();
				switch (pred.charAt(0)) {
				case '=':
					r = xString.equals(yString);
					break;
				case '!':
					// The second character picks the negated form: "!=" compares text, "!~" is a
					// negated full match, and "!@" is a negated search.
					switch (pred.charAt(1)) {
					case '=':
						r = !xString.equals(yString);
						break;
					case '~':
						r = !getPattern(yString).matcher(xString).matches();
						break;
					case '@':
						r = !getMatcher(xString, yString, true).find();
						break;
					}
					break;
				case '<':
					if (pred.length() == 1) {
						r = xString.compareTo(yString) < 0;
					} else {
						r = xString.compareTo(yString) <= 0;
					}
					break;
				case '>':
					if (pred.length() == 1) {
						r = xString.compareTo(yString) > 0;
					} else {
						r = xString.compareTo(yString) >= 0;
					}
					break;
				case '~':
					r = getPattern(yString).matcher(xString).matches();
					break;
				case '@':
					r = getMatcher(xString, yString, true).find();
					break;
				}
			}
		}

		return r;
	}

	@Override
	public Object visitArith(ArithContext ctx) {
		Object r = null;
		String op = (ctx.op != null) ? ctx.op.getText() : null;
		if (op != null) {
			Object x = visit(ctx.arith(0));
			Object y = visit(ctx.arith(1));

			if (x instanceof Number && y instanceof Number) {
				// Any Double or Float operand moves the whole operation to double; otherwise both
				// operands are read as longs, so two Integers give a Long result.
				boolean doLong = true;
				long xLong = 0;
				long yLong = 0;
				double xDouble = 0;
				double yDouble = 0;

				// CHECK FOR NUMBERS
				if (x instanceof Double || x instanceof Float || y instanceof Double || y instanceof Float) {
					doLong = false;
				}

				if (doLong) {
					xLong = ((Number) x).longValue();
					yLong = ((Number) y).longValue();
				} else {
					xDouble = ((Number) x).doubleValue();
					yDouble = ((Number) y).doubleValue();
				}

				if (doLong) {
					switch (op.charAt(0)) {
					case '+':
						r = xLong + yLong;
						break;
					case '-':
						r = xLong - yLong;
						break;
					case '*':
						r = yLong * xLong;
						break;
					case '/':
						// Division by zero does not throw. It yields the largest value of the
						// type, and modulo by zero yields zero.
						if (yLong == 0) {
							r = Long.valueOf(Long.MAX_VALUE);
						} else {
							r = Long.valueOf(xLong / yLong);
						}
						break;
					case '%':
						if (yLong == 0) {
							r = 0;
						} else {
							r = xLong % yLong;
						}
						break;
					}
				} else {
					switch (op.charAt(0)) {
					case '+':
						r = xDouble + yDouble;
						break;
					case '-':
						r = xDouble - yDouble;
						break;
					case '*':
						r = yDouble * xDouble;
						break;
					case '/':
						if (yDouble == 0) {
							r = Double.valueOf(Double.MAX_VALUE);
						} else {
							r = Double.valueOf(xDouble / yDouble);
						}
						break;
					case '%':
						if (yDouble == 0) {
							r = 0.0;
						} else {
							r = xDouble % yDouble;
						}
						break;
					}
				}
			} else if (op.equals("+")) {
				// With a non-numeric operand only '+' is defined, and it joins the two string
				// forms, e.g. "ab" + 3 gives "ab3". Other operators leave the result null.
				r = x.toString() + y.toString();
			}
		} else {
			String lop = (ctx.lop != null) ? ctx.lop.getText() : null;
			if (lop != null) {
				Object x = visit(ctx.arith(0));
				// A unary sign on a non-number leaves the result null. '+' returns the value
				// unchanged and '-' negates it.
				if (x instanceof Number) {
					boolean doLong = true;

					// CHECK FOR NUMBERS
					if (x instanceof Double || x instanceof Float) {
						doLong = false;
					}

					if (doLong) {
						long xLong = ((Number) x).longValue();
						switch (lop.charAt(0)) {
						case '+':
							r = xLong;
							break;
						case '-':
							r = -xLong;
							break;
						}
					} else {
						double xDouble = ((Number) x).doubleValue();
						switch (lop.charAt(0)) {
						case '+':
							r = xDouble;
							break;
						case '-':
							r = -xDouble;
							break;
						}
					}
				}
			} else {
				// With no operator, the node is an identifier or literal, a bracketed
				// sub-expression, or a call, tried in that order.
				IdsContext idc = ctx.ids();
				if (idc != null) {
					// ids
					r = visit(idc);
				} else {
					ArithContext brk = ctx.arith(0);
					if (brk != null) {
						r = visit(brk);
					} else {
						// call
						r = visit(ctx.call());
					}
				}
			}
		}
		return r;
	}

	@Override
	public Object visitCall(CallContext ctx) {
		// A date-time parse passes a Calendar through unchanged. Otherwise it splits the text on a
		// space or 'T': a lone part containing ':' is a time today, a lone part without ':' is a
		// date at the start of the day, and two parts give that date at that time.
		if (ctx.DATETIMEPARSE() != null) {
			Object obj = visit(ctx.types(0));
			if (obj instanceof Calendar) {
				return obj;
			}

			String dt = obj.toString();
			Long date;
			String[] parts = dt.split("[ Tt]");
			if (parts.length == 1) {
				if (parts[0].contains(":")) {
					// Time only
					return getTimeOfDay(System.currentTimeMillis(), parts[0]);
				} else {
					date = calcDate(parts[0]);
				}
			} else {
				return getTimeOfDay(calcDate(parts[0]), parts[1]);
			}

			return getCalendar(date);
		}

		// The call target comes from one of three token kinds. A bare identifier is prefixed with
		// the Builtin class path, a global dotted name resolves its first segment in the global
		// map, and a dotted name resolves its first segment in state.
		TerminalNode tn = ctx.IDENT();

		boolean stat = false;
		String objName;
		if (tn != null) {
			objName = "net.brinovan.core.rules.util.Builtin." + tn.getText();
			stat = false;
		} else {
			tn = ctx.GDOTIDENT();
			if (tn != null) {
				objName = tn.getText();
				stat = true;
			} else {
				tn = ctx.DOTIDENT();
				objName = tn.getText();
				stat = false;
			}
		}

		String[] parts = objName.split("\\.");

		Object clObj;
		if (stat)
			clObj = global.get(parts[0]);
		else
			clObj = state.get(parts[0]);

		List<TypesContext> types = ctx.types();

		// "new" with no arguments constructs the named class by reflection. A failure is printed
		// and the call returns null.
		if (types.size() == 0 && ctx.NEW() != null) {
			try {
				return Reflect.on(objName).create();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			String clName;
			// Each case falls through to the next when the name does not match exactly, so a first
			// segment such as "Sx" is tested against every known class name before reaching
			// default.
			switch (parts[0].charAt(0)) {
			case 'S':
				if (parts[0].equals("String")) {
					stat = true;
					clName = "java.lang.String";
					break;
				}
			case 'I':
				if (parts[0].equals("Integer")) {
					stat = true;
					clName = "java.lang.Integer";
					break;
				}
			case 'L':
				if (parts[0].equals("Long")) {
					stat = true;
					clName = "java.lang.Long";
					break;
				}
			case 'M':
				if (parts[0].equals("Math")) {
					stat = true;
					clName = "java.lang.Math";
					break;
				}
			case 'C':
				if (parts[0].equals("Calendar")) {
					stat = true;
					clName = "java.util.Calendar";
					break;
				}
			default:
				// Without a Reflect receiver, a capitalised name is a static call on a class under
				// "util."; String, Integer or Long values become instance calls. Anything else
				// treats the text before the last dot as a class name and the last segment as a
				// static method.
				if (!(clObj instanceof Reflect)) {
					stat = Character.isUpperCase(objName.charAt(0));
					if (stat) {
						clName = "util." + parts[0];
					} else if (clObj instanceof String) {
						clName = "java.lang.String";
					} else if (clObj instanceof Integer) {
						clName = "java.lang.Integer";
					} else if (clObj instanceof Long) {
						clName = "java.lang.Long";
					} else {
						parts[1] = objName.substring(objName.lastIndexOf('.') + 1);
						clName = objName.substring(0, objName.lastIndexOf('.'));
						stat = true;
						break;
					}
				} else {
					stat = false;
					clName = objName;
				}
				break;
			}
			String funcName = parts[1];
			try {
				// Up to four arguments are supported, each visited just before the call. A larger
				// count matches no case and the call returns null.
				switch (types.size()) {
				case 0:
					if (stat) {
						return Reflect.on(clName).call(funcName).get();
					} else if (clObj instanceof Reflect) {
						return ((Reflect) clObj).call(funcName).get();
					}
					return Reflect.on(clName).create(clObj).call(funcName).get();
				case 1:
					if (stat) {
						return Reflect.on(clName).call(funcName, visit(types.get(0))).get();
					} else if (clObj instanceof Reflect) {
						return ((Reflect) clObj).call(funcName, visit(types.get(0))).get();
					}
					return Reflect.on(clName).create(clObj).call(funcName, visit(types.get(0))).get();
				case 2:
					if (stat) {
						return Reflect.on(clName).call(funcName, visit(types.get(0)), visit(types.get(1))).get();
					} else if (clObj instanceof Reflect) {
						return ((Reflect) clObj).call(funcName, visit(types.get(0)), visit(types.get(1))).get();
					}
					return Reflect.on(clName).create(clObj).call(funcName, visit(types.get(0)), visit(types.get(1)))
							.get();
				case 3:
					if (stat) {
						return Reflect.on(clName)
								.call(funcName, visit(types.get(0)), visit(types.get(1)), visit(types.get(2))).get();
					} else if (clObj instanceof Reflect) {
						return ((Reflect) clObj)
								.call(funcName, visit(types.get(0)), visit(types.get(1)), visit(types.get(2))).get();
					}
					return Reflect.on(clName).create(clObj)
							.call(funcName, visit(types.get(0)), visit(types.get(1)), visit(types.get(2))).get();
				case 4:
					if (stat) {
						return Reflect.on(clName).call(funcName, visit(types.get(0)), visit(types.get(1)),
								visit(types.get(2)), visit(types.get(3))).get();
					} else if (clObj instanceof Reflect) {
						return ((Reflect) clObj).call(funcName, visit(types.get(0)), visit(types.get(1)),
								visit(types.get(2)), visit(types.get(3))).get();
					}
					return Reflect.on(clName).create(clObj).call(funcName, visit(types.get(0)), visit(types.get(1)),
							visit(types.get(2)), visit(types.get(3))).get();
				}
			} catch (NoSuchMethodException e) {
				// Failures print the exception and the arguments, and the call then returns null
				// instead of propagating.
				System.err.println(e.toString());
				for (TypesContext t : types) {
					System.err.println(visit(t));
				}
			} catch (NullPointerException e) {
				System.err.println(e.toString());
				for (TypesContext t : types) {
					System.err.println(visit(t));
				}
			} catch (Exception e) {
				e.printStackTrace();
				System.err.println(e.toString());
				System.err.println("types = " + types + " : " + stat);
				System.err.println("clObj = " + clName + " : " + clObj + " / " + funcName);
			}
		}

		return null;
	}

	@Override
	public Object visitIds(IdsContext ctx) {
		Object r = Boolean.FALSE;

		switch (ctx.id.getType()) {
		case TargetrRulesParser.FALSE: {
			r = Boolean.FALSE;
			break;
		}
		case TargetrRulesParser.TRUE: {
			r = Boolean.TRUE;
			break;
		}
		case TargetrRulesParser.DOW: {
			String dow = ctx.DOW().getText();
			// Day and month names are matched on their first three letters, case-insensitively.
			// They are shifted down to just above Long.MIN_VALUE so that visitPred and getCalField
			// can recognise them, e.g. "Monday" becomes MIN_VALUE+2.
			r = dowMoyMap.get(dow.toLowerCase().substring(0, 3)).intValue() + Long.MIN_VALUE;
			break;
		}
		case TargetrRulesParser.MOY: {
			String moy = ctx.MOY().getText();
			r = dowMoyMap.get(moy.toLowerCase().substring(0, 3)).intValue() + Long.MIN_VALUE;
			break;
		}
		case TargetrRulesParser.IDENT: {
			String ident = ctx.IDENT().getText();
			// A key present in state wins even when its value is null. Otherwise "now" is built
			// once and stored in state, so every use in one evaluation sees the same instant.
			if (state.containsKey(ident)) {
				r = state.get(ident);
			} else if (ident.equalsIgnoreCase("now")) {
				r = state.get("now");
				if (r == null) {
					r = getCalendar(System.currentTimeMillis());
					state.put("now", r);
				}
			} else if (!doExists) {
				System.err.println("ERROR : <" + ident + "> not defined");
			}
			break;
		}
		case TargetrRulesParser.GIDENT: {
			String ident = ctx.GIDENT().getText();
			if (global.containsKey(ident)) {
				r = global.get(ident);
			} else if (!doExists) {
				System.err.println("ERROR : <" + ident + "> not globally defined");
			}
			break;
		}
		case TargetrRulesParser.DOTIDENT: {
			String ident = ctx.DOTIDENT().getText();
			// Looks first through nested maps in state and then through Reflect.getFld; a missing
			// value becomes false.
			r = getDotVar(ident, state);
			if (r == null) {
				r = Reflect.getFld(ident, state);
			}
			if (r == null) {
				r = Boolean.FALSE;
			}
			break;
		}
		case TargetrRulesParser.GDOTIDENT: {
			r = getDotVar(ctx.GDOTIDENT().getText(), global);
			break;
		}
		case TargetrRulesParser.INTEGER:
			String num = ctx.INTEGER().getText();
			// Up to eight digits always fit in an int, e.g. 99999999. Longer literals such as
			// "123456789" are parsed as Long.
			if (num.length() > 8)
				r = Long.parseLong(num);
			else
				r = Integer.parseInt(num);
			break;
		case TargetrRulesParser.FLOAT:
			r = Double.parseDouble(ctx.FLOAT().getText());
			break;
		case TargetrRulesParser.SSTRING: {
			String str = ctx.SSTRING().getText();
			r = str.substring(1, str.length() - 1);
			break;
		}
		case TargetrRulesParser.DSTRING: {
			String tmpl = ctx.DSTRING().getText();
			// Double-quoted strings are templates filled from state; single-quoted strings are
			// taken literally without their quotes.
			r = Builtin.getTemplate(tmpl.substring(1, tmpl.length() - 1), state);
			break;
		}
		case TargetrRulesParser.DATETIME: {
			String dt = ctx.DATETIME().getText();
			String[] parts = dt.split("[ Tt]");
			r = getTimeOfDay(calcDate(parts[0]), parts[1]);
			break;
		}
		case TargetrRulesParser.DATE: {
			String date = ctx.DATE().getText();
			r = getCalendar(calcDate(date));
			break;
		}
		case TargetrRulesParser.TIME: {
			String time = ctx.TIME().getText();
			r = getTimeOfDay(System.currentTimeMillis(), time);
			break;
		}
		}
		return r;
	}

	@Override
	public Object visitQualifier(QualifierContext ctx) {
		// Returns the qualifier's token type, which getCalField matches against the parser's
		// qualifier constants.
		return Integer.valueOf(ctx.id.getType());
	}

	@Override
	public Object visitTypes(TypesContext ctx) {
		Object r = null;
		TypesContext brk = ctx.types();
		String op = null;
		if (brk != null) {
			r = visit(brk);
			if (op != null) {
				switch (op.charAt(0)) {
				case 'l':
					locale = null;
					getLocale();
					break;
				case 't':
					tz = null;
					getTimeZone();
					break;
				}
			}
		} else {
			// An unbracketed operand is a literal or identifier, an arithmetic expression, or a
			// call, tried in that order.
			IdsContext idc = ctx.ids();
			if (idc != null) {
				r = visit(idc);
			} else {
				ArithContext ac = ctx.arith();
				if (ac != null) {
					r = visit(ac);
				} else {
					CallContext cc = ctx.call();
					r = visit(cc);
				}
			}
		}

		return r;
	}

	/**
	 * @return the value at the end of the path; null where a value before its end is neither a map
	 *         nor a Reflect, whose fields Reflect.getFld then reads; otherwise false
	 */
	private static Object getDotVar(String value, Map<String, Object> vars) {
		// Each segment is looked up in the map reached so far, e.g. "a.b.c" with maps at a and b
		// and 5 at c returns 5. A Reflect value is unwrapped to its map before the next segment.
		String[] parts = value.split("\\.");
		Object obj = vars;
		for (int i = 0; i < parts.length; i++) {
			obj = ((Map<String, Object>) obj).get(parts[i]);
			if (obj == null) {
				return Boolean.FALSE;
			}
			if (obj instanceof Map) {
				obj = (Map<String, Object>) obj;
			} else if (obj instanceof Reflect) {
				obj = (Map<String, Object>) ((Reflect) obj).get();
			} else {
				return i == parts.length - 1 ? obj : null;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Compiles each distinct pattern once and then reuses it from the shared cache. An invalid
	 * pattern throws from Pattern.compile.
	 */
	private static Pattern getPattern(String pat) {
		Pattern r;
		if (!pats.containsKey(pat)) {
			r = Pattern.compile(pat);
			pats.put(pat, r);
		} else {
			r = pats.get(pat);
		}
		return r;
	}

	private static Matcher getMatcher(final String text, final String pat, final boolean reset) {
		Matcher mat = mats.get(pat);
		if (reset || mat == null) {
			mat = getPattern(pat).matcher(text);
			if (mat == null) {
				mats.put(pat, mat);
			}
		} else {
			mat.reset(text);
		}
		return mat;
	}

	/**
	 * Converts "H:mm[:ss]" to milliseconds since midnight, e.g. "9:30" gives (9*60+30)*60 = 34200
	 * seconds, which is 34200000 ms. A missing minutes part throws.
	 */
	private static long calcTime(String time) {
		long timevalue = 0;
		String[] parts = time.split(":");
		int h = Integer.parseInt(parts[0]);
		int m = Integer.parseInt(parts[1]);
		int s = 0;
		if (parts.length >= 3)
			s = Integer.parseInt(parts[2]);
		int seconds = (h * 60 + m) * 60 + s;
		timevalue = seconds * 1000L;
		return timevalue;
	}

	private long calcDate(String date) {
		final TimeZone tz = getTimeZone();
		SimpleDateFormat df = null;
		int len = date.length();
		int pos = 0;

		// Counts the leading digits: four or more means the date starts with a year and is read as
		// yyyy-MM-dd.
		while (pos != len && Character.isDigit(date.charAt(pos))) {
			pos++;
		}
		if (pos < 4) {
			// no leading year, use the locale's short date pattern
			Locale locale = getLocale();
			if (locale != null) {
				SimpleDateFormat tmp = (SimpleDateFormat) DateFormat.getDateTimeInstance(DateFormat.SHORT,
						DateFormat.SHORT, locale);
				String pat = tmp.toPattern();
				// Keeps only the date part of the locale's short date-time pattern and drops a
				// trailing comma. It then turns '/' or '.' separators into '-' in both the pattern
				// and the input so that they line up, e.g. dd/MM/yy becomes dd-MM-yy.
				pat = pat.substring(0, pat.indexOf(' '));
				if (pat.endsWith(",")) {
					pat = pat.substring(0, pat.length() - 1);
				}
				if (pat.contains("/")) {
					pat = pat.replace('/', '-');
				} else if (pat.contains(".")) {
					pat = pat.replace('.', '-');
				}
				if (date.contains("/")) {
					date = date.replace('/', '-');
				} else if (date.contains(".")) {
					date = date.replace('.', '-');
				}
				df = new SimpleDateFormat(pat);
			} else {
				System.err.println("Invalid Date format : " + date);
			}
		} else {
			if (date.contains("/")) {
				date = date.replace('/', '-');
			} else if (date.contains(".")) {
				date = date.replace('.', '-');
			}
			df = new SimpleDateFormat("yyyy-MM-dd");
		}

		// An unparseable date prints an error and returns 0, which is the epoch instant, rather
		// than throwing.
		long r = 0;
		if (df != null) {
			try {
				df.setTimeZone(tz);
				r = df.parse(date).getTime();
			} catch (ParseException e) {
				System.err.println(e.toString() + " - " + date);
			}
		} else {
			System.err.println("Invalid Date format : " + date);
		}
		return r;
	}

	private TimeZone getTimeZone() {
		if (tz == null) {
			// "tz" is preferred over "timezone". Either key may hold a TimeZone or a zone ID
			// string, and an unknown ID string gives GMT under TimeZone.getTimeZone. Without
			// either key the zone defaults to Europe/London.
			if (state.containsKey("tz") || state.containsKey("timezone")) {
				Object o = state.get("tz");
				if (o == null) {
					o = state.get("timezone");
				}
				if (o instanceof TimeZone) {
					tz = (TimeZone) o;
				} else if (o instanceof String) {
					tz = TimeZone.getTimeZone((String) o);
				}
			}
			if (tz == null) {
				tz = TimeZone.getTimeZone("Europe/London");
			}
		}
		return tz;
	}

	private Locale getLocale() {
		if (locale == null) {
			if (state.containsKey("locale")) {
				Object o = state.get("locale");
				if (o instanceof Locale) {
					locale = (Locale) o;
				} else if (o instanceof String) {
					String loc = (String) o;
					// A string such as "en_GB" is split into language and country; one without an
					// underscore is used as the language alone. Without a locale setting the
					// default is en GB.
					if (loc.contains("_")) {
						String[] ll = loc.split("_");
						locale = new Locale(ll[0], ll[1]);
					} else {
						locale = new Locale(loc);
					}
				}
			}
			if (locale == null) {
				locale = new Locale("en", "GB");
			}
		}
		return locale;
	}

	private Calendar getCalendar(long time) {
		final Locale locale = getLocale();
		// Builds the calendar in the rules' time zone and locale, so field reads such as
		// DAY_OF_WEEK follow them.
		Calendar dt = Calendar.getInstance(getTimeZone(), locale);
		dt.setTimeInMillis(time);
		return dt;
	}

	/**
	 * The time of day ("H:mm[:ss]") on the day that time falls on, in the rules' time zone.
	 */
	private Calendar getTimeOfDay(long time, String timeOfDay) {
		Calendar dt = getCalendar(time);
		// Clearing hours, minutes and seconds first leaves the milliseconds of the day as the only
		// offset from midnight, e.g. 34200000 ms normalises to 09:30:00.
		dt.set(Calendar.HOUR_OF_DAY, 0);
		dt.set(Calendar.MINUTE, 0);
		dt.set(Calendar.SECOND, 0);
		// the calendar is lenient: the milliseconds of the day carry into the other fields
		dt.set(Calendar.MILLISECOND, (int) calcTime(timeOfDay));
		return dt;
	}

	/**
	 * Whether text starts as a number does: with a digit, or a minus sign and a digit.
	 */
	private static boolean isNumber(String text) {
		// A leading minus is skipped before the digit check. An empty string or a lone "-" is not
		// a number.
		int i = text.startsWith("-") ? 1 : 0;
		return text.length() > i && Character.isDigit(text.charAt(i));
	}

	private static long getCalField(Object o, int calField) {
		if (o instanceof Calendar) {
			// calField is a qualifier token type
			switch (calField) {
			case TargetrRulesParser.HOUROFDAY:
				return ((Calendar) o).get(Calendar.HOUR_OF_DAY);
			case TargetrRulesParser.DAYOFWEEK:
				return ((Calendar) o).get(Calendar.DAY_OF_WEEK);
			case TargetrRulesParser.DAYOFMONTH:
				return ((Calendar) o).get(Calendar.DAY_OF_MONTH);
			case TargetrRulesParser.DAYOFYEAR:
				return ((Calendar) o).get(Calendar.DAY_OF_YEAR);
			case TargetrRulesParser.WEEKOFMONTH:
				return ((Calendar) o).get(Calendar.WEEK_OF_MONTH);
			case TargetrRulesParser.WEEKOFYEAR:
				return ((Calendar) o).get(Calendar.WEEK_OF_YEAR);
			case TargetrRulesParser.MONTHOFYEAR:
				return ((Calendar) o).get(Calendar.MONTH) + 1;
			}
		} else if (o instanceof Number) {
			// Plain numbers are returned as they are, so a value such as 9 compares directly with
			// an hour field. Encoded names lose their Long.MIN_VALUE offset and, for months, the
			// extra 10.
			long n = ((Number) o).longValue();
			if (n < Long.MIN_VALUE + 100) {
				n -= Long.MIN_VALUE;
				if (n >= 10)
					n -= 10;
			}
			return n;
		}
		// Values of other types, and a Calendar with an unrecognised qualifier, reduce to 0.
		return 0;
	}

}
