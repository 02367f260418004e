package uk.co.alrotro.wtm.common;

import java.util.Map;

/**
 * Defines methods to configure plugins through the use of Maps.
 * 
 */
public interface Configurable
{
   public void configure(Map<String, String> options);

   /**
    * Counterpart of configure, returning options as a map.
    */
   public Map<String, String> getConfiguration();
}
