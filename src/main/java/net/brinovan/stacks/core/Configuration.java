/*
 * Bootstraps and holds the shared services of a host: directories, language strings, key manager,
 * serialisers, the database, the data source manager and the setting dictionaries. init() must run
 * first and loadDatabase fills dataAccess, which most later methods read. Peer group changes are
 * applied on the concurrent executor, which builds the multicast listener, sender, peer monitor,
 * media finder and synchroniser on first use. Subclasses supply the config file, clock and
 * directories through the abstract methods. shutdown stops the executors, writes a final snapshot
 * through sync and releases the network and device components.
 */
package net.brinovan.stacks.core;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.Servlet;

import net.brinovan.stacks.core.dao.DataAccess;
import net.brinovan.stacks.core.dao.Synchroniser;
import net.brinovan.stacks.core.dao.UpdateEvent;
import net.brinovan.stacks.core.dao.UpdateMonitor;
import net.brinovan.stacks.core.dlna.DlnaService;
import net.brinovan.stacks.core.engine.ConditionEvaluator;
import net.brinovan.stacks.core.engine.CoreEngine;
import net.brinovan.stacks.core.engine.centient.CentientEvaluator;
import net.brinovan.stacks.core.engine.jexl.JexlEvaluator;
import net.brinovan.stacks.core.io.JsonSerialiser;
import net.brinovan.stacks.core.io.ObjectToJsonFileSerialiser;
import net.brinovan.stacks.core.io.Serialiser;
import net.brinovan.stacks.core.net.DataSourceManager;
import net.brinovan.stacks.core.net.IpAddressMonitor;
import net.brinovan.stacks.core.net.udp.P2PMediaFinder;
import net.brinovan.stacks.core.net.udp.PeerMonitor;
import net.brinovan.stacks.core.net.udp.UdpListener;
import net.brinovan.stacks.core.net.udp.UdpSender;
import net.brinovan.stacks.core.security.EncryptedGzippedJsonSerialiser;
import net.brinovan.stacks.core.security.KeyManager;
import net.brinovan.stacks.core.servlet.GwtStacksImpl;
import net.brinovan.stacks.core.shared.dto.Peer;
import net.brinovan.stacks.core.shared.dto.PeerGroup;
import net.brinovan.stacks.core.shared.dto.Screen;
import net.brinovan.stacks.core.shared.dto.SettingDictionary;
import net.brinovan.stacks.core.shared.dto.ex.ObjectNotFoundException;

import org.teleal.cling.binding.LocalServiceBindingException;
import org.teleal.cling.model.ValidationException;
import org.teleal.cling.registry.RegistrationException;

import uk.co.alrotro.wtm.common.Route;
import uk.co.alrotro.wtm.http.handler.servlet.HttpServletRequestHandler;
import uk.co.alrotro.wtm.http.router.HttpRouteToLocalFile;
import uk.co.alrotro.wtm.http.router.HttpRouteToRequestHandler;

public abstract class Configuration implements UpdateMonitor {
	private static final Logger log = Logger.getLogger(Configuration.class.getName());
	public static final String INCOMPLETE_SUFFIX=".incomplete";
	public static final String DOWNLOADING_SUFFIX=".downloading";
	public static final byte UDP_COMMS_VERSION=1;//for comms incompatibility
	
	public static final String SCREEN_SETTING_AUTO_START = "autoStart";
	public static final String SCREEN_SETTING_AUTO_RESTART = "autoRestart";
	public static final String SCREEN_SETTING_TOUCH_EVENTS = "touchEvents";
	public static final String SCREEN_SETTING_SYSTEM_UI = "systemUi";
	public static final String SCREEN_SETTING_DATA_LOCATION = "dataLocation";
	public static final String SCREEN_SETTING_ORIENTATION = "orientation";
	public static final String SCREEN_SETTING_TRANSITION = "transition";
	public static final String SCREEN_SETTING_BACKGROUND = "background";
	public static final String SCREEN_SETTING_SCREEN_LABEL = "screenLabel";
	public static final String SCREEN_SETTING_RESUME_DELAY = "resumeDelay";
	public static final String SCREEN_SETTING_DLNA_MEDIA_SERVER = "dlnaMediaServer";
	public static final String SCREEN_SETTING_PLAYER = "player";
	public static final String SCREEN_SETTING_FACE_DETECTION = "faceDetection";
	public static final String SCREEN_SETTING_FACE_DETECTION_MIRROR = "faceDetectionMirror";
	public static final String SCREEN_SETTING_CAMERA_ID = "cameraId";
	public static final String SCREEN_SETTING_CAMERA_MIRROR = "cameraMirror";
	public static final String SCREEN_SETTING_CAMERA_PREVIEW_ROTATION = "cameraPreviewRotation";
	public static final String SCREEN_SETTING_CAMERA_PREVIEW_POSITION = "cameraPreviewPosition";
	public static final String SCREEN_SETTING_CAMERA_PREVIEW_SIZE = "cameraPreviewSize";
	
