package net.brinovan.stacks.core.servlet;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers the CORS preflight OPTIONS request, so pages from other origins may call the API.
 * The allowed origin is the one that asks, without credentials, as the API responses allow it;
 * without an Origin header any origin is allowed.
 */
public class CorsOptionsServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;

	@Override
	public void doOptions(HttpServletRequest req, HttpServletResponse res)
			throws ServletException, IOException {
		String origin = req.getHeader("Origin");
		if (origin != null) {
			res.setHeader("Access-Control-Allow-Origin", origin);
		} else {
			res.setHeader("Access-Control-Allow-Origin", "*");
		}
		res.setHeader("Access-Control-Allow-Methods", "GET, POST, DELETE, OPTIONS");
		String headers = req.getHeader("Access-Control-Request-Headers");
		if (headers != null) {
			res.setHeader("Access-Control-Allow-Headers", headers);
		}
		res.setHeader("Access-Control-Max-Age", "86400");
		res.setHeader("Allow", "GET, POST, DELETE, OPTIONS");
		res.setContentLength(0);
		res.setStatus(HttpServletResponse.SC_OK);
	}
}
