/*
 * Evaluates a parsed rule tree to a value against a per-evaluation state map and a static global
 * map shared by every instance. The constructor fixes the evaluation instant and time zone from
 * the state, falling back to the configuration's time and UTC. Every date, time and now value
 * built here is a Calendar in that zone and the lazily chosen locale. visitTypes, visitArith,
 * visitIds and visitCall produce operand values, visitPred compares them as calendar fields, epoch
 * millis, longs, doubles or strings, and visitOr, visitAnd, visitNot and visitExists combine the
 * results. visitCall reaches Builtin methods, a few JDK classes and state or global values through
 * Reflect.
 */
package net.brinovan.stacks.core.engine.centient;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.brinovan.core.rules.LeastRecentlyUsed;
import net.brinovan.core.rules.TargetrRulesBaseVisitor;
import net.brinovan.core.rules.TargetrRulesParser;
import net.brinovan.core.rules.util.Builtin;
import net.brinovan.core.rules.util.Reflect;
import net.brinovan.stacks.core.Configuration;

import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Rule processing
 *
 */
public class TargetrRules extends TargetrRulesBaseVisitor<Object> {
    /**
     * Compiled patterns keyed by their regex text, shared by all instances, so a rule evaluated
     * repeatedly compiles each regex once; getPattern fills it.
     */
    private final static Map<String, Pattern>  pats      = new LeastRecentlyUsed<>(64);
    /**
     * Matchers keyed by regex text, consulted by getMatcher; any matcher it returns is bound to
     * the subject passed in.
     */
    private final static Map<String, Matcher>  mats      = new LeastRecentlyUsed<>(64);
    /**
     * Maps three-letter lowercase day and month names to the small offsets visitIds adds to
     * Long.MIN_VALUE when encoding DOW and MOY literals.
     */
    private final static Map<String, Integer>  dowMoyMap = new HashMap<>();
    /**
     * Shared by every instance and thread; GIDENT and GDOTIDENT names, and GDOTIDENT call targets,
     * are looked up here instead of in the per-evaluation state.
     */
    private static Map<String, Object>         global    = new ConcurrentHashMap<>();
    /**
     * True only while visitExists evaluates its operand, so visitIds skips the undefined-name
     * error message and the strict-mode exception.
     */
    private boolean                            doExists  = false;
    /**
     * Set on first use by getLocale and kept for the life of the instance.
     */
    private Locale                             locale    = null;
    /**
     * Zone in which dates, times and calendar fields are read; set once by the constructor.
     */
    private TimeZone                           timeZone  = null;
    /**
     * Per-evaluation variables; identifiers and the first segment of call targets resolve here,
     * and visitIds stores a computed now Calendar under "now".
     */
    private Map<String, Object>                state;
    /**
     * The evaluation instant in epoch milliseconds; now and time-only literals are built from it.
     */
    private long                               time;
    private Calendar                           calendar;

    // days of week use the Calendar values, months of year are offset by 10
    static {
        // Day names take Calendar's own DAY_OF_WEEK values, SUNDAY 1 up to SATURDAY 7, so
        // getCalField compares them directly with a Calendar's day of week.
        dowMoyMap.put("sun", Calendar.SUNDAY);
        dowMoyMap.put("mon", Calendar.MONDAY);
        dowMoyMap.put("tue", Calendar.TUESDAY);
        dowMoyMap.put("wed", Calendar.WEDNESDAY);
        dowMoyMap.put("thu", Calendar.THURSDAY);
        dowMoyMap.put("fri", Calendar.FRIDAY);
        dowMoyMap.put("sat", Calendar.SATURDAY);
        // Month names run 11 to 22, so any offset of 10 or more marks a month; getCalField
        // subtracts 10 again, turning "jan" into 1 to match MONTH + 1.
        dowMoyMap.put("jan", 11);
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
     * A Long or numeric String under "time" in the state sets the instant; if it is absent, zero
     * or negative, the configuration's time is used. A non-numeric String makes Long.parseLong
     * throw NumberFormatException, and a value of any other type is ignored.
     */
    public TargetrRules(Configuration config, Map<String, Object> state) {
        this.state = state;
        Object nowObj = state.get("time");
        if (nowObj != null) {
            if (nowObj instanceof Long) {
                this.time = (Long) nowObj;
            } else if (nowObj instanceof String) {
                this.time = Long.parseLong((String) nowObj);
            }
        }
        if (time <= 0) {
            time = config.getTime();
        }
        Object timeZoneObj = state.get("timeZone");
        // UTC applies unless the state holds a TimeZone or a zone ID string under "timeZone";
        // TimeZone.getTimeZone returns GMT for an ID it does not recognise.
        timeZone = TimeZone.getTimeZone("UTC"); // default
        if (timeZoneObj instanceof TimeZone) {
            timeZone = (TimeZone) timeZoneObj;
        }
        if (timeZoneObj instanceof String) {
            timeZone = TimeZone.getTimeZone((String) timeZoneObj);
        }
        calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);
        calendar.setTimeZone(timeZone);
    }

