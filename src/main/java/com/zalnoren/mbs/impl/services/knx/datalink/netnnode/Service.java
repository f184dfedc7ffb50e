/*
 * Implements a KNX data link over a TCP connection to a Net'n'Node server, built from a
 * configuration dictionary that must name a host and may give a port type and a serial port
 * number. connect drives the Client in a fixed order: socket connect, open the access port, read
 * its settings to choose a cEMI, EMI2 or EMI1 frame format, set protocol and link layer on the
 * port, then open a router for received telegrams. Outgoing frames leave through dataWrite, and
 * incoming telegrams come back through MyClient.callbackEvent into dataReceived. connect,
 * disconnect and dataWrite serialize on sync.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode;

import com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client.Client;
import com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client.Constants;
import com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client.PortSettings;
import com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client.TransferPacket;
import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.mbs.services.knx.cemi.cEMI;
import com.zalnoren.mbs.services.knx.layerData.AbstractDataLink;
import com.zalnoren.util.ref.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * KNX Data Link service that talks to the bus through a Net'n'Node server
 * connection.
 */
public class Service extends AbstractDataLink implements Constants {

	// -- EIB/Net'n'Node variables
	
	private String host;
	private int portType;
	private int portNumber;

	private int emiType;
	private int protoType;

	// -- Data Link variables
	
	private final Object sync = new Object();
	private Client client;
	/**
	 * Router handle returned by openTelegramRouter; 0 means no router is open, which disconnect
	 * checks before closing one.
	 */
	int routerId;

	// -- Service methods ------------------------------------------------------

	protected Service(Dictionary cfg, Log log) throws ConfigurationException {
		super(cfg, log);

		// EIB/Net'n'Node configuration
		host = (String) cfg.get("host");
		if (host == null) {
			throw new ConfigurationException("host", "Host name not specified");
		}

		// A missing portType defaults to KNX via serial, and any value other than the three
		// accepted port types rejects the whole configuration.
		portType = KnxUtil.getIntProperty(cfg, "portType", PORT_KNX_VIA_SERIAL);
		switch (portType) {
		case PORT_KNX_VIA_SERIAL:
		case PORT_TERM_VIA_SERIAL:
		case PORT_KNX_VIA_USB:
			break;
		default:
			throw new ConfigurationException("portType", "Invalid port type");
		}

		// Serial port number
		portNumber = KnxUtil.getIntProperty(cfg, "portNumber", 1);

	}

	class MyClient extends Client {
		MyClient(Log log) {
			super(log);
		}
		/**
		 * Skips the first byte of each received telegram, which matches the length byte that
		 * dataWrite puts in front of outgoing frames.
		 */
		protected void callbackEvent(int targetId, TransferPacket packet) {
			dataReceived(packet.data, 1, packet.dataLength - 1);
		}
	}
	
	/**
	 * Reusable buffer for building outgoing frames; it is only touched under sync, and the reset
	 * in finally keeps a failed write from leaving bytes for the next frame.
	 */
	private ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

	protected void dataWrite(cEMI cemi) throws IOException, InterruptedException {
		synchronized (sync) {
			try {
				int len = cemi.getSize(emiType);
				baos.write(len);
				cemi.write(baos, emiType);

				// The packet length counts the leading length byte plus len frame bytes, so a 9
				// byte frame gives 10.
				TransferPacket packet = new TransferPacket(protoType, LAY_LINK, baos.toByteArray(), len + 1);
				client.sendTelegram(packet);
			} finally {
				baos.reset();
			}
		}
	}

