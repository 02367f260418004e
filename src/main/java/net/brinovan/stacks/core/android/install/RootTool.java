package net.brinovan.stacks.core.android.install;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Shared by the install, update and reboot tools: runs their work on a background thread,
 * downloads files into the cache directory and runs commands through the root shell (su).
 */
abstract class RootTool {

	protected final Context context;

	RootTool(Context context) {
		this.context = context;
	}

	protected void async(String name, Runnable work) {
		new Thread(work, name).start();
	}

	protected File download(String url, String fileName) throws IOException {
		File file = new File(context.getCacheDir(), fileName);
		InputStream in = new URL(url).openStream();
		try {
			copy(in, new FileOutputStream(file));
		} finally {
			in.close();
		}
		file.setReadable(true, false);
		return file;
	}

	protected static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[4096];
			int r;
			while ((r = in.read(buffer)) > 0) {
				out.write(buffer, 0, r);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Returns the exit code of su -c command.
	 */
	protected static int su(String command) throws IOException, InterruptedException {
		Process proc = Runtime.getRuntime().exec(new String[]{ "su", "-c", command });
		return proc.waitFor();
	}
}
