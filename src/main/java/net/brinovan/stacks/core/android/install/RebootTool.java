package net.brinovan.stacks.core.android.install;

import android.content.Context;
import android.util.Log;

/**
 * Reboots or powers off the device through the root shell.
 */
public class RebootTool extends RootTool {

	public RebootTool(Context context) {
		super(context);
	}

	public void rebootAsync() {
		run("reboot");
	}

	public void haltAsync() {
		run("reboot -p");
	}

	private void run(final String command) {
		async("RebootTool", new Runnable() {
			@Override
			public void run() {
				try {
					Log.w("RebootTool", "Running " + command);
					su(command);
				} catch (Exception e) {
					Log.e("RebootTool", "Failed to run " + command, e);
				}
			}
		});
	}
}
