/*
 * Holds the current list of filter plugins and replaces it from configuration text read through a
 * FilterReader. checkFilters parses the text only to surface errors and discards the result.
 * importFilters installs the parsed list only when it is non-empty, so a configuration with no
 * filters leaves the current ones in place. toString writes the filters back as text, one per
 * line.
 */
package uk.co.alrotro.wtm.common;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.io.ActionReader;
import uk.co.alrotro.wtm.io.FilterReader;

/**
 * Manages list of filter plugins.
 */
public class Filters implements Iterable<Filter>
{
   private static final Logger log = Logger.getLogger(Filters.class.getName());
   private List<Filter> filters = new LinkedList<Filter>();

   public Filters()
   {
   }

   public void checkFilters(final Reader in, final ClassLoader classLoader) throws Multiception, IOException
   {
      this.loadFilters(in, classLoader);
   }

   public void importFilters(final Reader in, final ClassLoader classLoader) throws Multiception, IOException
   {
      final List<Filter> newFilters = this.loadFilters(in, classLoader);
      if (newFilters != null && newFilters.size() > 0)
      {
         this.setFilters(newFilters);
         log.info("New filters applied!");
      }
      else
      {
         log.info("No filters found");
      }
   }

   private List<Filter> loadFilters(final Reader in, final ClassLoader classLoader) throws IOException, Multiception
   {
      ActionReader reader = null;
      try
      {
         reader = new FilterReader(in, classLoader);
         // The cast takes the reader's actions as Filter objects. The reader is closed on every
         // exit, and close errors are ignored.
         return (List<Filter>) reader.readActions();
      }
      finally
      {
         try
         {
            reader.close();
         }
         catch (final Exception e)
         {
         }
      }
   }

   public Iterator<Filter> iterator()
   {
      return this.filters.iterator();
   }

   public void setFilters(final List<Filter> filters)
   {
      // The list is stored as given, so later changes made by the caller show through iterator.
      this.filters = filters;
   }

   @Override
   public String toString()
   {
      final StringBuilder p = new StringBuilder();
      final Iterator<Filter> i = this.filters.iterator();
      while (i.hasNext())
      {
         final Filter filter = i.next();
         // A blank line is written before each commented filter to separate it from the one above.
         if (filter.comment != null)
            p.append("\r\n");
         p.append(filter.toFullString());
         p.append("\r\n");
      }
      return p.toString();
   }
}
