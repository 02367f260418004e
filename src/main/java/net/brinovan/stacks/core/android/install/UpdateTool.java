package net.brinovan.stacks.core.android.install;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Applies a custom update: a zip holding update.sh (and any files it uses) is downloaded,
 * unpacked into the cache directory, and update.sh is run there through the root shell.
 */
public class UpdateTool extends RootTool {

	public UpdateTool(Context context) {
		super(context);
	}

	public void updateAsync(final String url) {
		async("UpdateTool", new Runnable() {
			@Override
			public void run() {
				try {
					Log.i("UpdateTool", "Updating from " + url);
					File dir = new File(context.getCacheDir(), "update");
					// an update runs only the update.sh of its own zip
					new File(dir, "update.sh").delete();
					unzip(download(url, "update.zip"), dir);
					if (!new File(dir, "update.sh").exists()) {
						Log.e("UpdateTool", "No update.sh in " + url);
						return;
					}
					int exit = su("cd " + dir.getPath() + " && sh update.sh");
					Log.i("UpdateTool", "Update from " + url + " exited with " + exit);
				} catch (Exception e) {
					Log.e("UpdateTool", "Failed to update from " + url, e);
				}
			}
		});
	}

	/**
	 * Entries that would land outside dir are skipped.
	 */
	private static void unzip(File zip, File dir) throws Exception {
		dir.mkdirs();
		String root = dir.getCanonicalPath() + File.separator;
		ZipFile zipFile = new ZipFile(zip);
		try {
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				File file = new File(dir, entry.getName());
				if (!file.getCanonicalPath().startsWith(root)) {
					continue;
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					copy(zipFile.getInputStream(entry), new FileOutputStream(file));
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