    /**
     * Java's || short-circuits, so the right operand is not evaluated when the left is true; both
     * operands must evaluate to Boolean or the cast throws ClassCastException.
     */
    @Override
    public Object visitOr(TargetrRulesParser.OrContext ctx) {
        return ((Boolean) visit(ctx.expr(0)) || (Boolean) visit(ctx.expr(1)));
    }

    /**
     * Short-circuits like visitOr: a false left operand skips the right one, which matters when
     * the right side is a call with side effects.
     */
    @Override
    public Object visitAnd(TargetrRulesParser.AndContext ctx) {
        return ((Boolean) visit(ctx.expr(0)) && (Boolean) visit(ctx.expr(1)));
    }

    /**
     * The operand must evaluate to a Boolean; a null result throws NullPointerException when
     * unboxed for the negation.
     */
    @Override
    public Object visitNot(TargetrRulesParser.NotContext ctx) {
        return !((Boolean) visit(ctx.expr()));
    }

    @Override
    public Object visitParens(TargetrRulesParser.ParensContext ctx) {
        return visit(ctx.expr());
    }

    /**
     * doExists silences visitIds's error reporting while the operand is visited. A null result
     * becomes false, a Boolean passes through unchanged, and any other value becomes true, so an
     * undefined name (which visitIds reports as false) gives false and a state value "abc" gives
     * true.
     */
    @Override
    public Object visitExists(TargetrRulesParser.ExistsContext ctx) {
        doExists = true;
        Object o = visit(ctx.types());
        // Reset straight after the visit so names elsewhere in the rule are reported as usual
        // again.
        doExists = false;
        if (o == null) {
            o = Boolean.FALSE;
        } else if (!(o instanceof Boolean)) {
            o = Boolean.TRUE;
        }
        return o;
    }

    @Override
    public Object visitTBool(TargetrRulesParser.TBoolContext ctx) {
        return visit(ctx.types());
    }

