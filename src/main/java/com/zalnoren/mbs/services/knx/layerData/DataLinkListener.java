package com.zalnoren.mbs.services.knx.layerData;

import com.zalnoren.mbs.services.knx.cemi.cEMI;

/**
 * Listener of a KNX data link: hears the received frames and the changes of its connection state.
 */
public interface DataLinkListener {
	void frameReceived(AbstractDataLink link, cEMI frame);

	void connectionStateChanged(AbstractDataLink link, boolean connected);
}