	public final void connect() throws IOException {
		synchronized (sync) {

			if (isConnected())
				return;

			try {
				// Connecting to the gateway
				if (client == null)
					client = new MyClient(log);

				client.connect(host);

				// Cleared first so that a failed negotiation leaves 0, which the check below turns
				// into an IOException.
				emiType = 0;
				protoType = 0;

				client.openAccessPort(portType, portNumber);
				PortSettings settings = client.getPortSettings();

				if (log.getDebug())
					log.debug("[EIB Driver] Port Settings = " + settings, null);

				// Only the high byte of each protocol constant is tested, as a capability bit, in
				// the order cEMI, EMI2, EMI1. For example, avProtocolTypes 0x0301 lacks 0x0400 but
				// has 0x0200, so EMI2 is chosen.
				if ((settings.avProtocolTypes & PPR_KNX_EMIC & 0xFF00) != 0) {
					emiType = PPR_KNX_EMIC;
					protoType = PPR_KNX_EMIC;
				} else if ((settings.avProtocolTypes & PPR_KNX_EMI2 & 0xFF00) != 0) {
					emiType = PPR_KNX_EMI2;
					protoType = PPR_KNX_EMI2;
				} else if ((settings.avProtocolTypes & PPR_KNX_EMI1 & 0xFF00) != 0) {
					emiType = PPR_KNX_EMI1;
					protoType = PPR_KNX_EMI1;
				}

				if (emiType == 0)
					throw new IOException("The target host, doesn't support cEMI, EMI2 or EMI1 frame format");

				// Setting the desired port configuration
				client.setPortItem(PORT_ITEM_PROTOCOL, protoType);
				client.setPortItem(PORT_ITEM_LAYER, LAY_LINK);

				// Opened only after protocol and layer are set; received telegrams then reach
				// MyClient.callbackEvent.
				routerId = client.openTelegramRouter(ROUTER_MODE_RCVD, 0x44332211);

				if (log.getDebug())
					log.debug("[EIB Driver] Connected to host " + host, null);

				notifyConnectionState();

			} catch (RuntimeException e) {
				// Both kinds of failure close the client connection before rethrowing, and the
				// Client object is kept for the next attempt.
				log.error("[EIB Driver] Error in connect",e);
				client.disconnect();
				throw e;
			} catch (IOException e) {
				log.error("[EIB Driver] Error in connect",e);
				client.disconnect();
				throw e;
			}
		}
	}

	public final void disconnect() {
		synchronized (sync) {
			if (!isConnected())
				return;

			if (log.getDebug())
				log.debug("[EIB Driver] Disconnecting from Net'n'Node done", null);

			// Router, access port and connection are closed in the reverse order of opening. A
			// failure in any step is logged and does not stop the later ones, so the socket close
			// is still reached.
			if (routerId != 0) {
				try {
					client.closeTelegramRouter(routerId);
				} catch (Throwable t) {
					log.warning("Error when closing driver (telegram router)", t);
				}
			}

			try {
				client.closeAccessPort();
			} catch (Throwable t) {
				log.warning("Error when closing driver (access port)", t);
			}

			try {
				client.disconnect();
			} catch (Throwable t) {
				log.error("Error disconnecting from Net'n'Node tool", t);
			}

			routerId = 0;
			// Dropping the client makes isConnected false and makes the next connect build a fresh
			// MyClient.
			client = null;
		}
		Thread.yield();

		notifyConnectionState();
	}

	public final boolean isConnected() {
		synchronized (sync) {
			return client != null && client.isConnected();
		}
	}

	// -- Public API extensions ------------------------------------------------

	/**
	 * Returns the telegram format used by the bus access device (cEMI, EMI2 or
	 * EMI1 protocol type). This method may be called after connection to EIB
	 * bus has been established.
	 */
	public int getEMIType() {
		// Stays 0 until connect picks a format, and disconnect does not clear it.
		return emiType;
	}

	/**
	 * Re-applies the protocol and link-layer port items that connect set, using the protocol
	 * chosen there; it does not take sync.
	 */
	public void reset() throws IOException, InterruptedException {
		client.setPortItem(PORT_ITEM_PROTOCOL, protoType);
		client.setPortItem(PORT_ITEM_LAYER, LAY_LINK);
	}

}