	/**
	 * Fingerprint of the peer group last handed to the background setup; setPeerGroup compares new
	 * fingerprints against it to decide whether to reapply.
	 */
	protected String currentPeerGroupConfigHash;
	protected DataAccess dataAccess;
	protected KeyManager keyManager;
	protected ServiceStateNotifier notifier;
	protected DeviceMonitor deviceMon;
	protected GwtStacksImpl gwtServlet;
	protected P2PMediaFinder mediaFinder;
	protected PeerMonitor peerMonitor;
	protected Synchroniser synchroniser;
	protected UdpListener multicastListener;
	protected UdpSender multicastSender;
	protected DataSourceManager dataSourceManager;
	protected SettingDictionary screenSettings;
	protected SettingDictionary interfaceSettings;
	protected Properties lang;
	protected Screen localScreen;
	/**
	 * Pool of four threads returned by getConcurrentExecutor; peer group setup runs here.
	 */
	protected ScheduledExecutorService concurrentExecutor = Executors.newScheduledThreadPool(4);
	/**
	 * Single thread returned by getSlowExecutor, so tasks given to it run one at a time in
	 * submission order.
	 */
	protected ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
	protected Serialiser plainSerialiser = new JsonSerialiser();
	protected Serialiser encryptedSerialiser;
	protected ObjectToJsonFileSerialiser toFileSerialiser = new ObjectToJsonFileSerialiser(this);
	protected boolean shuttingDown;
	
	/**
	 * Responsible for preparing the host to start
	 * @throws IOException -start up cannot continue
	 */
	public void init() throws IOException {
		// setup defaults and create referenced directories
		File mediaDir = getMediaDir();
		// mkdirs leaves an existing directory as it is, so repeated starts are harmless.
		mediaDir.mkdirs();
		log.info("Media dir: "+mediaDir);
		File staticDir = getStaticDir();
		staticDir.mkdirs();
		log.info("Static dir: "+staticDir);
		moveStaticResources(staticDir);

		// Language strings load before the key manager and serialisers are built, so those
		// constructors can already read getLanguageStrings.
		loadLanguageStrings();
		
		keyManager = new KeyManager(this);

		try{
			encryptedSerialiser = new EncryptedGzippedJsonSerialiser(this);
		}catch (GeneralSecurityException e){
			log.log(Level.WARNING, "Failed to create encrypted gzipped json serialiser", e);
			// If the encrypted serialiser cannot be built, both getters return the plain JSON
			// serialiser, so callers never get null from them after init.
			encryptedSerialiser = plainSerialiser;
		}
		
		loadDatabase();
		
		// Built after loadDatabase, so dataAccess is already set when the manager is constructed.
		dataSourceManager = new DataSourceManager(this);
		
		screenSettings = new SettingDictionary();
		populateScreenSettings(screenSettings);
		
		interfaceSettings = new SettingDictionary();
		populateInterfaceSettings(interfaceSettings);
	}
	
	protected void loadLanguageStrings() throws UnsupportedEncodingException, IOException {
		lang = new Properties();
		Locale locale = Locale.getDefault();
		InputStream in = null;
		try{
			String path = "/net/brinovan/stacks/core/";
			// Lookup goes from most to least specific: language plus variant, then language alone,
			// then the base lang.properties.
			URL langUrl = getClass().getResource(path+"lang_"+locale.getLanguage()+"_"+locale.getVariant()+".properties");
			if(langUrl == null){
				langUrl = getClass().getResource(path+"lang_"+locale.getLanguage()+".properties");
			}
			if(langUrl == null){
				langUrl = getClass().getResource(path+"lang.properties");
			}
			in = langUrl.openStream();
			// Reads the properties as UTF-8 rather than the ISO-8859-1 default of
			// Properties.load(InputStream).
			lang.load(new InputStreamReader(in, "utf8"));
		}finally{
			try{
				in.close();
			}catch(Exception e){
				//ignore
			}
		}
		log.info("Language: "+getLanguageStrings().getProperty("lang"));
	}
	
