/*
 * Configuration backed by a properties file: the constructor loads it and leaves the properties
 * empty if it can't be read. Reads and writes stay in memory until sync stores them back, before
 * the base class sync runs. Default directories and files are relative to the working directory.
 * The constructor also sets the global traffic-manager Settings, so each new instance overwrites
 * the values set before it.
 */
package net.brinovan.stacks.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Properties;

import net.brinovan.stacks.core.servlet.FileListServlet;
import net.brinovan.stacks.core.shared.dto.SettingDictionary;

import uk.co.alrotro.wtm.common.Route;
import uk.co.alrotro.wtm.conf.Settings;

public class StandardConfiguration extends Configuration {

	protected Properties props = new Properties();
	protected File file;

	public StandardConfiguration(File configProps) {
		this.file = configProps;
		// A missing or unreadable file is ignored, and every getter then falls back to its
		// default.
		try { props.load(new FileInputStream(configProps)); } catch (IOException err) { }
		Settings.NUM_LISTENERS = 2;
		Settings.MAX_HANDLERS = 128;
		Settings.MAX_FILE_CACHE_SIZE = 1024 * 1024 * 128;   // 128 MB
	}
	
	@Override
	protected void populateScreenSettings(SettingDictionary screenSettings) {
		super.populateScreenSettings(screenSettings);
		// Removes "external" from the values allowed for the data-location setting.
		screenSettings.removeDefinedValue(SCREEN_SETTING_DATA_LOCATION, "external");
	}
	
	@Override
	public File getCacheDir() {
		// A fixed folder under the system temp directory, created if needed on each call.
		File temp = new File(System.getProperty("java.io.tmpdir"), "targetr-cache");
		temp.mkdirs();
		return temp;
	}
	
	@Override
	public File getStaticDir() {
		return new File(getProperty("staticDir", "static"));
	}
	
	@Override
	public File getJsonDataFile() {
		return new File(getProperty("dataFile", "data.json"));
	}

	@Override
	public File getMediaDir() {
		return new File(getProperty("mediaDir", "media"));
	}

	@Override
	public void addWtmRoutes(LinkedList<Route> routeList) throws IOException {
		File[] dirs = new File[] { new File("."), getCacheDir() };
		routeList.add(createServletRoute("^/files", new FileListServlet(dirs, true, true)));
		// The log file route is served with a cache time of 0.
		routeList.add(createFileRoute("^/log", new File("targetr.log"), 0L));
	}
	
	@Override
	public long getTime() {
		// timeOffset is a signed millisecond count parsed as an int: "60000" moves the clock one
		// minute ahead, and a non-numeric value throws NumberFormatException.
		String timeOffset = getProperty("timeOffset");
		return timeOffset != null 
			   ? System.currentTimeMillis() + Integer.parseInt(timeOffset) 
			   : System.currentTimeMillis();
	}

	@Override
	public String getProperty(String name, String def) {
		return props.getProperty(name, def);
	}

	@Override
	public void putProperty(String name, String value) {
		props.setProperty(name, value);
	}

	@Override
	public void sync() {
		// A write error is printed and the base class sync still runs.
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			props.store(out, "TargetR Display Stacks");
		} catch (IOException err) {
			err.printStackTrace();
		} finally {
			try { out.close(); } catch (Exception err) { }
		}
		super.sync();
	}

}
