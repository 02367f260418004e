/*
 * Static helpers for measuring values, working on strings and expanding `${...}` templates. The
 * template path starts in getTemplate, which scans characters and passes each placeholder body to
 * getValue. getValue splits off a format and a default, expands nested placeholders and asks
 * getTemplateVar to look the key up in the root map, walking nested maps for dotted keys.
 * Recursion through keys and values carries a depth counter capped by MAXDEPTH. Resolving a
 * default can write it into the caller's root map, so expansion changes shared state.
 */
package net.brinovan.core.rules.util;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.IllegalFormatConversionException;
import java.util.Map;

public class Builtin {

    /**
     * Platform line separator, read once when the class loads.
     */
    private static final String ls = System.getProperty("line.separator");

    /**
     * Measures by type, and null gives 0; a Number counts the characters of its text, so -12.5
     * gives 5.
     */
    public static int length(Object toCount) {
        int ln = 0;
        if (toCount != null) {
            if (toCount instanceof String) {
                ln = ((String) toCount).length();
            } else if (toCount instanceof Collection) {
                ln = ((Collection) toCount).size();
            } else if (toCount instanceof Map) {
                ln = ((Map) toCount).size();
            } else if (toCount instanceof Number) {
                ln = toCount.toString().length();
            } else if (toCount instanceof Boolean) {
                ln = 1;
            } else if (toCount instanceof Object[]) {
                ln = Array.getLength(toCount);
            } else if (toCount instanceof Object) {
                ln = 1;
                try { ln = toCount.toString().length(); } catch (ClassCastException e2) { ln = 1; }
            }
        }
        return ln;
    }
    
    /**
     * Return longest common substring between strings a and b
     * This is the naive brute force polynomial algorithm. 
     * 
     * @param a 
     * @param b
     * @return the longest matching substring between a and b
     */
    public static String longestSubstr(final String a, final String b)
        {
        int m = a.length();
        int n = b.length();
        int lccLength = 0;
        int startingA = 0;
        for (int i = 0; i < m; i++)
            {
            for (int j = 0; j < n; j++)
                {
                int length = 0;
                // Extends the match at (i, j) while characters agree, and the break stops before
                // either index passes its string's end. Only a strictly longer match replaces the
                // best, so ties keep the earliest start in a: "abcde" and "xbcdy" give "bcd". An
                // empty argument skips the loops and yields "".
                while ((a.charAt(i + length) == b.charAt(j + length)))
                    {
                    length++;
                    if ( (i+length) >= m || (j+length) >= n) break;
                }
                if (length > lccLength)
                    {
                    startingA = i;
                    lccLength = length;
                    }
                }
            }
        return a.substring(startingA, startingA + lccLength);
        }

    /**
     * Underscores become spaces, and a space, '.', '-' or any whitespace starts a new word. The
     * first letter of each word is uppercased and the rest lowercased, so "hello_wORLD-foo"
     * becomes "Hello World-Foo".
     */
    public final static String initCap(final String input) {
        if ( input == null) return "";
        StringBuilder str = new StringBuilder(input);
        final int len = str.length();
        if ( len < 1 ) return str.toString();
        
        boolean process = true;
        
        for (int a = 0; a != len; a++) {
            char ch = str.charAt(a);
            
            if (ch == '_') {
                str.setCharAt(a, ' ');
                process = true;
                }
            else if (ch == ' ' || ch == '.' || ch == '-' || Character.isWhitespace(ch)) {
                process = true;
                }
            else if (process) {
                process = false;
                if (Character.isLowerCase(ch))   str.setCharAt(a, Character.toUpperCase(ch));
              } 
            else {
                if (Character.isUpperCase(ch))   str.setCharAt(a, Character.toLowerCase(ch));
              }
          
         }
        return str.toString();
        }
    
    /**
     * Occurrences are removed left to right. A match formed across a join is kept, so removing
     * "ab" from "aabb" gives "ab", and "ab" from "xabab" gives "x". An empty substr leaves the
     * string unchanged.
     */
    public static String removeSubstring(String theString, String substr) {
        // Index of the last removal, -1 before any.
        int pos = -1;
        while (substr.length() > 0 && theString.contains(substr)) {
            int found = theString.indexOf(substr);
            // never go back before the last removal, where a match formed across the join starts
            if (found < pos) {
                found = theString.indexOf(substr, pos);
                // indexOf from pos returns a match at or after pos, or -1, so this returns only
                // when no match remains past the last removal.
                if (found < pos) {
                    return theString;
                }
            }
            pos = found;
            int len = substr.length();
            // The three branches cut the match from the start, the end or the middle of the
            // string.
            if (pos == 0) {
                theString = theString.substring(len);
            } else if (pos +len == theString.length()) {
                theString = theString.substring(0, pos);
            } else {
                theString = theString.substring(0, pos) + theString.substring(pos +len);
            }
        }        
        return theString;
    }
    
