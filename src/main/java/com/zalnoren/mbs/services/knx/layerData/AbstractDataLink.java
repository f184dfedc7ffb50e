package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.util.Dictionary;
import java.util.Vector;

import org.osgi.service.cm.ConfigurationException;

/**
 * A KNX data link: sends cEMI frames to the bus and hands the received ones to its listeners.
 * Subclasses connect to the bus access device and move the frames in its format.
 */
public abstract class AbstractDataLink {
	protected final Log log;
	private final Vector listeners = new Vector();

	protected AbstractDataLink(Dictionary cfg, Log log) throws ConfigurationException {
		this.log = log;
	}

	public abstract void connect() throws IOException;

	public abstract void disconnect();

	public abstract boolean isConnected();

	/**
	 * The frame format of the connection: cEMI.CEMI, cEMI.EMI2 or cEMI.EMI1.
	 */
	public abstract int getEMIType();

	protected abstract void dataWrite(cEMI cemi) throws IOException, InterruptedException;

	public void send(cEMI cemi) throws IOException, InterruptedException {
		if (!isConnected())
			throw new IOException("Data link is not connected");
		dataWrite(cemi);
	}

	public void addListener(DataLinkListener listener) {
		listeners.addElement(listener);
	}

	public void removeListener(DataLinkListener listener) {
		listeners.removeElement(listener);
	}

	/**
	 * Tells each listener whether the link is connected now.
	 */
	protected void notifyConnectionState() {
		boolean connected = isConnected();
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			((DataLinkListener) all[i]).connectionStateChanged(this, connected);
	}

	/**
	 * Hands a frame received in the format of getEMIType to each listener. A frame that cannot be
	 * parsed is dropped.
	 */
	protected void dataReceived(byte[] data, int offset, int length) {
		cEMI frame;
		try {
			frame = new cEMI(data, offset, length, getEMIType());
		} catch (RuntimeException e) {
			log.warning("Dropped a frame that cannot be parsed", e);
			return;
		}
		Object[] all = listeners.toArray();
		for (int i = 0; i < all.length; i++)
			((DataLinkListener) all[i]).frameReceived(this, frame);
	}
}
