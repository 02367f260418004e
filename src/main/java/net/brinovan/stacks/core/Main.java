/*
 * Starts a display node and keeps it running. startService initialises the configuration, starts
 * the HTTP traffic manager with its route table and records the local screen. It then may start a
 * DLNA server, listens for changes to the local screen and schedules periodic database sync, IP
 * address checks and screen refreshes on the configuration's executor. updateMe is the shared step
 * that rebuilds the local screen record from the saved "mac" property, the device data and the
 * listening port, then stores it. The scheduled tasks, the update listener and the shutdown
 * runnable all share the config, wtm, dlna, ipMon and screenMonitor fields, and shutdown clears
 * them.
 */
package net.brinovan.stacks.core;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.dao.UpdateEvent;
import net.brinovan.stacks.core.dao.UpdateMonitor;
import net.brinovan.stacks.core.dlna.DlnaService;
import net.brinovan.stacks.core.engine.CoreEngine;
import net.brinovan.stacks.core.net.IpAddressMonitor;
import net.brinovan.stacks.core.servlet.FileListServlet;
import net.brinovan.stacks.core.servlet.GwtStacksImpl;
import net.brinovan.stacks.core.servlet.P2PServlet;
import net.brinovan.stacks.core.servlet.StacksApiServlet;
import net.brinovan.stacks.core.servlet.UploadServlet;
import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

import uk.co.alrotro.wtm.Reloader;
import uk.co.alrotro.wtm.TcpProtocolLoader;
import uk.co.alrotro.wtm.TcpTrafficManager;
import uk.co.alrotro.wtm.common.Route;
import uk.co.alrotro.wtm.common.Routes;
import uk.co.alrotro.wtm.conf.Settings;

public class Main {

	/**
	 * Fallback for the "http" property when the traffic manager starts; updateMe reads "http" with
	 * no default, so an unset property does not add a port suffix to the saved MAC.
	 */
	public static final String// .
			DEFAULT_SOCKET_CONFIG = "9080";

	/**
	 * All three periods are in milliseconds: 10 seconds, 60 seconds and 5 minutes.
	 */
	private static final long IP_ADDRESS_UPDATE_PERIOD = 1000L * 10;
	private static final long SCREEN_UPDATE_PERIOD = 1000L * 60;
	private static final long SYNC_DATABASE_PERIOD = 1000L * 60 * 5;

	private static final Logger log = Logger.getLogger(Main.class.getName());

	private DlnaService dlna;
	private IpAddressMonitor ipMon;
	private ScreenMonitor screenMonitor;
	
	private TcpTrafficManager wtm;
	/**
	 * Releases config, then the traffic manager, then DLNA; a failing config shutdown is logged,
	 * so the listener and DLNA are still stopped. stopService runs it on its own thread.
	 */
	public Runnable shutdown = new Runnable() {
		public void run() {
			ipMon = null;
			screenMonitor = null;
			if (config != null) {
				try {
					config.shutdown();
				} catch (Exception err) {
					log.log(Level.WARNING, "Failed to shutdown configuration cleanly", err);
				}
				config = null;
			}
			if (wtm != null) {
				wtm.stopListening();
				wtm = null;
			}
			if (dlna != null) {
				dlna.shutdown();
				dlna = null;
			}
		}
	};

	/**
	 * Scheduled with a fixed delay, so a slow sync pushes the next one back instead of overlapping
	 * it.
	 */
	private Runnable persistDatabase = new Runnable() {
		public void run() {
			Thread.currentThread().setName("db-sync");
			config.sync();
		};
	};
	
	/**
	 * Periodic refresh of the local screen record; it runs the same updateMe that startService
	 * calls once directly.
	 */
	private Runnable updateScreenData = new Runnable() {
		public void run() {
			Thread.currentThread().setName("screen-updater");
			updateMe();
		};
	};
	private Configuration config;

	public Main(Configuration config) {
		this.config = config;
	}

	public Configuration getConfig() {
		return config;
	}