	protected void loadDatabase(){
		// lastModified is in epoch milliseconds; a file last modified at or before this cutoff is
		// skipped and dataAccess stays as it was.
		if(getJsonDataFile().lastModified() > 1383821971084l){//files saved before this time are unsuitable for loading
			dataAccess = (DataAccess) toFileSerialiser.load(getJsonDataFile(), DataAccess.class);
		}else{
			log.warning(getJsonDataFile()+" was saved before major changes and will not be loaded");
		}
		
		// A loaded database counts only if every listed DAO and collection is present; one missing
		// part discards the whole file.
		boolean validDatabase = dataAccess != null && dataAccess.getPeerGroup() != null && dataAccess.getMediaDao() != null
				&& dataAccess.getCompositeDao() != null && dataAccess.getSequenceDao() != null
				&& dataAccess.getScreenDao() != null && dataAccess.getRemovalLog() != null
				&& dataAccess.getDataSourceDao() != null && dataAccess.getPeerSet() != null
				&& dataAccess.getRssDao() != null;
		
		if(!validDatabase){
			log.warning("Failed to load an existing database. It will be rebuilt from a peer.");
			// The fresh empty database is filled later from peers, as the warning says.
			dataAccess = new DataAccess();
		}
		
		// Runs on both paths, so the loaded and the rebuilt database are each bound to this
		// configuration.
		dataAccess.setConfiguration(this);
	}
	
	protected void populateScreenSettings(SettingDictionary screenSettings){
		// Arguments after the key are the default value and then the allowed values.
		screenSettings.add(SCREEN_SETTING_AUTO_RESTART, "disable", "enable", "disable");
		screenSettings.add(SCREEN_SETTING_AUTO_START, "disable", "enable", "disable");
		screenSettings.add(SCREEN_SETTING_BACKGROUND, "black", "black", "white");
		screenSettings.add(SCREEN_SETTING_SCREEN_LABEL, "autoHide", "autoHide", "alwaysHide", "alwaysShow");
		screenSettings.add(SCREEN_SETTING_TOUCH_EVENTS, "enableAll", "enableAll", "disableSwipe", "disableAll");
		// Default is 60, taken from the list of 10 to 300 plus disable.
		screenSettings.add(SCREEN_SETTING_RESUME_DELAY, "60", "10", "20", "30", "60", "120", "300", "disable");
		screenSettings.add(SCREEN_SETTING_SYSTEM_UI, "autoHide", "autoHide", "rootRemove", "noAction");
		screenSettings.add(SCREEN_SETTING_DATA_LOCATION, "external", "internal", "external");
		screenSettings.add(SCREEN_SETTING_ORIENTATION, "sensor", "sensor", "landscape", "portrait", "reverseLandscape", "reversePortrait", "unspecified");
		screenSettings.add(SCREEN_SETTING_TRANSITION, "slide", "slide", "fade", "disable");
		screenSettings.add(SCREEN_SETTING_DLNA_MEDIA_SERVER, "disable", "disable", "enable");
		screenSettings.add(SCREEN_SETTING_PLAYER, "enable", "enable", "disable");
		screenSettings.add(SCREEN_SETTING_FACE_DETECTION, "disable", "disable", "camera", "legacy");
		screenSettings.add(SCREEN_SETTING_CAMERA_ID, "front", "front", "back", "0", "1", "2");
		screenSettings.add(SCREEN_SETTING_CAMERA_MIRROR, "enable", "enable", "disable");
		screenSettings.add(SCREEN_SETTING_CAMERA_PREVIEW_ROTATION, "0", "0", "90", "180", "270");
		screenSettings.add(SCREEN_SETTING_CAMERA_PREVIEW_POSITION, "top right", "top right", "right", "bottom right", "bottom", "bottom left", "left", "top left", "top");
		
		int[][] sizes = {
			  {1920, 1080}//1080p
			, {1024, 768}//4 by 3
			, {1280, 720}//720p
			, {854, 480}//480p
			, {800, 600}//4 by 3
			, {640, 480}//vga (4 by 3)
			, {426, 240}//240p
			, {320, 240}//qvga (4 by 3)
			, {160, 120}//qqvga
		};
		
		//default value first, then every size in landscape and portrait form
		screenSettings.add(SCREEN_SETTING_CAMERA_PREVIEW_SIZE, "320x240");
		
		for(int[] size:sizes){
			screenSettings.addDefinedValue(SCREEN_SETTING_CAMERA_PREVIEW_SIZE, size[0]+"x"+size[1]);
		}

		// Swapping width and height gives the portrait forms, such as 1080x1920 from 1920x1080;
		// with no square size in the table, the 9 landscape and 9 portrait entries never overlap.
		for(int[] size:sizes){
			screenSettings.addDefinedValue(SCREEN_SETTING_CAMERA_PREVIEW_SIZE, size[1]+"x"+size[0]);
		}
		
		// With these two the preview size has 20 allowed values: 18 from the table plus 5x5 and
		// 1x1.
		screenSettings.addDefinedValue(SCREEN_SETTING_CAMERA_PREVIEW_SIZE, "5x5");
		screenSettings.addDefinedValue(SCREEN_SETTING_CAMERA_PREVIEW_SIZE, "1x1");
		screenSettings.add(SCREEN_SETTING_FACE_DETECTION_MIRROR, "enable", "enable", "disable");
	}
	
