package net.brinovan.stacks.core.net;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.brinovan.stacks.core.Main;

/**
 * Run at intervals, tells the configuration when the address of this host has changed, so it can
 * update the local screen and rejoin the peer group. Also finds the MAC and address of this host.
 */
public class IpAddressMonitor implements Runnable {

	private static final Logger log = Logger.getLogger(IpAddressMonitor.class.getName());

	private final Main main;
	private String lastAddress;

	public IpAddressMonitor(Main main) {
		this.main = main;
		this.lastAddress = getFirstNiceAddress(null);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("ip-address-monitor");
		String address = getFirstNiceAddress(null);
		if (address == null ? lastAddress != null : !address.equals(lastAddress)) {
			log.info("IP address changed from " + lastAddress + " to " + address);
			lastAddress = address;
			main.getConfig().notifyNetworkMayHaveChanged();
		}
	}

	/**
	 * The hardware address of the first network interface that has one, other than loopback, as
	 * lower case hex pairs joined by ':', or null when there is none.
	 */
	public static String getFirstMac() {
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				byte[] mac = ni.getHardwareAddress();
				if (ni.isLoopback() || mac == null || mac.length == 0) {
					continue;
				}
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					if (sb.length() > 0) {
						sb.append(':');
					}
					sb.append(String.format("%02x", b & 0xff));
				}
				return sb.toString();
			}
		} catch (SocketException e) {
			log.log(Level.WARNING, "Failed to list network interfaces", e);
		}
		return null;
	}

	/**
	 * The host of a "host:port" socket config; for a config without a host, such as "9080", or
	 * null, the first IPv4 address of an interface that is up, other than a loopback or
	 * link-local one. Null when there is no such address.
	 */
	public static String getFirstNiceAddress(String socketConfig) {
		if (socketConfig != null) {
			int colon = socketConfig.lastIndexOf(':');
			if (colon > 0) {
				return socketConfig.substring(0, colon);
			}
		}
		try {
			Enumeration<NetworkInterface> nis = NetworkInterface.getNetworkInterfaces();
			while (nis != null && nis.hasMoreElements()) {
				NetworkInterface ni = nis.nextElement();
				if (!ni.isUp() || ni.isLoopback()) {
					continue;
				}
				for (Enumeration<InetAddress> as = ni.getInetAddresses(); as.hasMoreElements();) {
					InetAddress a = as.nextElement();
					if (a instanceof Inet4Address && !a.isLoopbackAddress() && !a.isLinkLocalAddress()) {
						return a.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			log.log(Level.WARNING, "Failed to list network interfaces", e);
		}
		return null;
	}
}
