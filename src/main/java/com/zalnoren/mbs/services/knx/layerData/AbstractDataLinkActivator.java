/*
 * Runs a data link driver as an OSGi ManagedServiceFactory. start registers the factory under the
 * subclass's factory PID. Each updated call builds a link from the configuration and registers it
 * as an AbstractDataLink service, with the configuration as its service properties. Links and
 * their registrations sit in two tables keyed by configuration PID. deleted unregisters the
 * service before disconnecting the link, and stop unregisters the factory and then deletes each
 * remaining PID.
 */
package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.util.ref.Log;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.ConfigurationException;
import org.osgi.service.cm.ManagedServiceFactory;

/**
 * Activator of a KNX data link driver: a ManagedServiceFactory that makes a data link for each
 * factory configuration and registers it as an AbstractDataLink service.
 */
public abstract class AbstractDataLinkActivator implements BundleActivator, ManagedServiceFactory {
	protected Log log;
	private BundleContext context;
	private ServiceRegistration factory;
	// pid -> AbstractDataLink, and pid -> its ServiceRegistration
	private final Hashtable links = new Hashtable();
	private final Hashtable registrations = new Hashtable();

	public void start(BundleContext context) throws Exception {
		this.context = context;
		log = new Log(context);
		Hashtable props = new Hashtable();
		props.put(Constants.SERVICE_PID, getFactoryPid());
		factory = context.registerService(ManagedServiceFactory.class.getName(), this, props);
	}

	public void stop(BundleContext context) throws Exception {
		factory.unregister();
		// The keys are copied first because deleted removes entries from links while the loop
		// runs.
		Object[] pids = links.keySet().toArray();
		for (int i = 0; i < pids.length; i++)
			deleted((String) pids[i]);
	}

	public synchronized void updated(String pid, Dictionary cfg) throws ConfigurationException {
		// The new link is built before the old one is deleted, so a configuration that
		// createDataLink rejects throws here and leaves any running link for the pid in place.
		AbstractDataLink link = createDataLink(cfg);
		deleted(pid);
		links.put(pid, link);
		registrations.put(pid, context.registerService(AbstractDataLink.class.getName(), link, cfg));
	}

	public synchronized void deleted(String pid) {
		ServiceRegistration registration = (ServiceRegistration) registrations.remove(pid);
		if (registration != null)
			registration.unregister();
		AbstractDataLink link = (AbstractDataLink) links.remove(pid);
		if (link != null)
			link.disconnect();
	}

	protected abstract String getFactoryPid();

	protected abstract AbstractDataLink createDataLink(Dictionary cfg) throws ConfigurationException;
}
