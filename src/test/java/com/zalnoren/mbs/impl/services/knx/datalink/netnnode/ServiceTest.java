/*
 * Exercises the driver inside a real Felix framework, reaching links only through the factory and
 * the service registry. Each test gets a fresh framework in startFelix and stops it in stopFelix.
 * Tests that need a server open a NetnNodeServer on port 21444, and stopFelix closes it
 * afterwards. The tests cover configuration checks, format negotiation, reconnecting, frames
 * passed between two links, concurrent sends, error status, the raw Client and debug logging.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode;

import static org.junit.Assert.*;

import com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client.Client;
import com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client.Constants;
import com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client.ProtocolException;
import com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client.TransferPacket;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.layerData.DataLinkListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

import stubs.NetnNodeServer;

/**
 * The data link as the program joins it: Felix runs the Activator, and the links are made through
 * its ManagedServiceFactory, as Configuration Admin would. The connections go to the Net'n'Node
 * server stand-in.
 */
public class ServiceTest {
	/**
	 * An L_Data.req in cEMI with no additional info: 1.1.5 to 0/0/1, GroupValueWrite 1. It is 11
	 * bytes, above the cEMI minimum of 9 plus an addIL of 0.
	 */
	private static final byte[] REQ = { 0x11, 0x00, (byte) 0xBC, (byte) 0xE0, 0x11, 0x05, 0x00, 0x01, 0x01, 0x00, (byte) 0x81 };
	private NetnNodeServer server;
	private Felix felix;
	private BundleContext context;
	private ManagedServiceFactory factory;

	@Before
	public void startFelix() throws Exception {
		Map config = new HashMap();
		config.put("org.osgi.framework.storage", "target/felix-test");
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("felix.systembundle.activators", Collections.singletonList(new Activator()));
		felix = new Felix(config);
		felix.start();
		context = felix.getBundleContext();
		ServiceReference[] refs = context.getServiceReferences(ManagedServiceFactory.class.getName(),
				"(service.pid=mbs.knx.datalink.netnnode.fpid)");
		factory = (ManagedServiceFactory) context.getService(refs[0]);
	}

	@After
	public void stopFelix() throws Exception {
		// The framework is stopped before the server is closed.
		felix.stop();
		felix.waitForStop(5000);
		if (server != null)
			server.close();
	}

	private Hashtable config(String pid, String host) {
		Hashtable cfg = new Hashtable();
		cfg.put("service.pid", pid);
		if (host != null)
			cfg.put("host", host);
		return cfg;
	}

	private AbstractDataLink link(String pid) throws Exception {
		ServiceReference[] refs = context.getServiceReferences(AbstractDataLink.class.getName(), "(service.pid=" + pid + ")");
		// getServiceReferences gives null when no service matches, so an unregistered pid yields
		// null here.
		return refs == null ? null : (AbstractDataLink) context.getService(refs[0]);
	}

	/** Puts each received frame, as hex, and each new connection state in the queue. */
	private DataLinkListener listener(final BlockingQueue heard) {
		return new DataLinkListener() {
			public void frameReceived(AbstractDataLink link, cEMI frame) {
				heard.add(frame.toString());
			}

			public void connectionStateChanged(AbstractDataLink link, boolean connected) {
				heard.add(Boolean.valueOf(connected));
			}
		};
	}

	/**
	 * The ConfigurationException must name the offending key as its property, not just fail.
	 */
	private void assertRejected(Hashtable cfg, String property) {
		try {
			factory.updated("bad", cfg);
			fail("accepted a configuration with a bad " + property);
		} catch (ConfigurationException e) {
			assertEquals(property, e.getProperty());
		}
	}

	@Test
	public void updatedRegistersALinkAndDeletedRemovesIt() throws Exception {
		assertEquals("Net'n'Node Driver Configuration", factory.getName());
		factory.updated("a", config("a", "localhost"));
		assertTrue(link("a") instanceof Service);
		factory.deleted("a");
		assertNull(link("a"));
	}

	@Test
	public void configurationRules() throws Exception {
		// A missing host is refused. A port type given as the Integer 0x0300 or as a word is
		// refused too, and none of these registers a link under "bad".
		assertRejected(config("bad", null), "host");
		Hashtable cfg = config("bad", "localhost");
		cfg.put("portType", Integer.valueOf(0x0300));
		assertRejected(cfg, "portType");
		cfg.put("portType", "serial");
		assertRejected(cfg, "portType");
		assertNull(link("bad"));

		cfg = config("usb", "localhost");
		// A port type given as a hex String is accepted.
		cfg.put("portType", "0x0201");
		factory.updated("usb", cfg);
		assertNotNull(link("usb"));
	}

