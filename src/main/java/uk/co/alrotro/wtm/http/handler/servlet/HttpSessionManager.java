/*
 * Keeps sessions in a concurrent map keyed by the identifier carried in the JSESSIONID cookie, and
 * sets that cookie on each response passed to setupCookie(). An identifier from the request is
 * reused only if the map already holds it; otherwise a random one is made, and createSession()
 * must then register it. Nothing here removes a session.
 */
package uk.co.alrotro.wtm.http.handler.servlet;

import java.security.SecureRandom;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.http.Cookie;

public class HttpSessionManager
{
	public static final String cookieName = "JSESSIONID";
	public static final Random random = new SecureRandom();
	
	private static final Logger log = Logger.getLogger(HttpSessionManager.class.getName());
	
	private Map<String, HttpSessionImpl> sessions = new ConcurrentHashMap<String, HttpSessionImpl>();
	private ServletContextImpl context;
	
	public HttpSessionManager(ServletContextImpl context)
	{
		this.context = context;
	}
	/**
	 * Re-sends the cookie with path / on every call; an identifier this manager never stored is
	 * replaced.
	 */
	public String setupCookie(HttpServletRequestImpl req, HttpServletResponseImpl res)
	{
		// Get session identifier if it exists
		String sessionId = getSessionId(req);
		
		// If no session exists assign one
		if (sessionId == null || ! sessions.containsKey(sessionId))
			sessionId = String.valueOf( Math.abs(random.nextLong()) );

		// Set the cookie
		Cookie sessionCookie = new Cookie(HttpSessionManager.cookieName, sessionId);
		sessionCookie.setPath("/");
		res.addCookie(sessionCookie);
		
		return sessionId;
	}
	public String getSessionId(HttpServletRequestImpl request)
	{
		Cookie[] cookies = request.getCookies();
		
		for (Cookie cookie : cookies)
		{
			// The name match ignores case, and the first matching cookie wins.
			if (HttpSessionManager.cookieName.equalsIgnoreCase(cookie.getName()))
				return cookie.getValue();
		}
		
		return null;
	}
	public HttpSessionImpl createSession(String sessionId)
	{
		HttpSessionImpl session = new HttpSessionImpl(this.context, sessionId);
		session.setNew(true);
		// Replaces any session already stored under the same identifier.
		sessions.put(sessionId, session);
		
		if (sessions.size() > 1000)
			log.warning("More than 1000 active sessions. WTM does not delete sessions.");
		
		return session;
	}
	public HttpSessionImpl getSession(String sessionId)
	{
		if (sessionId == null)
			return null;
		
		// Get the session for the identifier
		HttpSessionImpl session = sessions.get(sessionId);
		
		if (session != null)
		{
			// A session counts as new only until it is first fetched here.
			session.setNew(false);
			session.notifyAccess();
		}
		
		return session;
	}
	public ServletContext getServletContext()
	{
		return context;
	}
}
