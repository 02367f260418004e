/*
 * Exception that gathers several throwables so they can be raised as one; callers add each
 * failure, then count or iterate them. Both printStackTrace overrides print this exception's own
 * trace, then each collected trace under a numbered header.
 */
package uk.co.alrotro.wtm.common;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Multiception extends Exception implements Iterable<Throwable> {
	private static final long serialVersionUID = 1L;

	private List<Throwable> problems = new LinkedList<Throwable>();

	public Multiception() {
		super("Multiple exceptions");
	}

	public void add(Throwable throwable) {
		problems.add(throwable);
	}

	public Iterator<Throwable> iterator() {
		return problems.iterator();
	}

	public int size() {
		return problems.size();
	}

	@Override
	public void printStackTrace(PrintStream s) {
		super.printStackTrace(s);
		int count = 1;
		for (Throwable t : problems) {
			s.println("[Exception number " + (count++) + "]");
			t.printStackTrace(s);
		}

	}

	@Override
	public void printStackTrace(PrintWriter s) {
		super.printStackTrace(s);
		// The PrintWriter form numbers entries from 0 and uses a shorter header than the
		// PrintStream form.
		int count = 0;
		for (Throwable t : problems) {
			s.println("[Exception " + (count++) + "]");
			t.printStackTrace(s);
		}

	}
}