	public final static String getTemplate(String aTemplate, Map<String, Object> root)
	{
		return getTemplate(aTemplate, root, 0);
	}

	private final static int MAXDEPTH = 10;
	/**
	 * Copies the template into available, replacing each ${key} with getValue's result, and
	 * returns text without '$' unchanged. A '$' not followed by '{' is copied together with its
	 * next character, and a trailing '$' is copied as it is.
	 */
	private static final String getTemplate(String aTemplate, Map<String, Object> root, int depth) {
		int arlen = aTemplate.length();
		int n = -1;
		StringBuilder available = new StringBuilder();

		if (aTemplate.contains("$")) {
			boolean optional = false;
			int i = 0, end = 0;
			StringBuilder sb = null;
			while (i < arlen)
			{
				char c = aTemplate.charAt(i++);

				if (c == '$' && i < arlen)
				{
					char c2 = aTemplate.charAt(i++);
					if (c2 == '{')
					{
						if (aTemplate.charAt(i) == '*') {
							// optional block ${*...} or ${*!...}: collected into sb, processed up to its closing '}'
							i = (i < arlen && aTemplate.charAt(i + 1) == '!' ? i + 1 : i) + 1;
							sb = new StringBuilder();
							optional = false;
							// level counts nested ${ openings so the scan ends at this block's own
							// '}'. arlen is then cut to just after that brace, so the main loop
							// stops there and the rest is expanded by the call further down.
							int level = 1;
							end = i;
							while (true)
							{
								char c3 = aTemplate.charAt(end++);
								if (c3 == '{' && end > 1 && aTemplate.charAt(end - 2) == '$')
									level++;
								else if (c3 == '}')
									level--;
								if (level <= 0 || end == arlen) {
									// Moving n off -1 marks block mode, in which the closing '}'
									// is not copied.
									n = 0;
									arlen = end;
									break;
								}
							}
						} else {
							int start = i;
							int level = 1;
							while (true)
							{
								char c3 = aTemplate.charAt(i++);
								if (c3 == '{' && i > 1 && aTemplate.charAt(i - 2) == '$')
									level++;
								else if (c3 == '}')
									level--;
								if (level <= 0 || i == arlen)
									break;
							}
							// Without a closing brace the key runs to the end of the template.
							String key = aTemplate.substring(start, level > 0 ? i : i - 1);
							String value = getValue(key, root, depth, n);
							// The first non-empty value sets optional; after that, empty values
							// are appended too.
							if (optional || (value != null && value.length() > 0))
							{
								optional = true;
								if (sb != null) sb.append(value);
								else available.append(value);
							}
						}
					} else {
						available.append('$');
						available.append(c2);
					}
				} else {
					// At the block's end its collected text is kept only if a variable inside gave
					// a non-empty value. With root {x:"1"}, "a${*, ${x}}b" yields "a, 1b", and
					// without x it yields "ab".
					if (i >= end && sb != null) {
						if (optional)
						{
							available.append(sb);
							optional = false;
						}
						sb = null;
					}

					if (n == -1 || c != '}') {
						if (sb != null)
							sb.append(c);
						else
							available.append(c);
					}
				}
				if (n > -1 && i == arlen) n++;
			}
			if (aTemplate.length() > arlen) {
				// Text after an optional block is expanded by a fresh call at the same depth, with
				// its own block state.
				available.append(getTemplate(aTemplate.substring(end),root,depth));
			}
			aTemplate = available.toString();
		}
		return aTemplate;
	}