	protected void populateInterfaceSettings(SettingDictionary interfaceSettings){
		interfaceSettings.add("thumbPixels", "20000", "20000", "40000");
		interfaceSettings.add("imagePixels", "2000000", "2000000", "4000000");
	}
	
	@Override
	public void update(UpdateEvent evt) {
		// Only updates to the screen with the local screen's id are taken; others are ignored.
		if(getLocalScreen().id.equals(evt.getStorable().id)){
			Screen localScreen = (Screen) evt.getStorable();
			setLocalScreen(localScreen);
		}
	}

	/**
	 * Replaces the local screen, copies its settings into the config file through putProperties,
	 * and registers this object with the screen DAO so later updates to the screen reach update.
	 */
	public void setLocalScreen(Screen localScreen) {
		this.localScreen = localScreen;
		putProperties(localScreen.getSettings());
		dataAccess.getScreenDao().getUpdateMonitors().add(this);
	}

	/**
	 * Applies the peer group network settings in the background when the peer group changed or a retry is forced.
	 * 
	 * @param peerGroup
	 * @param forceRetry
	 */
	public void setPeerGroup(final PeerGroup peerGroup, boolean forceRetry) {
		// The fingerprint is what detects a change, since only it is compared with
		// currentPeerGroupConfigHash.
		StringBuilder sb = new StringBuilder();
		peerGroup.fingerPrint(sb);
		String peerGroupFingerprint = sb.toString();
		
		boolean configChange = !peerGroupFingerprint.equals(currentPeerGroupConfigHash);
		boolean passphraseChange = peerGroup.newPassphrase != null;
		// An inception later than that of the stored peer group counts as a change even when the
		// fingerprint matches.
		boolean inceptionChange = peerGroup.inception > dataAccess.getPeerGroup().inception;
		
		if(forceRetry || configChange || passphraseChange || inceptionChange){
			// The hash is stored before the background task runs, so a failed setup is retried for
			// the same fingerprint only when forceRetry is true or another trigger holds.
			currentPeerGroupConfigHash = peerGroupFingerprint;
			getConcurrentExecutor().execute(new Runnable() {
				@Override
				public void run() {
					Thread.currentThread().setName("peer-group-setup");
					try{
						setPeerGroupNetworkSettings(peerGroup);
					}catch(Exception e){
						log.log(Level.SEVERE, "Failed to join peer group", e);
					}
				}
			});
		}
		// The service notification is refreshed on every call, whether or not setup was scheduled.
		if(notifier != null){
			notifier.showServiceRunningNotification(getLocalScreen().getMe());
		}
	}
	
	/**
	 * Creates the multicast components on first use and applies the peer group to them
	 * 
	 * @throws Exception
	 */
	private synchronized void setPeerGroupNetworkSettings(PeerGroup peerGroup) throws Exception{
		// The multicast components are built once; later calls only reapply the peer group to the
		// existing listener and peer monitor.
		if(multicastListener == null){
			multicastListener = new UdpListener(this);
			multicastSender = new UdpSender(this);
			mediaFinder = new P2PMediaFinder(this, multicastSender);
			peerMonitor = new PeerMonitor(this, multicastSender);
			synchroniser = new Synchroniser(this);
			// The synchroniser is registered with the database here, which is the only place in
			// this class that assigns it.
			dataAccess.addUpdateMonitor(synchroniser);
			multicastListener.addHandler(peerMonitor);
			multicastListener.addHandler(mediaFinder);
		}
		multicastListener.setup(peerGroup);
		peerMonitor.setupPeerGroup(peerGroup);	
	}
	
