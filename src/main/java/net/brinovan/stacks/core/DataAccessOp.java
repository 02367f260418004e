/*
 * Maintenance entry point that starts a standard configuration from config.properties, registers
 * this host's screen, triggers peer group setup, then deletes every screen whose host does not
 * start with a fixed subnet prefix. shutdown then saves the edited database through sync. updateMe
 * derives the local screen id from the MAC and HTTP socket settings, merges device data into the
 * screen and stores it.
 */
package net.brinovan.stacks.core;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.brinovan.stacks.core.net.IpAddressMonitor;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

/**
 * This class grants direct access to the peer database for maintenance tasks
 * 
 */
public class DataAccessOp {
	private static final Logger log = Logger.getLogger(DataAccessOp.class.getName());

	public static void main(String[] args) throws Exception {
		StandardConfiguration config = new StandardConfiguration(new File("config.properties"));
		DeviceMonitor deviceMon = new StandardDeviceMonitor(config);
		// The device monitor is set before init so updateMe can merge its data.
		config.setDeviceMonitor(deviceMon);
		config.init();
		updateMe(config);
		config.setPeerGroup(config.getDataAccess().getPeerGroup(), true);//will not work immediately
		// Gives the background peer group setup a second before screens are listed.
		Thread.sleep(1000);
		List<Screen> screens = config.getDataAccess().getScreenDao().list();
		for(Screen screen:screens){
			// Screens whose host lies outside this subnet prefix are removed, then shutdown writes the
			// result.
			if(!screen.getMe().host.startsWith("192.168.0.")){
				log.info("Removing "+screen.id);
				config.getDataAccess().getScreenDao().remove(screen.id);
			}
		}
		// shutdown syncs the database, which persists the removals to the JSON data file.
		config.shutdown();
	}
	
	/**
	 * The id is the first MAC joined to the HTTP socket config by a dash, so a MAC M with config C
	 * gives "M-C"; without an http setting the saved mac is used, or the bare first MAC when none
	 * is saved.
	 */
	public static void updateMe(Configuration config){
		String httpSocketConfig = config.getProperty("http", null);
		if(httpSocketConfig != null){
			String mac = IpAddressMonitor.getFirstMac()+"-"+httpSocketConfig;
			config.putProperty("mac", mac);
		}
		String mac = config.getProperty("mac");
		String host = IpAddressMonitor.getFirstNiceAddress(httpSocketConfig);
		if(mac == null){
			log.warning("This instance has no previously saved MAC");
			mac = IpAddressMonitor.getFirstMac();
			config.putProperty("mac", mac);
		}
		Screen screen;
		try {
			screen = config.getDataAccess().getScreenDao().get(mac);
		} catch (ObjectNotFoundException e) {
			if(mac != null)
				log.warning(mac+" not found");
			// An unknown id starts a new screen, which set then adds to the database.
			screen = new Screen();
		}
		screen.id = mac;
		screen.lastActive = config.getTime();
		// setLocalScreen runs before device data is merged, so it copies the settings the screen
		// already had into the config file.
		config.setLocalScreen(screen);
		if(config.getDeviceMonitor() != null){
			Map<String, String> screenData = config.getDeviceMonitor().getData();
			screen.getData().putAll(screenData);//only update the data
		}
		// The screen's own entry is refreshed only when an address was found; otherwise the
		// previous host stays.
		if(host != null){
			screen.getMe().label = screen.label;
			screen.getMe().mac = mac;
			screen.getMe().host = host;
		}
		config.getDataAccess().getScreenDao().set(screen);
	}
}