	/**
	 * A '%' after the first character splits off a format, then ':=' splits off a default. So
	 * "x%5s:=0" gives the key x, the format %5s and the default 0.
	 */
	private final static String getValue(String key, Map<String, Object> root, int depth,int n) {
		String val;
        int colon = key.indexOf('%');
        String fmt=null;
        if(colon>0) {
            fmt = key.substring(colon);
            key = key.substring(0,colon);
        }
		if (n > 0)
			key += n;
		// Placeholders inside the key are expanded one level deeper. Once depth reaches MAXDEPTH,
		// "" is returned, which ends chains such as a value x of "${x}".
		if (key.contains("${"))key = getTemplate(key, root, depth + 1);
		if (key == null || key.length() == 0 || depth >= MAXDEPTH)    return "";
		String defaultVal = "";
		colon = key.indexOf(":=");
		if (colon != -1) {
			defaultVal = key.substring(colon + 2);
			key = key.substring(0, colon);
			// The default is stored in the caller's map when the key is absent, so later lookups
			// see it.
			if (root!=null && !root.containsKey(key))
				root.put(key, defaultVal);				
			}
        if(fmt!=null) {
            colon = fmt.indexOf(":=");
            if (colon != -1) {
                defaultVal = fmt.substring(colon + 2);
                fmt = fmt.substring(0, colon);
            }
        }

		if (key.length() > 0) {
			boolean rawSet = false;
    		String oval=null;

			// A leading '-' turns parentheses and commas in the value into spaces, so "a(b,c)"
			// gives "a b c ".
			if (key.startsWith("-")) {
				rawSet = true;
				key = key.substring(1);
				}

			// resolve value from root
			if (root != null) {
				oval = getTemplateVar(key, root);
				if (oval == null) oval=defaultVal;
                }
				
            // When root is non-null, oval is never null here. System properties and then the
            // environment are consulted only when root is null and a default was given; a key
            // found nowhere takes the default.
            if (oval == null && defaultVal.length() > 0)  {
                val = System.getProperty(key);
                if (val ==null) val = System.getenv(key);
            } else val = oval;
            if (val == null) val = defaultVal;

            if (rawSet)
                val = val.replace('(', ' ').replace(')', ' ').replace(',', ' ');
			}
            else val = defaultVal;

			// A value that contains placeholders is itself expanded one level deeper.
			if (val != null && val.contains("${"))
				val = getTemplate(val, root, depth + 1);
                        
               if(fmt!=null) {
                   try {
                       // A String argument fails for numeric conversions. The value is then parsed
                       // as an int when the format has a 'd', otherwise as a double, so "%.2f"
                       // with "3.14159" gives "3.14". If parsing fails, the first format error is
                       // rethrown.
                       val = String.format(fmt, val);
                       } 
                   catch(IllegalFormatConversionException ex) {
                       try {
                           val = (fmt.contains("d")) 
                                 ? String.format(fmt, Integer.parseInt(val)) 
                                 : String.format(fmt, Double.parseDouble(val));
                         } 
                       catch(Exception ex2) {
                           throw ex;
                         }
                      }
                 }
		return val;
        }

	/**
	 * An exact match wins, so keys containing dots can be stored flat. Otherwise every dotted part
	 * must be present, and a Map value is entered. A null value or a missing part gives null, and
	 * so does a path that ends on a Map.
	 */
	private final static String getTemplateVar(String key, Map<String, Object> root) {

		// try get value from root
		Object oval = root.get(key);
		if (oval != null)
			return oval.toString();

		if (key.contains(".")  == false) return null;

        // walk the nested maps along the dot-separated path; a leading '%' scope
        // becomes '@' and the other path parts are looked up with a '%' prefix
        boolean percentScope = (key.charAt(0) == '%');
        // For example, "%a.b" looks up "@a" and then "%b".
        if (percentScope) key = "@" + key.substring(1);
		String[] keys = key.split("\\.");
		
		int i = 0, len = keys.length;
		for (String ky : keys) {
		    ++i;
            if (percentScope && (ky.charAt(0) != '@'))
                ky = "%" + ky;
		    if (root.containsKey(ky)) {
		        Object vl = root.get(ky);
		        if (vl == null )
		            return null;
		        else if (vl instanceof Map) {
		            root = (Map<String, Object>) vl; 
		        } else  {
		            // A non-map value before the last part passes the full key and the current map
		            // to Reflect.getFld. At the last part, the value's text is returned.
		            return (i < len) ? Reflect.getFld(key, root).toString()  : vl.toString();
		        }
		    } else {
		        return null;
		    }
		}
		return null;
	}
	
	public static final String load(String url){
	    // The one-argument form passes false for posting.
	    return HttpCall.load(url, false);
	}
	
	public static final String load(String url,boolean posting){
	     return HttpCall.load(url, posting);
	}
	
	public static final String string(Object val){
	    // Calls toString directly, so a null argument throws NullPointerException.
	    return val.toString();
	}

}
