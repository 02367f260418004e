/*
 * Command-line entry point: it loads config.properties, applies "-key value" argument pairs as
 * properties, starts Main, and attaches a monitor that clears any received command and exits the
 * process when the command starts with "exit".
 */
package net.brinovan.stacks.core;

import java.io.File;

import net.brinovan.stacks.core.shared.dto.Screen;

public class Server {

	public static final String VERSION = "1.1";
	
	@Deprecated
    private static Main instance;
	
    public static void main(String[] args) throws Exception {
		final StandardConfiguration config = new StandardConfiguration(new File("config.properties"));
		config.setDeviceMonitor(new StandardDeviceMonitor(config));
		for (int i = 0; i < args.length; i++) {
			// option pairs: -key value
			if (args[i].startsWith("-") && args.length > i + 1) {
				config.putProperty(args[i].substring(1), args[i + 1]);
			}
		}
		Thread.currentThread().setName("server");
		Main main = new Main(config);
		main.startService();
		main.setScreenMonitor(new ScreenMonitor() {
			@Override
			public void screenUpdated(Screen screen) {
				if (screen.command != null) {
					config.clearLocalScreenCommand();
					if (screen.command.startsWith("exit")) {
						System.exit(0);
					}
				}
			}
		});
    }

    @Deprecated
    public synchronized static Main getMain() {
    	if (instance == null) {
    		instance = new Main(new StandardConfiguration(new File("config.properties")));
    		try {
				instance.startService();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
    	}
		return instance;
	}

}