	/**
	 * Connects link "a" to a new server that offers the protocol types, and gives its format.
	 */
	private int formatWith(int avProtocolTypes) throws Exception {
		// Each call reconfigures "a", and the old server is closed first so the new one can bind
		// port 21444 again.
		factory.updated("a", config("a", "localhost"));
		if (server != null)
			server.close();
		server = new NetnNodeServer(21444, avProtocolTypes);
		AbstractDataLink link = link("a");
		link.connect();
		assertTrue(link.isConnected());
		((Service) link).reset();
		return link.getEMIType();
	}

	@Test
	public void connectNegotiatesTheBestOfferedFormat() throws Exception {
		// The offer 0x0701 combines the high bytes of EMI1 0x0101, EMI2 0x0201 and cEMI 0x0401,
		// and cEMI is chosen. With 0x0301 only EMI1 and EMI2 are offered, and EMI2 wins. With
		// 0x0001 no format is offered, so connect must throw and leave the link unconnected.
		assertEquals(Constants.PPR_KNX_EMIC, formatWith(0x0701));
		link("a").send(new cEMI(REQ, 0, REQ.length, cEMI.CEMI));
		assertEquals(Constants.PPR_KNX_EMI2, formatWith(0x0301));
		try {
			formatWith(0x0001);
			fail("connected without a frame format");
		} catch (IOException e) {
			assertFalse(link("a").isConnected());
		}
	}

	@Test
	public void aLinkConnectsAgainAfterTheServerDroppedIt() throws Exception {
		formatWith(0x0701);
		AbstractDataLink link = link("a");
		// Closing the server drops the link's connection. The loop waits at most 100 × 50 ms = 5 s
		// for the link to notice.
		server.close();
		for (int i = 0; i < 100 && link.isConnected(); i++)
			Thread.sleep(50);
		assertFalse(link.isConnected());
		server = new NetnNodeServer(21444, 0x0701);
		link.connect();
		assertTrue(link.isConnected());
	}

	@Test
	public void aFrameSentByOneLinkReachesTheOther() throws Exception {
		// Offering only 0x0101 puts both links on EMI1. The server does not convert formats, so
		// both links must share one.
		server = new NetnNodeServer(21444, 0x0101);
		factory.updated("a", config("a", "localhost"));
		factory.updated("b", config("b", "localhost"));
		AbstractDataLink a = link("a");
		AbstractDataLink b = link("b");
		BlockingQueue heard = new LinkedBlockingQueue();
		b.addListener(listener(heard));
		a.connect();
		b.connect();
		// The listener was added before connect, so the first item b hears is its own connection
		// state.
		assertEquals(Boolean.TRUE, heard.poll(5, TimeUnit.SECONDS));
		assertEquals(Constants.PPR_KNX_EMI1, a.getEMIType());

		a.send(new cEMI(REQ, 0, REQ.length, cEMI.CEMI));
		// Link a writes REQ as EMI1 (11 bc 11 05 00 01 e1 00 81). The server turns code 0x11 into
		// the EMI1 indication 0x49 for b. Link b parses 0x49 back to the cEMI 0x29 and rebuilds
		// ctrl2 e0 and length 01 from e1.
		assertEquals("29 00 bc e0 11 05 00 01 01 00 81", heard.poll(5, TimeUnit.SECONDS));

		felix.stop();
		felix.waitForStop(5000);
		// Stopping the framework disconnects b, which reports FALSE, and leaves a unconnected too.
		assertEquals(Boolean.FALSE, heard.poll(5, TimeUnit.SECONDS));
		assertFalse(a.isConnected());
	}

	@Test
	public void framesCrossingBothWaysAtOnceAllArrive() throws Exception {
		server = new NetnNodeServer(21444, 0x0701);
		factory.updated("a", config("a", "localhost"));
		factory.updated("b", config("b", "localhost"));
		final AbstractDataLink a = link("a");
		AbstractDataLink b = link("b");
		a.connect();
		b.connect();
		// added once connected, so that only the frames come to the queue
		BlockingQueue heard = new LinkedBlockingQueue();
		a.addListener(listener(heard));
		b.addListener(listener(heard));
		// A one-element array lets the anonymous thread hand back its exception, since it cannot
		// assign a local variable.
		final Exception[] failed = new Exception[1];
		Thread sender = new Thread() {
			public void run() {
				try {
					for (int i = 0; i < 500; i++)
						a.send(new cEMI(REQ, 0, REQ.length, cEMI.CEMI));
				} catch (Exception e) {
					failed[0] = e;
				}
			}
		};
		sender.start();
		// Both links send 500 frames at once. Each hears only the other's 500, so exactly 1000
		// frames must arrive, each within 5 s.
		for (int i = 0; i < 500; i++)
			b.send(new cEMI(REQ, 0, REQ.length, cEMI.CEMI));
		sender.join();
		assertNull(failed[0]);
		for (int i = 0; i < 1000; i++)
			assertNotNull(heard.poll(5, TimeUnit.SECONDS));
	}