	public void notifyNetworkMayHaveChanged(){
		log.info("Network configuration may have changed");
		
		log.info("Updating IP address now");
		String socketConfig = getProperty("http", Main.DEFAULT_SOCKET_CONFIG);
		// Refreshes the advertised host from the current network before the peer group is
		// reapplied with forceRetry true.
		localScreen.getMe().host = IpAddressMonitor.getFirstNiceAddress(socketConfig);
		
		log.info("Updating peer group settings now");
		setPeerGroup(dataAccess.getPeerGroup(), true);
		
		log.info("Catching up with last known peer now");
		Peer last = dataAccess.getPeerSet().getLast();
		if(last != null){
			log.info("Last known peer is "+last);
			// Resyncs from the last peer's lastSyncTime; this relies on synchroniser having been
			// built by an earlier peer group setup.
			synchroniser.asyncCatchUp(last, last.lastSyncTime);
		}
		
		log.info("Retrying data transfers now");
		dataSourceManager.retry(0);
	}
	
	protected DlnaService createDlnaService() throws RegistrationException, LocalServiceBindingException, ValidationException, IOException {
		return new DlnaService(this);
	}
	
	

	protected void shutdown(){
		// Executors stop first, so no background task runs against the database while it is being
		// released.
		concurrentExecutor.shutdownNow();
		executor.shutdownNow();
		// Monitors are removed before sync, so writing the final snapshot is not relayed to the
		// synchroniser or other listeners.
		dataAccess.removeAllUpdateMonitors();
		// sync must run before dataAccess is cleared, because it writes nothing when dataAccess is
		// null.
		sync();
		dataAccess = null;
		synchroniser = null;
		if(multicastListener != null){
			multicastListener.shutdown();
			multicastListener = null;
		}
		if(deviceMon != null){
			deviceMon.shutdown();
			deviceMon = null;
		}
		if(notifier != null){
			notifier.removeAll();
			notifier = null;
		}
	}
	
	public Screen getLocalScreen(){
		return localScreen;
	}
	
	public void clearLocalScreenCommand(){
		try {
			// Reloads the stored screen so the clear is applied to the current copy, not a stale
			// local one.
			localScreen = dataAccess.getScreenDao().get(localScreen.id);
			localScreen.command = null;
			// Keeps the instance returned by set as the local screen.
			localScreen = dataAccess.getScreenDao().set(localScreen);
		} catch (ObjectNotFoundException e) {
			log.log(Level.SEVERE, "Failed to clear command", e);
		}
	}
	
	/**
	 * Hook for subclasses to add HTTP routes; the base adds none.
	 */
	protected void addWtmRoutes(LinkedList<Route> routeList) throws IOException{
		
	}
	
	public void setServiceStateNotifier(ServiceStateNotifier notifier){
		this.notifier = notifier;
	}
	
	public void setDeviceMonitor(DeviceMonitor deviceMon){
		this.deviceMon = deviceMon;
	}

	public Serialiser getPlainSerialiser() {
		return plainSerialiser;
	}

	public Serialiser getEncryptedSerialiser() {
		return encryptedSerialiser;
	}
	
	/**
	 * @return the encrypted serialiser
	 */
	public Serialiser getSerialiser(){
		// Same object as getEncryptedSerialiser, which is the plain serialiser when encryption
		// setup failed in init.
		return encryptedSerialiser;
	}

	public DataAccess getDataAccess() {
		return dataAccess;
	}
	
	public Properties getLanguageStrings(){
		return lang;
	}
	/**
	 * Hook for subclasses; does nothing by default
	 * @param staticDir
	 * @throws IOException
	 */
	protected void moveStaticResources(File staticDir) throws IOException{
		
	}
	
	public DataSourceManager getDataSourceManager(){
		return dataSourceManager;
	}

	public P2PMediaFinder getP2PMediaFinder() {
		return mediaFinder;
	}

