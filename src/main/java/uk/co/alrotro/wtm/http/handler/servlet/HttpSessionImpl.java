package uk.co.alrotro.wtm.http.handler.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * A session kept in memory by the {@link HttpSessionManager}, found again by its cookie.
 */
@SuppressWarnings("deprecation")
public class HttpSessionImpl implements HttpSession
{
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private final ServletContextImpl context;
	private final String id;
	private final long creationTime;
	private long lastAccessedTime;
	private int maxInactiveInterval = -1;
	private boolean isNew;

	public HttpSessionImpl(ServletContextImpl context, String id)
	{
		this.context = context;
		this.id = id;
		this.creationTime = System.currentTimeMillis();
		this.lastAccessedTime = this.creationTime;
	}
	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}
	public void notifyAccess()
	{
		this.lastAccessedTime = System.currentTimeMillis();
	}
	@Override public long getCreationTime()
	{
		return this.creationTime;
	}
	@Override public String getId()
	{
		return this.id;
	}
	@Override public long getLastAccessedTime()
	{
		return this.lastAccessedTime;
	}
	@Override public ServletContext getServletContext()
	{
		return this.context;
	}
	@Override public void setMaxInactiveInterval(int interval)
	{
		this.maxInactiveInterval = interval;
	}
	@Override public int getMaxInactiveInterval()
	{
		return this.maxInactiveInterval;
	}
	@Override public HttpSessionContext getSessionContext()
	{
		throw new NotImplementedException();
	}
	@Override public Object getAttribute(String name)
	{
		return this.attributes.get(name);
	}
	@Override public Object getValue(String name)
	{
		return getAttribute(name);
	}
	@Override public Enumeration<String> getAttributeNames()
	{
		return Collections.enumeration(this.attributes.keySet());
	}
	@Override public String[] getValueNames()
	{
		return this.attributes.keySet().toArray(new String[0]);
	}
	@Override public void setAttribute(String name, Object value)
	{
		if (value == null)
			removeAttribute(name);
		else
			this.attributes.put(name, value);
	}
	@Override public void putValue(String name, Object value)
	{
		setAttribute(name, value);
	}
	@Override public void removeAttribute(String name)
	{
		this.attributes.remove(name);
	}
	@Override public void removeValue(String name)
	{
		removeAttribute(name);
	}
	@Override public void invalidate()
	{
		this.attributes.clear();
	}
	@Override public boolean isNew()
	{
		return this.isNew;
	}
}