	@Test
	public void aPortTheServerLacksFailsConnectWithItsStatus() throws Exception {
		server = new NetnNodeServer(21444, 0x0701);
		Hashtable cfg = config("a", "localhost");
		// The server accepts port numbers 1 to 4 only, so port 5 is answered with
		// ERR_PORT_NOT_FOUND (0x102), which connect must surface as the ProtocolException status.
		cfg.put("portNumber", Integer.valueOf(5));
		factory.updated("a", cfg);
		try {
			link("a").connect();
			fail("connected to a missing port");
		} catch (ProtocolException e) {
			assertEquals(ProtocolException.ERR_PORT_NOT_FOUND, e.getStatus());
			assertTrue(e.toString().endsWith(" ERR_PORT_NOT_FOUND"));
		}
		assertFalse(link("a").isConnected());
	}

	@Test
	public void clientLocksAndHearsItsOwnTelegramsInSentReceivedMode() throws Exception {
		server = new NetnNodeServer(21444, 0x0701);
		final BlockingQueue heard = new LinkedBlockingQueue();
		// Uses the Client directly, bypassing the data link. Overriding callbackEvent collects
		// every packet the server pushes.
		Client client = new Client() {
			protected void callbackEvent(int targetID, TransferPacket packet) {
				heard.add(packet);
			}
		};
		client.connect("localhost");
		client.openAccessPort(Constants.PORT_KNX_VIA_USB, 2);
		// The server takes lock IDs from a counter that starts at 1, so a granted lock is never 0.
		assertTrue(client.lockAccessPort() != 0);
		client.unlockAccessPort();
		// A router in RCVD mode hears only other connections. Switching to SENT_RCVD makes the
		// server echo this client's own telegram back as TEL_TYPE_KNX_SENT.
		int router = client.openTelegramRouter(Constants.ROUTER_MODE_RCVD, 0);
		client.setRouterMode(router, Constants.ROUTER_MODE_SENT_RCVD);
		byte[] data = { 3, 1, 2, 3 };
		client.sendTelegram(new TransferPacket(Constants.PPR_KNX_EMI2, Constants.LAY_LINK, data, data.length));
		TransferPacket sent = (TransferPacket) heard.poll(5, TimeUnit.SECONDS);
		assertEquals(Constants.TEL_TYPE_KNX_SENT, sent.type);
		assertArrayEquals(data, sent.data);
		client.closeTelegramRouter(router);
		client.closeAccessPort();
		client.disconnect();
		assertFalse(client.isConnected());
	}

	@Test
	public void debugFlagsLogPacketsAndEventsOnTheConsole() throws Exception {
		// The framework is restarted so the driver starts again with the debug properties set. The
		// console flag is given in capitals to show the value is accepted regardless of case.
		stopFelix();
		PrintStream out = System.out;
		ByteArrayOutputStream console = new ByteArrayOutputStream();
		System.setProperty("mbs.knx.datalink.netnnode.debug", "true");
		System.setProperty("mbs.knx.datalink.netnnode.console", "TRUE");
		try {
			startFelix();
			server = new NetnNodeServer(21444, 0x0701);
			System.setOut(new PrintStream(console, true));
			factory.updated("a", config("a", "localhost"));
			link("a").connect();
			// 0x0420 is not the New Telegram event. The loop polls for up to 5 s until the
			// driver's log of it shows up.
			server.event(0x0420, new byte[] { 0x12, 0x34 });
			for (int i = 0; i < 100 && !console.toString().contains("callbackExtend"); i++)
				Thread.sleep(50);
		} finally {
			// Restoring System.out and clearing the properties in finally keeps a failure from
			// leaking debug mode or the captured console into later tests.
			System.setOut(out);
			System.clearProperty("mbs.knx.datalink.netnnode.debug");
			System.clearProperty("mbs.knx.datalink.netnnode.console");
		}
		String log = console.toString();
		assertTrue(log, log.contains("[DEBUG] [EIB Driver] Port Settings = PortSettings (accessPortID = "));
		assertTrue(log, log.contains("messageID = 0x420, messageParameter = 0x0, data = 12 34)"));
	}
}
