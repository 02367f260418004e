package net.brinovan.stacks.core;

import java.io.File;
import java.util.logging.Logger;

import uk.co.alrotro.wtm.conf.Settings;

public class P2PTest {

	private static final Logger log = Logger.getLogger(P2PTest.class.getName());

	public static void main(String[] args) throws Exception {
		Settings.VELOCITY_MAX_CONNECTIONS_PER_IP = Integer.MAX_VALUE;
		Settings.VELOCITY_MAX_ACTIONS_PER_IP = Integer.MAX_VALUE;
		int numPeers = 16;
		if (args.length > 0) {
			numPeers = Integer.parseInt(args[0]);
		}
		for (int i = 0; i < numPeers; i++) {
			StandardConfiguration config = new StandardConfiguration(new File("config.properties"));
			// Set after the constructor, which assigns its own values to these global Settings.
			Settings.NUM_LISTENERS = 1;
			Settings.MAX_HANDLERS = 32;
			Settings.MAX_FILE_CACHE_SIZE = 1024*1024*4L;
			int port = 9080 + i;
			config.putProperty("http", "127.0.0.1:" + port);
			config.putProperty("broadcastAddress", "127.255.255.255");
			config.putProperty("mediaDir", "p2p-test/" + port + "/media");
			config.putProperty("dataFile", "p2p-test/" + port + "/data.json");
			// A random offset of 0 to 600,000 ms, up to ten minutes, which getTime adds to the
			// clock.
			config.putProperty("timeOffset", String.valueOf((int)(Math.random() * 600 * 1000)));
			config.setDeviceMonitor(new StandardDeviceMonitor(config));
			Main main = new Main(config);
			log.info("Creating peer " + port);
			main.startService();
			Thread.sleep(2000L);
		}
	}
}
