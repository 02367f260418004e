package uk.co.alrotro.wtm.http;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Counts the requests of its session, for the servlet route test; DELETE forgets the count and
 * answers with no body; posted to, it flushes what it has written before it reads the body.
 */
public class SessionCountServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
        HttpSession session = req.getSession();
        Integer count = (Integer) session.getAttribute("count");
        count = count == null ? 1 : count + 1;
        session.setAttribute("count", count);
        res.setContentType("text/plain");
        res.getWriter().print(count + (session.isNew() ? " new" : ""));
    }

    @Override
    protected void doDelete(HttpServletRequest req, HttpServletResponse res) throws IOException {
        req.getSession().removeAttribute("count");
        res.getOutputStream().close();
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        res.getWriter().print("flushed");
        res.flushBuffer();
        res.getWriter().print(" then read " + req.getInputStream().read());
    }
}
