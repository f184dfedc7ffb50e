/*
 * Drives one data link by hand from the console. Felix starts with the Activator, and the test
 * looks up its ManagedServiceFactory and feeds it a configuration built from key=value arguments.
 * It then finds the registered link by its service.pid, connects it, and sends each hex line from
 * standard input as a cEMI frame, printing received frames and state changes.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.layerData.DataLinkListener;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * The start: runs the bundle's Activator in Felix, configures one data link from the arguments
 * (key=value), as Configuration Admin would, connects it, sends each line of standard input as a
 * cEMI frame in hex and prints what comes back.
 */
public class Example {
	public static void main(String[] args) throws Exception {
		Map config = new HashMap();
		config.put("org.osgi.framework.storage", "target/felix-example");
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// The Activator is run as an activator of the system bundle, so no bundle jar has to be
		// installed.
		config.put("felix.systembundle.activators", Collections.singletonList(new Activator()));
		Felix felix = new Felix(config);
		felix.start();
		BundleContext context = felix.getBundleContext();
		ServiceReference[] refs = context.getServiceReferences(ManagedServiceFactory.class.getName(),
				"(service.pid=mbs.knx.datalink.netnnode.fpid)");
		ManagedServiceFactory factory = (ManagedServiceFactory) context.getService(refs[0]);

		String pid = "mbs.knx.datalink.netnnode.example";
		Hashtable cfg = new Hashtable();
		cfg.put("service.pid", pid);
		for (int i = 0; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			cfg.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		try {
			// A rejected configuration prints its ConfigurationException and ends the program with
			// status 1.
			factory.updated(pid, cfg);
		} catch (ConfigurationException e) {
			System.out.println(e);
			System.exit(1);
		}

		// The link is registered with the configuration as its properties, so it is found by the
		// same service.pid put into cfg.
		refs = context.getServiceReferences(AbstractDataLink.class.getName(), "(service.pid=" + pid + ")");
		AbstractDataLink link = (AbstractDataLink) context.getService(refs[0]);
		link.addListener(new DataLinkListener() {
			public void frameReceived(AbstractDataLink link, cEMI frame) {
				System.out.println("received " + frame);
			}

			public void connectionStateChanged(AbstractDataLink link, boolean connected) {
				System.out.println(connected ? "connected" : "disconnected");
			}
		});
		link.connect();
		System.out.println("format 0x" + Integer.toHexString(link.getEMIType()));

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// All whitespace is removed, so "11 00 bc" and "1100bc" both give the three bytes 11
			// 00 bc; with an odd digit count the last digit is dropped by the division below.
			String hex = line.replaceAll("\\s", "");
			if (hex.length() == 0)
				continue;
			try {
				byte[] frame = new byte[hex.length() / 2];
				for (int i = 0; i < frame.length; i++)
					frame[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
				// The line is always parsed as cEMI, whatever format the link negotiated. A parse
				// error, a bad hex pair or an unconnected link is printed as "not sent" and the
				// loop goes on.
				link.send(new cEMI(frame, 0, frame.length, cEMI.CEMI));
			} catch (Exception e) {
				System.out.println("not sent: " + e);
			}
		}

		link.disconnect();
		factory.deleted(pid);
		felix.stop();
		felix.waitForStop(5000);
	}
}
