/*
 * Base data for a configured action: an enabled flag, the action text, an options map and a
 * comment. toString gives the action, then the options in map form when there are any, then
 * DISABLED for a disabled action. toFullString prefixes each comment line with "# " and a disabled
 * action with "// ", which gives the text Filters.toString writes for each filter.
 */
package uk.co.alrotro.wtm.common;

import java.io.Serializable;
import java.util.Map;
import java.util.regex.PatternSyntaxException;

/**
 * Generic data object for configured actions.
 * 
 */
public abstract class Action implements Serializable
{
   private static final long serialVersionUID = 1L;
   public boolean enabled;
   public String action;
   public Map<String, String> options;
   public String comment;

   public Action() throws PatternSyntaxException
   {
      enabled = true;
   }

   public Action(final boolean enabled, final String action, final Map<String, String> options, final String comment) throws PatternSyntaxException
   {
      this.enabled = enabled;
      this.action = action;
      this.options = options;
      this.comment = comment;
   }

   @Override
   public String toString()
   {
      final StringBuilder bill = new StringBuilder();
      bill.append(action);
      if (options != null && options.size() > 0)
      {
         bill.append(" ");
         bill.append(options.toString());
      }
      if (!enabled)
         bill.append(" DISABLED");

      return bill.toString();
   }

   /**
    * Returns a well formatted (logically ordered) string of an action entry
    * with preceeding comment.
    */
   public String toFullString()
   {
      final StringBuilder bill = new StringBuilder();
      if (comment != null && comment.length() > 0)
      {
         // The comment is split on CRLF only. Example: comment "a\r\nb" gives "# a\r\n# b\r\n"
         // before the action.
         for (final String line : comment.split("\r\n"))
         {
            bill.append("# ");
            bill.append(line);
            bill.append("\r\n");
         }
      }
      if (!enabled)
         bill.append("// ");

      bill.append(this.toString());

      return bill.toString();
   }
}
