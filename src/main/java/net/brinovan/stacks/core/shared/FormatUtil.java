/*
 * Static text helpers for trimming and cleaning names, splitting and joining delimited strings,
 * and turning byte counts, durations and fractions into short readable strings. formatBytes and
 * formatFraction both get their number text from niceDecimal. The Long overload of formatBytes and
 * the Integer overload of formatDuration convert their argument, map null to an empty string and
 * delegate.
 */
package net.brinovan.stacks.core.shared;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class FormatUtil {

	/* replace potentially dangerous chars with the empty string */
	public static String formatName(String name) {
		// Null is returned as null. Otherwise the name is cut to its first 64 characters before CR
		// and LF are removed, so the result can end up shorter than 64.
		String newName;
		if (name == null) {
			newName = null;
		} else {
			if (name.length() > 64) {
				name = name.substring(0, 64);
			}
			name = name.replace("\r","");
			name = name.replace("\n","");
			newName = name;
		}
		return newName;
	}

	/**
	 * Underscores, hyphens and both kinds of slash become spaces, and a four-character suffix
	 * starting with a dot is dropped. Only letters, digits, spaces and dots are then kept; e.g.
	 * "my_clip-v2.mp4" becomes "my clip v2".
	 */
	public static String makeFileNameFriendly(String nameCandidate) {
		String plainText = nameCandidate.replace("_", " ").replace("-", " ").replace("/", " ").replace("\\", " ");
		if (plainText.length() >= 4 && plainText.lastIndexOf(".") == plainText.length() - 4) {
			plainText = plainText.substring(0, plainText.length() - 4);
		}
		plainText = stripBadChars(plainText);
		return plainText;
	}

	public static String stripBadChars(String str) {
		StringBuffer br = new StringBuffer();

		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (Character.isLetter(ch) || Character.isDigit(ch) || ch == ' ' || ch == '.')
				br.append(ch);
		}

		return br.toString();
	}

	public static List<String> split(String str, char delimiter) {
		return split(str, delimiter, false);
	}

	/**
	 * Each pass searches with indexOf from just after the previous delimiter. When no delimiter is
	 * left, the rest of the string becomes the last element and j = -1 ends the loop. Each element
	 * is trimmed, and null or empty input returns an empty list. Example: "a, ,b," gives [a, "",
	 * b, ""]. removeEmpty only skips elements that are empty before trimming, so " " still comes
	 * out as an empty string.
	 */
	public static List<String> split(String str, char delimiter, boolean removeEmpty) {
		int len;
		if (str == null) {
			len = 0;
		} else {
			len = str.length();
		}
		List<String> result = new ArrayList<String>();
		if (len > 0) {
			int i = 0;
			int j = 0;
			while (j != -1 && j < len) {
				j = str.indexOf(delimiter, i);
				String elem;
				if (j != -1) {
					elem = str.substring(i, j);
				} else {
					elem = str.substring(i);
				}
				i = j + 1;
				if (removeEmpty && (elem == null || elem.length() == 0)) {
					continue;
				}
				result.add(elem.trim());
			}
		}
		return result;
	}

	/**
	 * The delimiter goes after every part except the last, tracked by a counter against
	 * parts.size(). A null delim simply concatenates the parts.
	 */
	public static String join(Collection<String> parts, String delim) {
		StringBuilder result = new StringBuilder();
		int i = 0;
		for (String part : parts) {
			result.append(part);
			if (delim != null && i < parts.size() - 1) {
				result.append(delim);
			}
			i++;
		}
		return result.toString();
	}

	public static String formatBytes(Long bytes) {
		return bytes == null ? "" : formatBytes(Double.valueOf(bytes.doubleValue()));
	}

	/**
	 * A unit is chosen once the value reaches 0.75 of it, so sizes just under a unit are still
	 * shown in that unit.
	 */
	private final static double MIN = 0.75d;
	private final static double KB = 1D * 1024;
	private final static double MB = KB * 1024;
	private final static double GB = MB * 1024;
	private final static double TB = GB * 1024;
	private final static double EB = TB * 1024;

	/**
	 * Units are tried from largest to smallest, and the first where bytes/unit is at least MIN is
	 * used. Example: 800 bytes is 0.78 of a KiB and prints "0.78 KiB", while 700 bytes (0.68)
	 * falls through to "700 bytes". Null gives "" and zero or negative gives "0".
	 */
	public static String formatBytes(Double bytes) {
		String s;
		if (bytes == null) {
			s = "";
		} else if (bytes <= 0) {
			s = "0";
		} else {
			double u = bytes/EB;
			if (u >= MIN) {
				s = niceDecimal(u) + " EiB";
			} else {
				u = bytes/TB;
				if (u >= MIN) {
					s = niceDecimal(u) + " TiB";
				} else {
					u = bytes/GB;
					if (u >= MIN) {
						s = niceDecimal(u) + " GiB";
					} else {
						u = bytes/MB;
						if (u >= MIN) {
							s = niceDecimal(u) + " MiB";
						} else {
							u = bytes/KB;
							if (u >= MIN) {
								s = niceDecimal(u) + " KiB";
							} else {
								s = niceDecimal(bytes) + " bytes";
							}
						}
					}
				}
			}
		}
		return s;
	}

	/**
	 * Truncates rather than rounds. When the integer part prints in fewer than three characters (0
	 * to 99 for positive input), two decimals from (int)(100*fraction) are appended, zero-padded
	 * under 10; otherwise only the integer part is shown. Example: 12.345 gives "12.34" and 123.9
	 * gives "123".
	 */
	private static String niceDecimal(double bytes) {
		int bigPart = (int)bytes;
		String stringBigPart = String.valueOf(bigPart);
		if (stringBigPart.length() < 3) {
			double smallPart = bytes - bigPart;
			int niceSmallPart = (int)(100 * smallPart);
			// two decimal places, keeping the leading zero (e.g. 1.05)
			stringBigPart += "." + (niceSmallPart < 10 ? "0" : "") + String.valueOf(niceSmallPart);
		}
		return stringBigPart;
	}

	public static String formatDuration(Integer millis, boolean showMillis) {
		return millis == null ? "" : formatDuration(Long.valueOf(millis.longValue()), showMillis);
	}

	/**
	 * Successive division and remainder split the value into days, hours, minutes, seconds and
	 * milliseconds, and only non-zero units are printed. Example: 90061001 gives "1d 1h 1m 1s
	 * 1ms", or "1d 1h 1m 1s" without showMillis. Null, zero or negative input gives "", and so
	 * does anything under one second when millis are hidden.
	 */
	public static String formatDuration(Long millis, boolean showMillis) {
		String s;
		if (millis == null) {
			s = "";
		} else if (millis <= 0) {
			s = "";
		} else {
			long r;
			long days = millis/86400000;
			r = millis % 86400000;
			long hours = r/3600000;
			r = r % 3600000;
			long minutes = r/60000;
			r = r % 60000;
			long seconds = r/1000;
			r = r % 1000;
			long milliseconds = r;
			s = "";
			if (days != 0) {
				s += days + "d ";
			}
			if (hours != 0) {
				s += hours + "h ";
			}
			if (minutes != 0) {
				s += minutes + "m ";
			}
			if (seconds != 0) {
				s += seconds + "s ";
			}
			if (showMillis && milliseconds != 0) {
				s += milliseconds + "ms";
			}
			// Removes the space left after the last unit when milliseconds are not printed.
			s = s.trim();
		}
		return s;
	}

	/**
	 * Scales to a percentage before niceDecimal; 0.5 gives "50.00%" and 1.0 gives "100%".
	 */
	public static String formatFraction(double fraction) {
		return niceDecimal(fraction*100) + "%";
	}

	/**
	 * Null is returned as null. Only the entities listed below are decoded, and any other entity
	 * text is left as it is.
	 */
	public static String unescapeHtmlEntities(String text) {
		String htmlPure;
		if (text == null) {
			htmlPure = null;
		} else {
			// &amp; is replaced last, so &amp;lt; becomes the literal &lt; rather than <. Input is
			// trimmed first.
			htmlPure = text.trim()
			// specical:
					.replace("&#34;", "\"").replace("&#034;", "\"").replace("&#39;", "'").replace("&#039;", "'")
					.replace("&#176;", "\u00b0")
					// xml:
					.replace("&quot;", "\"").replace("&apos;", "'")
					// html:
					.replace("&rsquo;", "\u2019").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
		}
		return htmlPure;
	}

}
