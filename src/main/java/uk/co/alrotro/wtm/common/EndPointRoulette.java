/*
 * Picks one end point from a list at random, with weights derived from priorities so that a lower
 * priority number is chosen more often.
 */
package uk.co.alrotro.wtm.common;

import java.util.Iterator;
import java.util.List;
import java.util.Random;

import uk.co.alrotro.wtm.cache.EndPoint;

/**
 * Picks an EndPoint at random, weighted by priority (a lower priority value
 * gives a higher weight).
 */
public class EndPointRoulette
{
   private static Random random = new Random();

   private EndPointRoulette()
   {
   }

   public static EndPoint spin(final List<EndPoint> endPoints)
   {
      EndPoint endPoint;
      // A single entry is returned without using the random generator. An empty list reaches
      // nextInt with a total of zero, which throws IllegalArgumentException.
      if (endPoints.size() == 1)
      {
         endPoint = endPoints.get(0);
      }
      else
      {
         int max = 0, total = 0;
         Iterator<EndPoint> iterator = endPoints.iterator();
         while (iterator.hasNext())
         {
            final EndPoint point = iterator.next();
            if (point.getPriority() > max)
               max = point.getPriority();
         }
         // Each weight is max+1 minus that end point's priority, so the highest priority number
         // gets weight 1. Example: priorities 1 and 3 give max 4, weights 3 and 1, and total 4;
         // rand 0 to 2 picks the first and 3 picks the second.
         max++;
         iterator = endPoints.iterator();
         while (iterator.hasNext())
         {
            final EndPoint point = iterator.next();
            final int weight = max - point.getPriority();
            total += weight;
         }
         final int rand = random.nextInt(total);
         total = 0;
         iterator = endPoints.iterator();
         while (iterator.hasNext())
         {
            endPoint = iterator.next();
            final int weight = max - endPoint.getPriority();
            total += weight;
            if (total > rand)
            {
               return endPoint;
            }
         }
         throw new IllegalStateException("Roulette wheel math error");
      }
      return endPoint;
   }
}
