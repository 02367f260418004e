/*
 * Backs a servlet context with in-memory maps for attributes and init parameters,
 * java.util.logging for log output, and simple lookups for resources, real paths and MIME types.
 * Resources come from the classpath first and otherwise from a URL built on the active local
 * server address, and getResourceAsStream() opens whichever URL getResource() picks. Package code
 * loads init parameters through putInitParameters(), and the ServletConfig methods read them back.
 * Together, the version methods report 2.5.
 */
package uk.co.alrotro.wtm.http.handler.servlet;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterRegistration;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRegistration;
import javax.servlet.SessionCookieConfig;
import javax.servlet.SessionTrackingMode;
import javax.servlet.descriptor.JspConfigDescriptor;

import uk.co.alrotro.wtm.common.Mime;
import uk.co.alrotro.wtm.http.ConnectionHandler;

public class ServletContextImpl implements ServletContext
{
  /**
   * Shared by all contexts; each log() overload writes at INFO.
   */
  private static final Logger log = Logger.getLogger(ServletContextImpl.class.getName());
	/**
	 * Attributes by name; a null value is stored as an entry, so its name still appears in
	 * getAttributeNames().
	 */
	private Map<String, Object> attributes = new HashMap<String, Object>();
	/**
	 * Init parameters, filled only through putInitParameters() or through the map that
	 * getInitParameters() returns.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	
  @Override public void setAttribute(String name, Object value)
  {
    attributes.put(name, value);
  }
  /**
   * Removing a name that is not present has no effect.
   */
  @Override public void removeAttribute(String name)
  {
    attributes.remove(name);
  }
	/**
	 * Logs the message and the throwable's stack trace at INFO, not at a warning level.
	 */
	@Override public void log(String message, Throwable t)
	{
		log.log(Level.INFO, message, t);
	}
	/**
	 * Behaves like the other overload, with the arguments in the other order.
	 */
	@Override public void log(Exception e, String message)
	{
		log.log(Level.INFO, message, e);
	}
	@Override public void log(String message)
	{
		log.info(message);
	}
	@Override public Enumeration<Servlet> getServlets()
	{
		throw new NotImplementedException();
	}
	@Override public Enumeration<String> getServletNames()
	{
		throw new NotImplementedException();
	}
	@Override public String getServletContextName()
	{
		throw new NotImplementedException();
	}
	@Override public Servlet getServlet(String name) throws ServletException
	{
		throw new NotImplementedException();
	}
	@Override public String getServerInfo()
	{
		throw new NotImplementedException();
	}
	@Override public Set<String> getResourcePaths(String path)
	{
		throw new NotImplementedException();
	}
	/**
	 * Gives null when the URL cannot be built or opened; MalformedURLException is an IOException,
	 * so both cases are logged here as warnings. The caller must close the returned stream.
	 */
	@Override public InputStream getResourceAsStream(String path)
	{
	  try
	  {
  	  URL url = getResource(path);
  	  
  	  if (url != null)
  	  {
  	    return url.openStream();
  	  }
	  }
	  catch (IOException ioe)
	  {
	    log.log(Level.WARNING, "Failed to get resource as stream", ioe);
	  }
	  
	  return null;
	}
	/**
	 * Tries the classpath first through Class.getResource, where a path without a leading slash is
	 * relative to this class's package, then falls back to appending the path to
	 * ConnectionHandler.ACTIVE_LOCAL_SERVER. As written it never returns null; instead it throws
	 * MalformedURLException when the joined string is not a valid URL.
	 */
	@Override public URL getResource(String path) throws MalformedURLException
	{
	  log.info("Fetching resource: " + path);

	  URL url = getClass().getResource(path);

	  // Fall back to the local server when the resource is not on the classpath
	  if (url == null)
	  {
	    // For a path of /img/a.png the URL is the server address followed by /img/a.png; a path
	    // without a leading slash is joined with nothing between the two.
	    url = new URL(ConnectionHandler.ACTIVE_LOCAL_SERVER + path);
	  }
	  
	  log.info("Streaming from: " + url);
	  
	  return url;
	}
	@Override public RequestDispatcher getRequestDispatcher(String path)
	{
		throw new NotImplementedException();
	}
	/**
	 * Strips every leading slash, so //docs/a.txt becomes docs/a.txt, and resolves the rest
	 * against the working directory; the result keeps the . segment, giving the working directory
	 * followed by /./docs/a.txt.
	 */
	@Override public String getRealPath(String path)
	{
		while (path.startsWith("/"))
			path = path.substring(1);
		
		return new File(new File("."), path).getAbsolutePath();
	}
	@Override public RequestDispatcher getNamedDispatcher(String name)
	{
		throw new NotImplementedException();
	}
	/**
	 * Together with getMajorVersion() this reports version 2.5.
	 */
	@Override public int getMinorVersion()
	{
		return 5;
	}
	@Override public String getMimeType(String file)
	{
	  // Chooses the type from the file path through Mime.getContentTypeFromPath.
	  return Mime.getContentTypeFromPath(file);
	}
	@Override public int getMajorVersion()
	{
		return 2;
	}
	/**
	 * Adds to any parameters already present and replaces the values of repeated names; a null map
	 * is ignored.
	 */
	void putInitParameters(Map<String,String> options)
	{
	  if (options != null)
	    parameters.putAll(options);
	}
	/**
	 * Returns the map itself, not a copy, so changes the caller makes are seen by
	 * getInitParameter().
	 */
	Map<String, String> getInitParameters()
	{
	  return parameters;
	}
  /**
   * Names come in HashMap order, which is unspecified.
   */
  @Override public Enumeration<String> getInitParameterNames()
  {
    return Collections.enumeration(parameters.keySet());
  }
  @Override public String getInitParameter(String name)
  {
    // Gives null for an unknown name.
    return parameters.get(name);
  }
	@Override public ServletContext getContext(String path)
	{
		throw new NotImplementedException();
	}
	@Override public Enumeration<String> getAttributeNames()
	{
    // Attribute names come in no fixed order.
    return Collections.enumeration(attributes.keySet());
	}
	@Override public Object getAttribute(String name)
	{
	  return attributes.get(name);
	}
	@Override public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, String className)
	{
		throw new NotImplementedException();
	}
	@Override public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Filter filter)
	{
		throw new NotImplementedException();
	}
	@Override public javax.servlet.FilterRegistration.Dynamic addFilter(String filterName, Class<? extends Filter> filterClass)
	{
		throw new NotImplementedException();
	}
	@Override public void addListener(Class<? extends EventListener> listenerClass)
	{
		throw new NotImplementedException();
	}
	@Override public void addListener(String className)
	{
		throw new NotImplementedException();
	}
	@Override public <T extends EventListener> void addListener(T t)
	{
		throw new NotImplementedException();
	}
	@Override public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, String className)
	{
		throw new NotImplementedException();
	}
	@Override public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Servlet servlet)
	{
		throw new NotImplementedException();
	}
	@Override public javax.servlet.ServletRegistration.Dynamic addServlet(String servletName, Class<? extends Servlet> servletClass)
	{
		throw new NotImplementedException();
	}
	@Override public <T extends Filter> T createFilter(Class<T> clazz) throws ServletException
	{
		throw new NotImplementedException();
	}
	@Override public <T extends EventListener> T createListener(Class<T> clazz) throws ServletException
	{
		throw new NotImplementedException();
	}
	@Override public <T extends Servlet> T createServlet(Class<T> clazz) throws ServletException
	{
		throw new NotImplementedException();
	}
	@Override public void declareRoles(String... roleNames)
	{
		throw new NotImplementedException();
	}
	@Override public ClassLoader getClassLoader()
	{
		throw new NotImplementedException();
	}
	@Override public String getContextPath()
	{
		throw new NotImplementedException();
	}
	@Override public Set<SessionTrackingMode> getDefaultSessionTrackingModes()
	{
		throw new NotImplementedException();
	}
	@Override public int getEffectiveMajorVersion()
	{
		throw new NotImplementedException();
	}
	@Override public int getEffectiveMinorVersion()
	{
		throw new NotImplementedException();
	}
	@Override public Set<SessionTrackingMode> getEffectiveSessionTrackingModes()
	{
		throw new NotImplementedException();
	}
	@Override public FilterRegistration getFilterRegistration(String filterName)
	{
		throw new NotImplementedException();
	}
	@Override public Map<String, ? extends FilterRegistration> getFilterRegistrations()
	{
		throw new NotImplementedException();
	}
	@Override public JspConfigDescriptor getJspConfigDescriptor()
	{
		throw new NotImplementedException();
	}
	@Override public ServletRegistration getServletRegistration(String servletName)
	{
		throw new NotImplementedException();
	}
	@Override public Map<String, ? extends ServletRegistration> getServletRegistrations()
	{
		throw new NotImplementedException();
	}
	@Override public SessionCookieConfig getSessionCookieConfig()
	{
		throw new NotImplementedException();
	}
	@Override public boolean setInitParameter(String name, String value)
	{
		throw new NotImplementedException();
	}
	@Override public void setSessionTrackingModes(Set<SessionTrackingMode> sessionTrackingModes) throws IllegalStateException, IllegalArgumentException
	{
		throw new NotImplementedException();
	}
}
