package net.brinovan.stacks.core.android.install;

import android.content.Context;
import android.util.Log;

import java.io.File;

/**
 * Installs (or replaces) an application from the APK at a URL with the package manager, run
 * through the root shell so that no user confirmation is needed.
 */
public class InstallTool extends RootTool {

	public InstallTool(Context context) {
		super(context);
	}

	public void installAsync(final String url) {
		async("InstallTool", new Runnable() {
			@Override
			public void run() {
				try {
					Log.i("InstallTool", "Installing " + url);
					File apk = download(url, "install.apk");
					int exit = su("pm install -r " + apk.getPath());
					Log.i("InstallTool", "Install of " + url + " exited with " + exit);
				} catch (Exception e) {
					Log.e("InstallTool", "Failed to install " + url, e);
				}
			}
		});
	}
}
