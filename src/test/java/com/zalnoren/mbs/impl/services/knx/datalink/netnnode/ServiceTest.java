package com.zalnoren.mbs.impl.services.knx.datalink.netnnode;

import static org.junit.Assert.*;

import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;

import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * The data link as the program joins it: Felix runs the Activator, and the links are made through
 * its ManagedServiceFactory, as Configuration Admin would.
 */
public class ServiceTest {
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
		felix.stop();
		felix.waitForStop(5000);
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
		return refs == null ? null : (AbstractDataLink) context.getService(refs[0]);
	}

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
		assertRejected(config("bad", null), "host");
		Hashtable cfg = config("bad", "localhost");
		cfg.put("portType", Integer.valueOf(0x0300));
		assertRejected(cfg, "portType");
		cfg.put("portType", "serial");
		assertRejected(cfg, "portType");
		assertNull(link("bad"));

		cfg = config("usb", "localhost");
		cfg.put("portType", "0x0201");
		factory.updated("usb", cfg);
		assertNotNull(link("usb"));
	}
}
