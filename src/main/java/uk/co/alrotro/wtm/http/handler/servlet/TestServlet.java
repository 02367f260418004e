/*
 * Answers GET with the text HelloWorld as text/plain, setting Content-Length before writing so
 * that the single write sends the head with a known length.
 */
package uk.co.alrotro.wtm.http.handler.servlet;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class TestServlet extends HttpServlet
{
	private static final long serialVersionUID = 1L;

	@Override public void doGet(HttpServletRequest req, HttpServletResponse res)
	{
		try
		{
			String response = "HelloWorld";
			// Uses the platform default charset; these ASCII letters give 10 bytes.
			byte[] bytes = response.getBytes();

			res.setContentType("text/plain");
			res.setContentLength(bytes.length);
			res.getOutputStream().write(bytes);
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}
}