    /*
     * (left pred right)
     */
    @Override
    public Object visitPred(TargetrRulesParser.PredContext ctx) {
        // Both operands are evaluated before comparing; if either is null the predicate is false
        // whatever the operator.
        Object leftObj = visit(ctx.types(0));
        Object rightObj = visit(ctx.types(1));
        Boolean result = Boolean.FALSE;
        if ((leftObj != null) && (rightObj != null)) {
            String left = leftObj.toString(), right = rightObj.toString();
            boolean isFp = false;
            long lv = 0, rv = 0;
            double dlv = 0, drv = 0;
            TargetrRulesParser.QualifierContext qctx = ctx.qualifier();
            boolean doIt = true;
            // With a qualifier both sides are reduced to that calendar field by getCalField;
            // without one, a DOW or MOY literal on either side picks the field; otherwise both
            // sides are compared as epoch milliseconds.
            if ((leftObj instanceof Calendar) || (rightObj instanceof Calendar)) {
                int thisQ = -1;
                if (qctx != null) {
                    // visitQualifier returns the qualifier token's type, the same constant
                    // getCalField switches on.
                    thisQ = (Integer) visit(qctx);
                } else {
                    // day of week or month of year literals are encoded just above Long.MIN_VALUE
                    if ((leftObj instanceof Long) && ((Long) leftObj < Long.MIN_VALUE + 100)) {
                        // A "mar" literal is Long.MIN_VALUE + 13; the offset 13 is at least 10 so
                        // the month is compared, while "fri" (offset 6) selects the day of week.
                        if (((Long) leftObj) - Long.MIN_VALUE >= 10) {
                            thisQ = TargetrRulesParser.MONTHOFYEAR;
                        } else {
                            thisQ = TargetrRulesParser.DAYOFWEEK;
                        }
                    } else if ((rightObj instanceof Long) && ((Long) rightObj < Long.MIN_VALUE + 100)) {
                        if (((Long) rightObj) - Long.MIN_VALUE >= 10) {
                            thisQ = TargetrRulesParser.MONTHOFYEAR;
                        } else {
                            thisQ = TargetrRulesParser.DAYOFWEEK;
                        }
                    }
                }
                // E.g. now on a Friday against "fri": getCalField gives DAY_OF_WEEK 6 for the
                // calendar and decodes the literal to 6, so == holds.
                if (thisQ > -1) {
                    lv = getCalField(leftObj, thisQ);
                    rv = getCalField(rightObj, thisQ);
                } else {
                    lv = ((Calendar) leftObj).getTimeInMillis();
                    rv = ((Calendar) rightObj).getTimeInMillis();
                }
            } else if (isNumber(left) && isNumber(right)) {
                doIt = true;
                try {
                    lv = Long.parseLong(left);
                    rv = Long.parseLong(right);
                } catch (Exception ex) {
                    doIt = false;
                    try {
                        isFp = true;
                        dlv = Double.parseDouble(left);
                        drv = Double.parseDouble(right);
                    } catch (Exception ex2) {
                        isFp = false;
                    }
                }
            } else {
                doIt = false;
            }
            if (doIt) {
                // Only the first character picks the operator, and the length separates > from >=
                // and < from <=; ~ and @ match no case here, leaving the result false.
                String pred = ctx.pred.getText();
                switch (pred.charAt(0)) {
                case '=': // ==
                    result = new Boolean(lv == rv);
                    break;
                case '!': // !=
                    result = new Boolean(lv != rv);
                    break;
                case '>':
                    if (pred.length() == 1) {
                        result = new Boolean(lv > rv);
                    } else {
                        result = new Boolean(lv >= rv);
                    }
                    break;
                case '<':
                    if (pred.length() == 1) {
                        result = new Boolean(lv < rv);
                    } else {
                        result = new Boolean(lv <= rv);
                    }
                    break;
                }
            } else if (isFp) {
                // Same operator dispatch as the long branch, applied to the double values.
                String pred = ctx.pred.getText();
                switch (pred.charAt(0)) {
                case '=': // ==
                    result = new Boolean(dlv == drv);
                    break;
                case '!': // !=
                    result = new Boolean(dlv != drv);
                    break;
                case '>':
                    if (pred.length() == 1) {
                        result = new Boolean(dlv > drv);
                    } else {
                        result = new Boolean(dlv >= drv);
                    }
                    break;
                case '<':
                    if (pred.length() == 1) {
                        result = new Boolean(dlv < drv);
                    } else {
                        result = new Boolean(dlv <= drv);
                    }
                    break;
                }
            } else {
                // String operands: == and != use equals, ordering operators compare
                // lexicographically (so "apple" < "banana"), ~ needs the whole left string to
                // match the right-hand regex, and @ only a match somewhere in it.
                String pred = ctx.pred.getText();
                switch (pred.charAt(0)) {
                case '=': // ==
                    result = new Boolean(left.equals(right));
                    break;
                case '!': // !=
                    // The second character separates != from !~ (no full match) and !@ (no match
                    // anywhere).
                    switch (pred.charAt(1)) {
                    case '=':
                        result = new Boolean(!left.equals(right));
                        break;
                    case '~':
                        result = new Boolean(!getPattern(right).matcher(left).matches());
                        break;
                    case '@':
                        // getMatcher with clone true returns a new matcher for left, so find
                        // starts from the beginning of the string.
                        Matcher m = getMatcher(left, right, true);
                        result = new Boolean(!m.find());
                        break;
                    }
                    break;
                case '>':
                    if (pred.length() == 1) {
                        result = new Boolean(left.compareTo(right) > 0);
                    } else {
                        result = new Boolean(left.compareTo(right) >= 0);
                    }
                    break;
                case '<':
                    if (pred.length() == 1) {
                        result = new Boolean(left.compareTo(right) < 0);
                    } else {
                        result = new Boolean(left.compareTo(right) <= 0);
                    }
                    break;
                case '@':
                    Matcher m = getMatcher(left, right, true);
                    result = new Boolean(m.find());
                    break;
                case '~':
                    result = new Boolean(getPattern(right).matcher(left).matches());
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Evaluates a binary operation, a unary sign, or a single operand (identifier, nested arith or
     * call), chosen by which context children are present.
     */
    @Override
    public Object visitArith(TargetrRulesParser.ArithContext ctx) {
        String op;
        Object o;

        // binary operator
        if (ctx.op != null) {
            op = ctx.op.getText();
        } else {
            op = null;
        }
        if (op != null) {
            Object l = visit(ctx.arith(0));
            Object r = visit(ctx.arith(1));
            Number num = null;
            // A Double or Float on either side makes the operation floating point; otherwise both
            // are widened to long and the result is a Long even for Integer operands, so 7 / 2
            // gives 3 and 7.0 / 2 gives 3.5.
            if ((l instanceof Number) && (r instanceof Number)) {
                if ((l instanceof Double) || (l instanceof Float) || (r instanceof Double) || (r instanceof Float)) {
                    double dlv = ((Number) l).doubleValue();
                    double drv = ((Number) r).doubleValue();
                    switch (op.charAt(0)) {
                    case '+':
                        num = dlv + drv;
                        break;
                    case '-':
                        num = dlv - drv;
                        break;
                    case '*':
                        num = dlv * drv;
                        break;
                    case '/':
                        // Division by zero does not throw: it yields Double.MAX_VALUE here and
                        // Long.MAX_VALUE in the integer branch, and % by zero yields zero.
                        if (drv == 0) {
                            num = Double.MAX_VALUE;
                        } else {
                            num = dlv / drv;
                        }
                        break;
                    case '%':
                        if (drv == 0) {
                            num = 0D;
                        } else {
                            num = dlv % drv;
                        }
                        break;
                    }
                } else {
                    long dlv = ((Number) l).longValue();
                    long drv = ((Number) r).longValue();
                    switch (op.charAt(0)) {
                    case '+':
                        // Long arithmetic wraps on overflow without error, as Java's long
                        // operators do.
                        num = dlv + drv;
                        break;
                    case '-':
                        num = dlv - drv;
                        break;
                    case '*':
                        num = dlv * drv;
                        break;
                    case '/':
                        if (drv == 0) {
                            num = Long.MAX_VALUE;
                        } else {
                            num = dlv / drv;
                        }
                        break;
                    case '%':
                        if (drv == 0) {
                            num = 0;
                        } else {
                            num = dlv % drv;
                        }
                        break;
                    }
                }
            } else if (op.equals("+")) {
                return l.toString() + r.toString();
            }
            o = num;
        // unary operator
        } else {
            if (ctx.lop != null) {
                op = ctx.lop.getText();
            } else {
                op = null;
            }
            // Unary + returns the number unchanged (an integer widened to Long) and - negates it;
            // a non-number operand gives null.
            if (op != null) {
                Object r = visit(ctx.arith(0));
                Number num = null;
                if (r instanceof Number) {
                    if ((r instanceof Double) || (r instanceof Float)) {
                        double drv = ((Number) r).doubleValue();
                        switch (op.charAt(0)) {
                        case '+':
                            num = drv;
                            break;
                        case '-':
                            num = -drv;
                            break;
                        }
                    } else {
                        long drv = ((Number) r).longValue();
                        switch (op.charAt(0)) {
                        case '+':
                            num = drv;
                            break;
                        case '-':
                            num = -drv;
                            break;
                        }
                    }
                }
                o = num;
                
            // ids
            } else {
                TargetrRulesParser.IdsContext ictx = ctx.ids();
                if (ictx != null) {
                    o = visit(ictx);
                    
                } else {
                    // Neither an operator nor an identifier: the operand is a nested arith, or
                    // failing that a call.
                    TargetrRulesParser.ArithContext actx = ctx.arith(0);
                    if (actx != null) {
                        o = visit(actx);
                    } else {
                        o = visit(ctx.call());
                    }
                }
            }
        }
        return o;
    }

    /**
     * Handles a DATETIMEPARSE call, or otherwise a method call resolved to a class name and a
     * target and run through Reflect with up to four evaluated arguments; each failure is printed
     * to standard error and yields null.
     */
    @Override
    public Object visitCall(TargetrRulesParser.CallContext ctx) {
        Object o;
        if (ctx.DATETIMEPARSE() != null) {
            // parse the date using the locale to guide us
            o = visit(ctx.types(0));
            // A Calendar argument is returned as it is; other values are read from their text,
            // split at a space or T into a date and a time part.
            if (!(o instanceof Calendar)) {
                String dt = o.toString();
                String[] tdBits = dt.split("[ Tt]");
                if (tdBits.length == 1) {
                    String part = tdBits[0];
                    // A single part containing a colon is a time on the evaluation day, e.g.
                    // "13:30" in the rules' zone; otherwise it is a date at the start of that day.
                    if (part.contains(":")) {
                        o = getTimeOfDay(time, part);
                    } else {
                        o = getCalendar(calcDate(part));
                    }
                } else {
                    o = getTimeOfDay(calcDate(tdBits[0]), tdBits[1]);
                }
            }
        } else {
            boolean isGlobal = false;
            // Get the class name
            TerminalNode node = ctx.IDENT();
            String clName;
            if (node != null) {
                // A plain identifier names a static Builtin method; parts[0] is then "net", and
                // unless the state holds a "net" value the default case below makes this a static
                // call on the Builtin class.
                clName = "net.brinovan.core.rules.util.Builtin." + node.getText();
            } else {
                node = ctx.GDOTIDENT();
                if (node != null) {
                    isGlobal = true;
                    clName = node.getText();
                } else {
                    clName = ctx.DOTIDENT().getText();
                }
            }
            // Look up the target variable
            String[] parts = clName.split("\\.");
            if (isGlobal) {
                o = global.get(parts[0]);
            } else {
                o = state.get(parts[0]);
            }
            boolean isStatic = false;
            List<TargetrRulesParser.TypesContext> types = ctx.types();
            // constructor call without parameters
            if ((types.size() == 0) && (ctx.NEW() != null)) {
                try {
                    Reflect rl = Reflect.on(clName).create();
                    if (rl != null) {
                        o = rl;
                    } else {
                        o = null;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    o = null;
                }
            // otherwise use the value of the variable or static access
            } else {
                // Cases fall through: a name starting with S, C, I, L or M that is not exactly
                // String, Calendar, Integer, Long or Math runs the later checks, which cannot
                // match, and ends in default; the five exact names become static calls on the JDK
                // class.
                switch (parts[0].charAt(0)) {
                case 'S':
                    if (parts[0].equals("String")) {
                        isStatic = true;
                        clName = "java.lang.String";
                        break;
                    }
                case 'C':
                    if (parts[0].equals("Calendar")) {
                        isStatic = true;
                        clName = "java.util.Calendar";
                        break;
                    }
                case 'I':
                    if (parts[0].equals("Integer")) {
                        isStatic = true;
                        clName = "java.lang.Integer";
                        break;
                    }
                case 'L':
                    if (parts[0].equals("Long")) {
                        isStatic = true;
                        clName = "java.lang.Long";
                        break;
                    }
                case 'M':
                    if (parts[0].equals("Math")) {
                        isStatic = true;
                        clName = "java.lang.Math";
                        break;
                    }
    
                default:
                    // A capitalised name becomes a static call on "util." plus that name; a
                    // String, Integer or Long value is the target of a method of its class;
                    // anything else is a static call on the text before the last dot, with the
                    // method after it.
                    if (!(o instanceof Reflect)) {
                        isStatic = Character.isUpperCase(clName.charAt(0));
                        if (isStatic) {
                            clName = "util." + parts[0];
                        } else if (o instanceof String) {
                            clName = "java.lang.String";
                        } else if (o instanceof Integer) {
                            clName = "java.lang.Integer";
                        } else if (o instanceof Long) {
                            clName = "java.lang.Long";
                        } else {
                            // E.g. net.brinovan.core.rules.util.Builtin.foo with no "net" in the
                            // state calls static foo on net.brinovan.core.rules.util.Builtin.
                            isStatic = true;
                            parts[1] = clName.substring(clName.lastIndexOf('.') + 1);
                            clName = clName.substring(0, clName.lastIndexOf('.'));
                        }
                    }
                }
                // The method name is the second segment; later segments are ignored except in the
                // static fallback above, which uses the last one.
                String method = parts[1];
                try {
                    // Arguments are evaluated left to right only here, after the target is
                    // resolved; more than four arguments give null without any call.
                    switch (types.size()) {
                    case 0:
                        if (isStatic) {
                            o = Reflect.on(clName).call(method).get();
                        } else {
                            if (o instanceof Reflect) {
                                o = ((Reflect)o).call(method).get();
                            } else {
                                // A value that is not a Reflect is passed to Reflect.create for
                                // clName and the method is called on the result.
                                o = Reflect.on(clName).create(o).call(method).get();
                            }
                        }
                        break;
                    case 1:
                        if (isStatic) {
                            o = Reflect.on(clName).call(method, visit(types.get(0))).get();
                        } else {
                            if (o instanceof Reflect) {
                                o = ((Reflect)o).call(method, visit(types.get(0))).get();
                            } else {
                                o = Reflect.on(clName).create(o).call(method, visit(types.get(0))).get();
                            }
                        }
                        break;
                    case 2:
                        if (isStatic) {
                            o = Reflect.on(clName).call(method, visit(types.get(0)), visit(types.get(1))).get();
                        } else {
                            if (o instanceof Reflect) {
                                o = ((Reflect)o).call(method, visit(types.get(0)), visit(types.get(1))).get();
                            } else {
                                o = Reflect.on(clName).create(o).call(method, visit(types.get(0)), visit(types.get(1))).get();
                            }
                        }
                        break;
                    case 3:
                        if (isStatic) {
                            o = Reflect.on(clName).call(method, visit(types.get(0)), visit(types.get(1)), visit(types.get(2))).get();
                        } else {
                            if (o instanceof Reflect) {
                                o = ((Reflect)o).call(method, visit(types.get(0)), visit(types.get(1)), visit(types.get(2))).get();
                            } else {
                                o = Reflect.on(clName).create(o).call(method,
                                        visit(types.get(0)), visit(types.get(1)), visit(types.get(2))).get();
                            }
                        }
                        break;
                    case 4:
                        if (isStatic) {
                            o = Reflect.on(clName).call(method, visit(types.get(0)), visit(types.get(1)), visit(types.get(2)), visit(types.get(3))).get();
                        } else {
                            if (o instanceof Reflect) {
                                o = ((Reflect)o).call(method, visit(types.get(0)), visit(types.get(1)), visit(types.get(2)), visit(types.get(3))).get();
                            } else {
                                o = Reflect.on(clName).create(o).call(method,
                                        visit(types.get(0)), visit(types.get(1)), visit(types.get(2)), visit(types.get(3))).get();
                            }
                        }
                        break;
                    default:
                        o = null;
                        break;
                    }
                } catch (NoSuchMethodException nsme) {
                    System.err.println(nsme.toString());
                    o = null;
                    for (TargetrRulesParser.TypesContext t : types) {
                        System.err.println(visit(t));
                    }
                } catch (NullPointerException ex) {
                    System.err.println(ex.toString());
                    o = null;
                    for (TargetrRulesParser.TypesContext t : types) {
                        System.err.println(visit(t));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.err.println(ex.toString());
                    System.err.println("types = " + types + " : " + isStatic);
                    System.err.println("clObj = " + clName + " : " + o + " / " + method);
                    o = null;
                }
            }
        }
        return o;
    }

    /**
     * Get the value of an identifier.
     */
    @Override
    public Object visitIds(TargetrRulesParser.IdsContext ctx) {
        // Starts from false, which is also what an undefined name, or a token type with no case
        // below, yields.
        Object lv = Boolean.FALSE;

        switch (ctx.id.getType()) {
        case TargetrRulesParser.TRUE:
            lv = Boolean.TRUE;
            break;
        case TargetrRulesParser.FALSE:
            lv = Boolean.FALSE;
            break;
        case TargetrRulesParser.GIDENT:
            String globalName = ctx.GIDENT().getText();
            // A missing global is reported on standard error unless inside exists; a "strict" key
            // in the state, with any value, turns that into an IllegalArgumentException.
            if (global.containsKey(globalName)) {
                lv = global.get(globalName);
            } else {
                if (!doExists) {
                    System.err.println("ERROR : <" + globalName + "> not globally defined");
                    if (state.containsKey("strict")) {
                        throw new IllegalArgumentException(globalName + " is not globally defined.");
                    }
                }
            }
            break;
        case TargetrRulesParser.IDENT:
            String name = ctx.IDENT().getText();
            if (state.containsKey(name)) {
                lv = state.get(name);
            } else {
                // now matches case-insensitively but is stored and read under the lowercase key
                // "now", so the first use fixes one Calendar for the evaluation instant and later
                // uses with the same state map reuse it.
                if (name.equalsIgnoreCase("now")) {
                    lv = state.get("now");
                    if (lv == null) {
                        lv = getCalendar(time);
                        state.put("now", lv);
                    }
                } else {
                    if (!doExists) {
                        System.err.println("ERROR : <" + name + "> not defined");
                        if (state.containsKey("strict")) {
                            throw new IllegalArgumentException(name + " is not defined.");
                        }
                    }
                }
            }
            break;
        case TargetrRulesParser.DSTRING:
            // Double-quoted text, without its quotes, is expanded by Builtin.getTemplate against
            // the state.
            String literal = ctx.DSTRING().getText();
            lv = Builtin.getTemplate(literal.substring(1, literal.length() - 1), state);
            break;
        case TargetrRulesParser.SSTRING:
            // Single-quoted text only loses its quotes; no template expansion is done.
            literal = ctx.SSTRING().getText();
            lv = literal.substring(1, literal.length() - 1);
            break;
        case TargetrRulesParser.DATE:
            String dt = ctx.DATE().getText();
            // A date literal becomes a Calendar at the start of that day in the rules' zone via
            // calcDate; a parse failure leaves epoch 0.
            lv = getCalendar(calcDate(dt));
            break;
        case TargetrRulesParser.TIME:
            String tm = ctx.TIME().getText();
            // A time literal is that time on the day of the evaluation instant.
            lv = getTimeOfDay(time, tm);
            break;
        case TargetrRulesParser.DATETIME:
            // Date and time are separated by a space or T, as in DATETIMEPARSE.
            String[] tdBits = ctx.DATETIME().getText().split("[ Tt]");
            lv = getTimeOfDay(calcDate(tdBits[0]), tdBits[1]);
            break;
        case TargetrRulesParser.FLOAT:
            lv = Double.parseDouble(ctx.FLOAT().getText());
            break;
        case TargetrRulesParser.INTEGER:
            String intText = ctx.INTEGER().getText();
            // Up to eight digits always fit an int (at most 99,999,999), so those stay Integer;
            // nine or more become Long, e.g. "123456789".
            if (intText.length() > 8) {
                lv = Long.parseLong(intText);
            } else {
                lv = Integer.parseInt(intText);
            }
            break;
        case TargetrRulesParser.DOW:
            String dow = ctx.DOW().getText();
            // E.g. "Friday" is cut to "fri", found as 6, and returned as Long.MIN_VALUE + 6; the
            // offset stays below 100, which visitPred and getCalField use to recognise the
            // encoding.
            lv = Long.MIN_VALUE + dowMoyMap.get(dow.toLowerCase().substring(0, 3));
            break;
        case TargetrRulesParser.MOY:
            String moy = ctx.MOY().getText();
            lv = Long.MIN_VALUE + dowMoyMap.get(moy.toLowerCase().substring(0, 3));
            break;
        case TargetrRulesParser.DOTIDENT:
            String currentIdent = ctx.DOTIDENT().getText();
            // Reflect.getFld runs only when getDotVar returns null, i.e. when the path hits a
            // plain value before its last segment; a missing segment already gives false and skips
            // it.
            lv = getDotVar(currentIdent, state);
            if (lv == null) {
                lv = Reflect.getFld(currentIdent, state);
            }
            if (lv == null) {
                lv = Boolean.FALSE;
            }
            break;
        case TargetrRulesParser.GDOTIDENT:
            // Global dotted paths get no getFld fallback, so a plain value before the end gives
            // null here rather than false.
            currentIdent = ctx.GDOTIDENT().getText();
            lv = getDotVar(currentIdent, global);
            break;
        default:
            break;
        }
        return lv;
    }

    @Override
    public Object visitQualifier(TargetrRulesParser.QualifierContext ctx) {
        // Returns the qualifier keyword's token type, which visitPred passes to getCalField.
        return (ctx.id.getType());
    }
    
    @Override
    public Object visitTypes(TargetrRulesParser.TypesContext ctx) {
        // Delegates to the first child present, in the order nested types, identifier, arithmetic,
        // call.
        TargetrRulesParser.TypesContext tc = ctx.types();
        Object o;
        if (tc != null) {
            o = visit(tc);
        } else {
            TargetrRulesParser.IdsContext idc = ctx.ids();
            if (idc != null) {
                o = visit(idc);
            } else {
                TargetrRulesParser.ArithContext ac = ctx.arith();
                if (ac != null) {
                    o = visit(ac);
                } else {
                    o = visit(ctx.call());
                }
            }
        }
        return o;
    }
    
    /**
     * Get the value of a dot-separated variable.
     * 
     * @param path  The path being processed
     * @param scope The map the path is resolved against
     * @return      The value at the end of the path; null where a value before its end is neither a
     *              map nor a Reflect, whose fields Reflect.getFld then reads; otherwise false
     */
    @SuppressWarnings("unchecked")
    private static Object getDotVar(String path, Map<String, Object> scope) {
        // Walks the path one segment at a time, descending into a Map or into the Map a Reflect's
        // get() returns; any other result from get() fails the cast with ClassCastException. With
        // state {a: {b: 5}}, "a.b" gives 5, "a.c" and "a" give false, and "a.b.c" gives null.
        // Reassigning scope changes only the local variable, not the caller's map.
        Object obj;
        String [] parts = path.split("\\.");
        for (int i = 0; i < parts.length; i++) {
            obj = scope.get(parts[i]);
            if (obj == null) {
                break;
            }
            if (obj instanceof Map) {
                scope = (Map<String, Object>) obj;
            } else if (obj instanceof Reflect) {
                scope = (Map<String, Object>) ((Reflect)obj).get();
            } else {
                return i == parts.length - 1 ? obj : null;
            }
        }
        obj = Boolean.FALSE;
        return obj;
    }

    /**
     * Compiles a regex on first use and returns the cached Pattern afterwards; an invalid regex
     * makes Pattern.compile throw PatternSyntaxException out of visitPred.
     */
    private static Pattern getPattern(String regex) {
        Pattern p;
        if (!pats.containsKey(regex)) {
            p = Pattern.compile(regex);
            pats.put(regex, p);
        } else {
            p = pats.get(regex);
        }
        return p;
    }
    
    /**
     * With clone true, as both calls in this class pass, a new Matcher on subject is built from
     * the cached pattern; only with clone false and a matcher already in mats is that matcher
     * reset to subject and reused.
     */
    private static Matcher getMatcher(String subject, String regex, boolean clone) {
        Matcher m = mats.get(regex);
        if (clone || (m == null)) {
            Pattern p = getPattern(regex);
            m = p.matcher(subject);
            if (m == null) {
                mats.put(regex, m);
            }
        } else {
            m.reset(subject);
        }
        return m;
    }
    
    /**
     * Converts "H:mm" or "H:mm:ss" to milliseconds since midnight, e.g. "13:30:15" gives ((13 * 60
     * + 30) * 60 + 15) * 1000 = 48,615,000. A non-numeric part throws NumberFormatException and
     * text without a colon throws ArrayIndexOutOfBoundsException.
     */
    private static long calcTime(String time) {
        long t;
        String[] bits = time.split(":");
        int sc = 0;
        int hr = Integer.parseInt(bits[0]);
        int mi = Integer.parseInt(bits[1]);
        if (bits.length >= 3) {
            sc = Integer.parseInt(bits[2]);
        }
        // The 1000L literal makes the last multiplication long; the seconds of a day, about 86,400
        // at most for valid text, fit an int before it.
        t = (((hr * 60) + mi) * 60 + sc) * 1000L;
        return t;
    }
    
    /**
     * Parses a date to epoch milliseconds at the start of that day in the rules' zone. Text
     * starting with four or more digits is read as year-month-day; a shorter leading digit run
     * uses the date half of the locale's short date-time pattern. Slashes or dots in the pattern
     * and the text become dashes so either separator matches. A parse failure is printed and gives
     * 0.
     */
    private long calcDate(String date) {
        long t = 0;
        SimpleDateFormat sdf = null;
        int len = date.length();
        int i;
        for (i=0; i!=len && Character.isDigit(date.charAt(i)); ++i);
        /*
         * If we do not start with a yyyy year we use the locale
         * to try to handle the short date format correctly.
         * 
         */
        if (i < 4) {
            getLocale();
            if (locale != null) {
                String fmt = ((SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale)).toPattern();
                // Keeps the pattern up to its first space, the date part, and then drops a
                // trailing comma.
                fmt = fmt.substring(0, fmt.indexOf(' '));
                if (fmt.endsWith(",")) {
                    fmt = fmt.substring(0, fmt.length() - 1);
                }
                if (fmt.contains("/")) {
                    fmt = fmt.replace('/', '-');
                } else if (fmt.contains(".")) {
                    fmt = fmt.replace('.', '-');
                }
                // Only one separator kind is replaced: if the text contains a slash, its dots are
                // left as they are.
                if (date.contains("/")) {
                    date = date.replace('/', '-');
                } else if (date.contains(".")) {
                    date = date.replace('.', '-');
                }
                sdf = new SimpleDateFormat(fmt);
            } else {
                System.err.println("Invalid Date format : "+date);
            }
        } else {
            if (date.contains("/")) {
                date = date.replace('/', '-');
            } else if (date.contains(".")) {
                date = date.replace('.', '-');
            }
            sdf = new SimpleDateFormat("yyyy-MM-dd");
        }
        if (sdf != null) {
            try {
                // The parser uses the rules' time zone, so the resulting midnight is local to it
                // rather than to the JVM default.
                sdf.setTimeZone(timeZone);
                Date dt = sdf.parse(date);
                t = dt.getTime();
            } catch (ParseException pe) {
                System.err.println(pe.toString() + " - " + date);
            }
        } else {
            System.err.println("Invalid Date format : "+date);
        }
        return t;
    }
    
    /**
     * Get (or lazy set) the locale.
     * 
     * @return Locale
     */
    private Locale getLocale() {
        // Reads "locale" from the state once: a Locale is used as is, "ll_CC" text becomes
        // language and country, other text a language alone; anything else, or no entry, falls
        // back to en_GB. The result is cached, so later changes to the state's locale do not
        // affect this instance.
        if (locale == null) {
            if (state.containsKey("locale")) {
                Object loc = state.get("locale");
                if (loc instanceof Locale) {
                    locale = (Locale)loc;
                } else if (loc instanceof String) {
                    String l = (String) loc;
                    if (l.contains("_")) { 
                        String[] lc = l.split("_");
                        locale = new Locale(lc[0], lc[1]);
                    } else {
                        locale = new Locale(l);
                    }
                }
            }
            if (locale == null) {
                locale = new Locale("en", "GB");
            }
        }
        return locale;
    }
    
    /**
     * Each call returns a new Calendar in the rules' zone and locale; the locale sets the first
     * day of the week, which affects the WEEK_OF_MONTH and WEEK_OF_YEAR values getCalField reads.
     */
    private Calendar getCalendar(long millis) {
        Locale locale = getLocale();
        Calendar cal = Calendar.getInstance(timeZone, locale);
        cal.setTimeInMillis(millis);
        return cal;
    }

    /**
     * The time of day tm ("H:mm[:ss]") on the day that millis falls on, in the rules' time zone.
     */
    private Calendar getTimeOfDay(long millis, String tm) {
        // Only the date of millis is kept: hours, minutes and seconds are cleared and the
        // millisecond field is overwritten, e.g. "13:30" sets it to 48,600,000, which the calendar
        // resolves to 13:30:00.000 on that day.
        Calendar cal = getCalendar(millis);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        // the calendar is lenient: the milliseconds of the day carry into the other fields
        cal.set(Calendar.MILLISECOND, (int) calcTime(tm));
        return cal;
    }

    /**
     * Whether text starts as a number does: with a digit, or a minus sign and a digit.
     */
    private static boolean isNumber(String text) {
        // Only the first one or two characters are checked, so "-7" and "5abc" pass while "-", ""
        // and "x5" fail; visitPred handles text that passes here but does not parse.
        int i = text.startsWith("-") ? 1 : 0;
        return text.length() > i && Character.isDigit(text.charAt(i));
    }

    /**
     * Reduces a comparison operand to the integer visitPred compares: a Calendar gives the field
     * named by the qualifier token, a Number its long value, decoded first when it is a DOW or MOY
     * literal; any other value, or a qualifier with no case below, gives 0.
     */
    private static long getCalField(Object value, int qual) {
        long result = 0L;
        if (value instanceof Calendar) {
            switch (qual) {
            case TargetrRulesParser.DAYOFWEEK:
                result = ((Calendar)value).get(Calendar.DAY_OF_WEEK);
                break;
            case TargetrRulesParser.DAYOFMONTH:
                result = ((Calendar)value).get(Calendar.DAY_OF_MONTH);
                break;
            case TargetrRulesParser.MONTHOFYEAR:
                // Calendar.MONTH counts from 0, so 1 is added to match the 1-based month the
                // literal encoding produces.
                result = ((Calendar)value).get(Calendar.MONTH) + 1;
                break;
            case TargetrRulesParser.DAYOFYEAR:
                result = ((Calendar)value).get(Calendar.DAY_OF_YEAR);
                break;
            case TargetrRulesParser.WEEKOFMONTH:
                result = ((Calendar)value).get(Calendar.WEEK_OF_MONTH);
                break;
            case TargetrRulesParser.WEEKOFYEAR:
                result = ((Calendar)value).get(Calendar.WEEK_OF_YEAR);
                break;
            case TargetrRulesParser.HOUROFDAY:
                result = ((Calendar)value).get(Calendar.HOUR_OF_DAY);
                break;
            }
        } else if (value instanceof Number) {
            result = ((Number)value).longValue();
            // Encoded literals lie within 100 of Long.MIN_VALUE; subtracting it recovers the
            // offset, and offsets of 10 or more lose 10, so Long.MIN_VALUE + 13 ("mar") becomes 3
            // and Long.MIN_VALUE + 6 ("fri") stays 6.
            if (result < Long.MIN_VALUE + 100) {
                result -= Long.MIN_VALUE;
                if (result >= 10) {
                    result -= 10;
                }
            }
        }
        return result;
    }
}
