/*
 * Registers the Net'n'Node KNX data link as a factory-configured service: the base activator is
 * given the factory PID returned here and calls createDataLink for each configuration, and each
 * call builds a Service that shares the activator's log. start runs super.start before it touches
 * log.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode;

import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLinkActivator;

import java.util.Dictionary;

import org.osgi.framework.BundleContext;
import org.osgi.service.cm.ConfigurationException;

/**
 * Activator of the KNX Data Link Service based on the Net'n'Node protocol.
 * Each factory configuration creates a {@link Service} instance.
 */
public class Activator extends AbstractDataLinkActivator {
    private final static String          LOG_DEBUG                                    = "mbs.knx.datalink.netnnode.debug";
    private final static String          LOG_PRINT                                    = "mbs.knx.datalink.netnnode.console";
	private final static String 	 FACTORY_PID = "mbs.knx.datalink.netnnode.fpid";
	private final static String 	 FACTORY_NAME = "Net'n'Node Driver Configuration";

    public void start(BundleContext context) throws Exception {
	super.start(context);
	// Debug output and console echo are switched on by JVM system properties; Boolean.getBoolean
	// yields true only when the property holds "true", ignoring case.
	super.log.setDebug(Boolean.getBoolean(LOG_DEBUG));
	super.log.setPrintOnConsole(Boolean.getBoolean(LOG_PRINT));
    }

	public String getName() {
		return FACTORY_NAME;
	}

	
	protected String getFactoryPid() {
		return FACTORY_PID;
	}

	protected AbstractDataLink createDataLink(Dictionary cfg) throws ConfigurationException {
		return new Service(cfg, super.log);
	}
}
