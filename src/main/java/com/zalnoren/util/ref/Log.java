package com.zalnoren.util.ref;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.log.LogService;

/**
 * Log that writes to the OSGi LogService of its bundle context, when one is registered, and to
 * System.out when print-on-console is on. Debug messages are written only when debug is on.
 */
public class Log {
	private final BundleContext context;
	private boolean debug;
	private boolean printOnConsole;

	/**
	 * The context may be null: the messages then go to the console only.
	 */
	public Log(BundleContext context) {
		this.context = context;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public boolean getDebug() {
		return debug;
	}

	public void setPrintOnConsole(boolean printOnConsole) {
		this.printOnConsole = printOnConsole;
	}

	public void debug(String message, Throwable t) {
		if (debug)
			log(LogService.LOG_DEBUG, "DEBUG", message, t);
	}

	public void warning(String message, Throwable t) {
		log(LogService.LOG_WARNING, "WARNING", message, t);
	}

	public void error(String message, Throwable t) {
		log(LogService.LOG_ERROR, "ERROR", message, t);
	}

	private void log(int level, String name, String message, Throwable t) {
		if (context != null) {
			try {
				ServiceReference ref = context.getServiceReference(LogService.class.getName());
				LogService logService = (ref != null) ? (LogService) context.getService(ref) : null;
				if (logService != null) {
					logService.log(level, message, t);
					context.ungetService(ref);
				}
			} catch (IllegalStateException e) {
				// the bundle has stopped, so only the console is left
			}
		}
		if (printOnConsole) {
			System.out.println("[" + name + "] " + message);
			if (t != null)
				t.printStackTrace(System.out);
		}
	}
}