	public SettingDictionary getScreenSettingDictionary() {
		return screenSettings;
	}
	
	public SettingDictionary getInterfaceSettingDictionary() {
		return interfaceSettings;
	}

	public ServiceStateNotifier getServiceStateNotifier() {
		return notifier;
	}

	public DeviceMonitor getDeviceMonitor() {
		return deviceMon;
	}
	public Synchroniser getSynchroniser() {
		return synchroniser;
	}

	public UdpListener getMulticastListener() {
		return multicastListener;
	}
	
	public UdpSender getMulticastSender() {
		return multicastSender;
	}

	public PeerMonitor getPeerMonitor() {
		return peerMonitor;
	}

	public KeyManager getKeyManager() {
		return keyManager;
	}
	
	public GwtStacksImpl getGwtServlet(){
		return gwtServlet;
	}
	
	public void setGwtServlet(GwtStacksImpl gwtServlet){
		this.gwtServlet = gwtServlet;
	}
	
	/**
	 * use when you need a thread for concurrent or fast event execution
	 * @return
	 */
	public ScheduledExecutorService getConcurrentExecutor(){
		return concurrentExecutor;
	}
	
	/**
	 * use when you have a task to do in the background on a single thread
	 * @return
	 */
	public ScheduledExecutorService getSlowExecutor(){
		return executor;
	}
	
	public CoreEngine getEngine(){
		return getEngine(false);
	}
	
	public CoreEngine getStrictEngine(){
		return getEngine(true);
	}

	public boolean isShuttingDown() {
		return shuttingDown;
	}

	private CoreEngine getEngine(boolean strict) {
		ConditionEvaluator evaluator = null;
		// The evaluator follows the peer group's setting; any type other than JEXL or custom
		// passes a null evaluator to CoreEngine.
		int evaluatorType = dataAccess.getPeerGroup().evaluator;
		if(evaluatorType == PeerGroup.EVALUATOR_JEXL){
			evaluator = new JexlEvaluator(this, strict);
		}else if(evaluatorType == PeerGroup.EVALUATOR_CUSTOM){
			evaluator = new CentientEvaluator(this, strict);
		}
		return new CoreEngine(this, evaluator);
	}
	
	public Route createServletRoute(String pathRegEx, Servlet servlet){
		return createServletRoute(pathRegEx, servlet, null);
	}

	public Route createServletRoute(String pathRegEx, Servlet servlet, Map<String, String> options){
		HttpServletRequestHandler handler = new HttpServletRequestHandler(servlet);
		// Wraps the servlet in a request handler and routes every request whose path matches the
		// compiled pattern to it.
		return new HttpRouteToRequestHandler(true, Pattern.compile(pathRegEx), null, handler, options, null);
	}
	
	public Route createFileRoute(String pathRegEx, File file, long maxAge) throws IOException{
		Map<String, String> options = new HashMap<String, String>();
		// maxAge is passed to the file route as a string option, such as "3600" for 3600.
		options.put("maxAge", String.valueOf(maxAge));
		return new HttpRouteToLocalFile(true, Pattern.compile(pathRegEx), file, options, null);
	}
	
	//interface to config file
	
	public abstract String getProperty(String key, String def);
	
	public String getProperty(String key){
		return getProperty(key, null);
	}
	
	public abstract void putProperty(String key, String value);
	
	/**
	 * Writes entries one by one through putProperty, so a key in the map overwrites the existing
	 * value.
	 */
	public void putProperties(Map<String, String> values){
		for(Map.Entry<String, String> entry:values.entrySet()){
			putProperty(entry.getKey(), entry.getValue());
		}
	}
	
	//interface to host environment
	
	public abstract long getTime();
	
	public File getAssetsDir(){
		// Assets live in a fixed subdirectory of the static directory.
		return new File(getStaticDir(), "targetr/assets/");
	}
	
	public abstract File getJsonDataFile();
	
	public abstract File getCacheDir();
	
	public abstract File getMediaDir();
	
	public abstract File getStaticDir();
	
	public void sync(){
		if(dataAccess != null){
			// Works on a copy, so clearing commands for storage leaves the live screens' pending
			// commands untouched.
			DataAccess dbsnapshot = dataAccess.copy();
			dbsnapshot.getScreenDao().clearCommands();//commands are not persisted
			toFileSerialiser.store(dbsnapshot, getJsonDataFile());
		}
	}

}