	public void startService() throws Exception {
		config.init();
		startWtm();
		// Runs after startWtm so the record can take the port from the live socket; the MAC logged
		// next is the one updateMe set on the screen's Peer.
		updateMe();
		log.info("MAC: " + config.getLocalScreen().getMe().mac);
		if (isDlnaEnabled()) {
			startDlnaMediaServer();
		}
		// Sees every stored update but acts only on the local screen, and only once a
		// ScreenMonitor has been set.
		final UpdateMonitor screenUpdateMonitor = new UpdateMonitor() {
			@Override
			public void update(UpdateEvent evt) {
				if (screenMonitor != null && config.getLocalScreen().id.equals(evt.getStorable().id)) {
					Thread.currentThread().setName("local-screen-update");
					log.info("Local screen updated");
					Screen localScreen = (Screen) evt.getStorable();
					// The monitor reads the screen's settings, which Configuration's own update
					// monitor puts on another thread: put them first.
					config.putProperties(localScreen.getSettings());
					screenMonitor.screenUpdated(localScreen);
				}
			}
		};
		config.getDataAccess().addUpdateMonitor(screenUpdateMonitor);
		config.setPeerGroup(config.getDataAccess().getPeerGroup(), true);

		ipMon = new IpAddressMonitor(this);
		
		// The first sync comes after 5 minutes and the IP monitor after 10 seconds, while screen
		// data starts at delay 0, so updateMe runs again right after startup.
		config.getConcurrentExecutor().scheduleWithFixedDelay(persistDatabase, SYNC_DATABASE_PERIOD, SYNC_DATABASE_PERIOD, TimeUnit.MILLISECONDS);
		config.getConcurrentExecutor().scheduleAtFixedRate(ipMon, IP_ADDRESS_UPDATE_PERIOD, IP_ADDRESS_UPDATE_PERIOD, TimeUnit.MILLISECONDS);
		config.getConcurrentExecutor().scheduleAtFixedRate(updateScreenData, 0, SCREEN_UPDATE_PERIOD, TimeUnit.MILLISECONDS);

		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				// shuttingDown is set before stopService, so code that reads the flag can tell
				// this shutdown comes from the JVM exiting.
				config.shuttingDown = true;
				stopService();
			}
		});
		log.info("Main service started");
	}

	@SuppressWarnings("unchecked")
	private void startWtm() throws KeyManagementException, IOException, GeneralSecurityException,
			ClassNotFoundException {
		log.info("Starting WTM");
		Settings.setStaticDir(config.getStaticDir());
		String httpSocketConfig = config.getProperty("http", DEFAULT_SOCKET_CONFIG);
		Reloader reloader = new Reloader();
		wtm = new TcpTrafficManager("http",  // .
				httpSocketConfig, // .
				Settings.FRONTEND_BACK_LOG, // .
				reloader);
		// Must run before getProtocolLoader("http"), which reads the loader that the reload set
		// up.
		reloader.reload();
		// Routes from config.addWtmRoutes go ahead of the built-in ones, and the index page
		// pattern "^/", which matches every path, goes last.
		LinkedList<Route> routeList = new LinkedList<Route>();
		config.addWtmRoutes(routeList);
// GWT Stacks
		routeList.add(config.createServletRoute("^/p2p", new P2PServlet(config)));
		routeList.add(config.createServletRoute("^/upload$", new UploadServlet(config)));
		routeList.add(config.createServletRoute("^/api/", new StacksApiServlet(config)));
		GwtStacksImpl gwtServlet = new GwtStacksImpl(config);
		config.setGwtServlet(gwtServlet);
		routeList.add(config.createServletRoute("^/gwtstacks/rpc$", gwtServlet));
// Host path diagnostics
		routeList.add(config.createServletRoute("^/media/$", new FileListServlet(config.getMediaDir())));
		// The last argument is in seconds: 60*60*24*365*10 gives 315,360,000 for ten years, and
		// 60*5 gives 300 for five minutes.
		routeList.add(config.createFileRoute("^/media/", config.getMediaDir(), 60*60*24*365*10L));  // 10 years
		routeList.add(config.createServletRoute("^/cache/$", new FileListServlet(config.getCacheDir())));
		routeList.add(config.createFileRoute("^/cache/", config.getCacheDir(), 60*5L)); // 5 minutes
// Static resources
		File stacksInterfaceDir = new File(config.getStaticDir(), "targetr/gwtstacks/");
		routeList.add(config.createFileRoute("^/gwtstacks/", stacksInterfaceDir, 60*60*24*365*10L));
		routeList.add(config.createFileRoute("^/assets/", config.getAssetsDir(), 60*10L));
		routeList.add(config.createFileRoute("^/favicon.ico", new File(config.getAssetsDir(), "ico/favicon.ico"), 60*10L));
		File indexPage = new File(config.getStaticDir(), "targetr/stacks/stacks.html");
		routeList.add(config.createFileRoute("^/", indexPage, 60*10L));
		TcpProtocolLoader pcolLoader = (TcpProtocolLoader) reloader.getProtocolLoader("http");
		Routes routes = pcolLoader.getRoutes();
		routes.setRoutes(routeList);
		// Accepting starts only after the route table has been set, so the first request already
		// sees every route.
		wtm.startAccepting(Settings.NUM_LISTENERS);
		log.info("WTM started");
	}

	private boolean isDlnaEnabled() {
		// The raw setting goes through getSafeSetting, and only the exact value "enable" turns
		// DLNA on.
		String dlnaString = config.getLocalScreen().getSettings().get(Configuration.SCREEN_SETTING_DLNA_MEDIA_SERVER);
		return "enable".equals(config.getScreenSettingDictionary().getSafeSetting(Configuration.SCREEN_SETTING_DLNA_MEDIA_SERVER, dlnaString));
	}

	public void startDlnaMediaServer() throws Exception {
		log.info("Starting DLNA media server");
		dlna = config.createDlnaService();
		dlna.start();
		log.info("DLNA media server started");
	}

	public void stopService() {
		try {
			log.warning("Shutting down main service");
			// Runs the shutdown runnable on a new thread and waits for it; if the wait is
			// interrupted, that is logged and the shutdown thread keeps going.
			Thread backgroundShutdown = new Thread(shutdown);
			backgroundShutdown.start();
			backgroundShutdown.join();
		} catch (InterruptedException err) {
			log.log(Level.SEVERE, "Orderly shutdown interrupted", err);
		}
	}

	public void updateMe() {
		String httpSocketConfig = config.getProperty("http", null);
		if (httpSocketConfig != null) {
			String mac = IpAddressMonitor.getFirstMac() + "-" + httpSocketConfig;
			config.putProperty("mac", mac);
		}
		String mac = config.getProperty("mac");
		String host = IpAddressMonitor.getFirstNiceAddress(httpSocketConfig);
		// Without "http", the saved id is reused; on a first run the bare first MAC is used and
		// saved.
		if (mac == null) {
			log.warning("This instance has no previously saved MAC");
			mac = IpAddressMonitor.getFirstMac();
			config.putProperty("mac", mac);
		}
		Screen screen;
		try {
			// An unknown id yields a new Screen, which then takes this id and is stored below.
			screen = config.getDataAccess().getScreenDao().get(mac);
		} catch (ObjectNotFoundException err) {
			if (mac != null)
				log.warning(mac + " not found");
			screen = new Screen();
		}
		screen.id = mac;
		// config.getTime may include a configured clock offset.
		screen.lastActive = config.getTime();
		config.setLocalScreen(screen);
		if (config.getDeviceMonitor() != null) {
			Map<String, String> screenData = config.getDeviceMonitor().getData();
			screen.getData().putAll(screenData);
		}
		if (wtm != null) {
			config.getLocalScreen().getMe().port = wtm.getServerSocket().getLocalPort();
		}
		// The Peer's label, mac and host are set only when a usable address was found; the port
		// above is set whenever the traffic manager exists.
		if (host != null) {
			screen.getMe().label = screen.label;
			screen.getMe().mac = mac;
			screen.getMe().host = host;
		}
		config.getDataAccess().getScreenDao().updateWithoutVersionIncrement(screen);
	}

	/**
	 * Clears the local screen command on the executor, so the caller does not wait for it.
	 */
	public void clearCommand() {
		config.getConcurrentExecutor().execute(new Runnable() {
			public void run() {
				Thread.currentThread().setName("clear-screen-command");
				config.clearLocalScreenCommand();
			};
		});
	}

	public void triggerSyncFrom(String host, int port) {
		// The remote Peer carries only the host and port.
		Peer remote = new Peer();
		remote.host = host;
		remote.port = port;
		config.getSynchroniser().asyncCatchUp(remote, 0);
	}

	public void setScreenMonitor(ScreenMonitor screenMonitor) {
		this.screenMonitor = screenMonitor;
		// A new monitor gets the current local screen once on the executor; passing null only
		// detaches it.
		if (screenMonitor != null) {
			config.getConcurrentExecutor().execute(new Runnable() {
				public void run() {
					Thread.currentThread().setName("update-screen");
					screenMonitor.screenUpdated(config.getLocalScreen());
				};
			});
		}
	}

	public CoreEngine getEngine() {
		return config.getEngine();
	}
}
