package net.brinovan.stacks.core.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;

import org.junit.Test;

public class IpAddressMonitorTest {

	@Test
	public void hostOfSocketConfigElseFirstNonLoopbackAddress() throws Exception {
		assertEquals("127.0.0.1", IpAddressMonitor.getFirstNiceAddress("127.0.0.1:9080"));
		String own = IpAddressMonitor.getFirstNiceAddress(null);
		assertEquals(own, IpAddressMonitor.getFirstNiceAddress("9080"));
		assertTrue(own, own == null || !InetAddress.getByName(own).isLoopbackAddress());
	}
}
