/*
 * Turns each entry parsed by ActionReader into a Filter. For an enabled entry, the action text is
 * a class name, which is loaded through the supplied class loader and instantiated with its
 * no-argument constructor. A disabled entry becomes a plain Filter and no class is loaded. In both
 * cases the entry's fields are copied onto the instance, and a Configurable instance then receives
 * the options map.
 */
package uk.co.alrotro.wtm.io;

import java.io.Reader;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import uk.co.alrotro.wtm.common.Action;
import uk.co.alrotro.wtm.common.BadActionException;
import uk.co.alrotro.wtm.common.Configurable;
import uk.co.alrotro.wtm.common.Filter;

/**
 * An action loader that loads filters.
 */ 
public class FilterReader extends ActionReader {

    private static final Logger log =
            Logger.getLogger(FilterReader.class.getName());

    protected ClassLoader classLoader;

    public FilterReader(Reader reader, ClassLoader classLoader) {
        super(reader);
        this.classLoader = classLoader;
    }
    
    @Override
    protected Action buildAction(boolean enabled, Pattern trigger, String action, Map<String, String> options, String comment) throws BadActionException {

        Filter filter;
        // A disabled entry still keeps its action, options and comment, and its class does not
        // need to exist.
        if (enabled) {
            filter = loadClass(action);
        } else {
            filter = new Filter();
        }
        
        filter.enabled = enabled;
        filter.action = action;
        filter.options = options;
        filter.comment = comment;
        
        if (filter instanceof Configurable) {
            ((Configurable)filter).configure(options);
        }
        
        return filter;
    }
    
    private Filter loadClass(String className) throws BadActionException {
        try {
            log.info("Loading class: " + className);

            // The loader is also set as the thread's context class loader, so code in the filter
            // that loads classes through the context loader finds them too; it stays set after
            // this method returns.
            Thread.currentThread().setContextClassLoader(classLoader);
            Class<?> clazz = classLoader.loadClass(className);
            
            Object obj = clazz.newInstance();
            
            if (obj instanceof Filter) {
                return (Filter) obj;
            }
        } catch (NoClassDefFoundError e) {
            throw new BadActionException("Failed to load the required import "
                    + e.getMessage() + " for " + className, e);
        } catch (InstantiationException e) {
            throw new BadActionException("Filter " + className + " is not a bean", e);
        } catch (ClassNotFoundException e) {
            throw new BadActionException("Failed to find filter class "
                    + className, e);
        } catch (Exception e) {
            // Any other failure, such as an IllegalAccessException from a constructor that is not
            // public, is only logged. The method then returns null, as it also does when the
            // instance is not a Filter.
            log.log(Level.WARNING, "Failed load class", e);
        }

        return null;
    }
}
