/*
 * Servlet that answers GET with a plain-text list of the files in one or more directories, one per
 * line; directories themselves are never printed. Options choose whether subdirectories are
 * descended into and whether absolute paths or bare names are written. Both options are off in the
 * shorter constructors.
 */
package net.brinovan.stacks.core.servlet;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.brinovan.stacks.core.Server;

/** Serves a list of the files in the given directories as plain text. */
public class FileListServlet extends HttpServlet {

	private static final long serialVersionUID = 1L;
	private boolean recursive = false;
	private boolean absolute = false;
	private File[] dirs;
	
	public FileListServlet(File[] dirs, boolean recursive, boolean absolute) {
		this.dirs = dirs;
		this.recursive = recursive;
		this.absolute = absolute;
	}
	
	@Deprecated
	public FileListServlet() {
		// Reads the running server's media directory, so the server's main instance and its
		// configuration must exist before this constructor runs.
		this(Server.getMain().getConfig().getMediaDir());
	}
		
	public FileListServlet(File dir) {
		this (new File[] { dir });
	}
	
	public FileListServlet(File dirs[]) {
		this(dirs, false, false);
	}
	
	@Override
	public void doGet(HttpServletRequest httpReq, HttpServletResponse httpRes) throws IOException, ServletException 
	{
		httpRes.setContentType("text/plain; charset=UTF-8");
		
		for (File dir : dirs) {
			// Directories are listed in array order into the same writer, with nothing written
			// between them.
			listFiles(dir, httpRes.getWriter());
		}
	}
	
	public void listFiles(File dir, PrintWriter writer) {
		
		if (dir != null) {
			File[] files = dir.listFiles();
			// File.listFiles returns null when dir is not a directory or cannot be read, so such
			// entries are skipped without output.
			if (files == null) {
				return;
			}
			for (File f : files) {
				// A subdirectory is entered only when recursive is set. Entries come in whatever
				// order File.listFiles returns, which is not guaranteed to be sorted.
				if (f.isDirectory()) {
					if (recursive) 
						listFiles(f, writer);
				} else {
					if (absolute) {
						writer.println(f.getAbsolutePath());
					} else {
						writer.println(f.getName());
					}
				}
			}
		}
	}

}
