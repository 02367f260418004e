/*
 * Config that owns its own new ServletContextImpl, answers init-parameter queries from it and
 * gives a fixed servlet name.
 */
package uk.co.alrotro.wtm.http.handler.servlet;

import java.util.Enumeration;

import javax.servlet.ServletConfig;

public class ServletConfigImpl implements ServletConfig
{
  /**
   * Holds no parameters until putInitParameters() is called on it.
   */
  private final ServletContextImpl context = new ServletContextImpl();

  @Override public String getServletName()
  {
    return "JADS Web Traffic Manager";
  }
  @Override public ServletContextImpl getServletContext()
  {
    return context;
  }
	@Override public Enumeration<String> getInitParameterNames()
	{
	  return context.getInitParameterNames();
	}
	@Override public String getInitParameter(String name)
	{
	  return context.getInitParameter(name);
	}
}
