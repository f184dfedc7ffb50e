/*
 * Speaks the Net'n'Node server API over a TCP socket. Each outgoing packet is a 12 byte header
 * plus a little-endian body, written under rcvLock and flushed by waitFor, where the caller then
 * blocks for the matching response. A reader thread started by connect parses incoming packets and
 * hands them to gotPackage, which records port, lock and router IDs from responses, confirms and
 * dispatches server-initiated callbacks, and wakes the waiting caller. The port functions need
 * connect and then openAccessPort first, and closeIO forgets all IDs when the connection ends.
 * Subclasses receive telegrams by overriding callbackEvent.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.util.ref.Log;
import com.zalnoren.util.time.Time;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;

public class Client implements Runnable {
    // Access port ID of 0 means "not open"
    private int accessPortID;
    /**
     * Lock handle from the last LOCK_ACCESSPORT response; 0 means unlocked, and that 0 is what
     * setPortItem and sendTelegram send in that case.
     */
    private int lockID;
    private int routerID;

    /**
     * Replaced by each GET_PORTSETTINGS response before the waiting caller is woken.
     */
    private PortSettings portSettings;

    private Thread reader;
    /**
     * Set true by the reader thread as it starts and false by closeIO; connect polls it.
     */
    private boolean connected;

    private Socket socket;
    private InputStream is;
    OutputStream os;

    /**
     * Guards writes to os and the expected-response fields below. The waiting caller releases it
     * inside wait, which lets the reader deliver.
     */
    private final Object rcvLock = new Object();
    private byte rxType;
    private int rxStatus;
    private int rxFunctionID;

    private final Log log;

    public Client() {
	this(null);
    }

    public Client(Log log) {
	// A missing log is replaced, so the debug checks need no null test.
	this.log = (log != null) ? log : new Log(null);
    }

    public final void connect(String host) throws UnknownHostException, IOException {
	connect(host, Constants.SERVERAPI_IP_PORT);
    }

    public final void connect(String host, int port) throws UnknownHostException, IOException {
	socket = new Socket(host, port);
	os = new BufferedOutputStream(socket.getOutputStream(), 2048);
	is = socket.getInputStream();

	// A separate thread reads the incoming stream and dispatches
	// responses and callbacks.
	reader = new Thread(this, "Net'n'Node Protocol Reader");
	reader.start();

	// Waits for up to 100 sleeps of 100 ms, about 10 s, for run to mark the connection live.
	int attempt = 0;
	while (!connected && (attempt < 100)) {
	    try {
		Thread.sleep(100);
		attempt++;
	    } catch (InterruptedException ie) {
		throw new IOException("Interrupted I/O");
	    }
	}

	// The connect request carries an empty body and expects a confirmation with function ID 0.
	sendRequest(Constants.SERVERAPI_PACKET_CONNECT_REQ, Constants.SERVERAPI_PACKET_CONNECT_CON);
    }

    public final void disconnect() {
	if (socket != null) {
	    if (log.getDebug()) {
                log.debug("[N&N] Disconnecting", null);
	    }

	    try {
		// A failed disconnect request is only logged; the socket is closed either way, and closeIO
		// waits for the reader to stop.
		sendRequest(Constants.SERVERAPI_PACKET_DISCONNECT_REQ, Constants.SERVERAPI_PACKET_DISCONNECT_CON);
	    } catch (Throwable t) {
		log.warning("[N&N] Disconnect request failed", t);
	    }

	    closeIO(true);
	}
    }

    public final void openAccessPort(int portType, int portNumber) throws IOException {
	assertConnected();
	// A second open is a no-op; the new ID is stored by gotPackage when the response arrives.
	if (accessPortID == 0) {
	    callFunction(Constants.SERVERAPI_FID_OPEN_ACCESSPORT, 2, portType, portNumber, 0, 0);
	}
    }

    public final void closeAccessPort() throws IOException {
        assertPortOpen();
	callFunction(Constants.SERVERAPI_FID_CLOSE_ACCESSPORT, 1, accessPortID, 0, 0, 0);
    }

    public final int lockAccessPort() throws IOException {
        assertPortOpen();
        if (lockID == 0) {
            callFunction(Constants.SERVERAPI_FID_LOCK_ACCESSPORT, 1, accessPortID, 0, 0, 0);
        }
        // Returns the existing lock without a new call, or else the ID that the response stored.
        return lockID;
    }

    public final void unlockAccessPort() throws IOException {
        assertPortOpen();
        if (lockID != 0) {
            callFunction(Constants.SERVERAPI_FID_UNLOCK_ACCESSPORT, 2, accessPortID, lockID, 0, 0);
            lockID = 0;
        }
    }

    public final int openTelegramRouter(int direction, int filter) throws IOException {
        assertPortOpen();
	callFunction(Constants.SERVERAPI_FID_OPEN_TELROUTER, 3, accessPortID, direction, filter, 0);
        // gotPackage filled routerID in before waitFor returned.
        return routerID;
    }

    public final void closeTelegramRouter(int telRouterID) throws IOException {
        assertPortOpen();
	callFunction(Constants.SERVERAPI_FID_CLOSE_TELROUTER, 2, accessPortID, telRouterID, 0, 0);
    }

    public final void setRouterMode(int telRouterID, int direction) throws IOException {
        assertPortOpen();
	callFunction(Constants.SERVERAPI_FID_SET_ROUTERMODE, 3, accessPortID, telRouterID, direction, 0);
    }

    public final void setPortItem(int item, int value) throws IOException {
	// Sends four parameters: the access port, the current lock (0 if none), the item and the
	// value.
	callFunction(Constants.SERVERAPI_FID_SET_PORTITEM, 4, accessPortID, lockID, item, value);
    }

    public final PortSettings getPortSettings() throws IOException {
	callFunction(Constants.SERVERAPI_FID_GET_PORTSETTINGS, 1, accessPortID, 0, 0, 0);
	return portSettings;
    }

    public final void sendTelegram(TransferPacket tp) throws IOException {
        tp.validate();
	if (log.getDebug()) {
            log.debug("[N&N] Sending telegram: " + tp, null);
	}

	// The 12 body bytes ahead of the telegram are the function ID, a zero short, the access port
	// ID and the lock ID.
	int len = 12 + tp.totalLength();
	int functionID = Constants.SERVERAPI_FID_SEND_TELEGRAM;

	synchronized (rcvLock) {
	    writeHeader(Constants.SERVERAPI_PACKET_DATA_REQ, len);
	    writeShort(functionID);
	    writeShort(0);
	    writeInt(accessPortID);
	    writeInt(lockID);

	    tp.write(this);
	    // A telegram send waits for a DATA_RES like any function call, so a slow server holds up
	    // the sender for up to the timeout.
	    waitFor(Constants.SERVERAPI_PACKET_DATA_RES, functionID, false);
	}
    }

    public final boolean isConnected() {
	return connected;
    }

    // -- Callback Behavior implementation -------------------------------------

    protected void callbackEvent(int targetID, TransferPacket packet) {
	if (log.getDebug()) {
            log.debug("[N&N] Callback Event, target = " + targetID + ", packet = " + packet, null);
	}
    }

    protected void callbackExtend(int targetID, int msgID, int targetInfo, byte[] data) {
	if (log.getDebug()) {
            log.debug("[N&N] callbackExtend(messageTargetID = 0x" + Integer.toHexString(targetID) + ", messageID = 0x"
                    + Integer.toHexString(msgID) + ", messageParameter = 0x" + Integer.toHexString(targetInfo)
                    + ", data = " + KnxUtil.toHex(data) + ")", null);
	}
    }

    // -- I/O ------------------------------------------------------------------

    protected final void gotPackage(Packet p) {
	if (log.getDebug())
            log.debug("[N&N] Received " + p, null);

        switch (p.type) {
        case Constants.SERVERAPI_PACKET_DATA_REQ:
	    // A message that the server sent to us, try to confirm it. Requests are written under
	    // rcvLock too, so the two never mix on the stream.
	    try {
		synchronized (rcvLock) {
                    // The confirmation body is 4 bytes: the echoed function ID and a zero short.
                    writeHeader(Constants.SERVERAPI_PACKET_DATA_CON, 4);
                    writeShort(p.functionID);
		    writeShort(0);
		    os.flush();
		}
	    } catch (Throwable t) {
		log.warning("[N&N] Error sending SERVERAPI_PACKET_DATA_CON", t);
	    }

	    // Server requests with any other function ID are confirmed but otherwise ignored.
	    if (Constants.SERVERAPI_FID_CALLBACK_EVENT == p.functionID) {
		int targetID = p.parameter1;
		int msgID = p.parameter2;
		int targetInfo = p.parameter3;

		if (msgID == Constants.EVENT_NEW_TELEGRAM) {
		    callbackEvent(targetID, new TransferPacket(p));
		} else {
		    // Payload follows the 28 byte header and parameters
		    int dataLength = p.bodyLength - 16;
		    if (dataLength < 0 || p.rawData == null || dataLength > p.rawData.length - 28) {
			log.warning("[N&N] Invalid callback data length, body length = " + p.bodyLength, null);
		    } else {
			byte[] data = new byte[dataLength];
			System.arraycopy(p.rawData, 28, data, 0, dataLength);

			callbackExtend(targetID, msgID, targetInfo, data);
		    }
		}
	    }
	    // Server requests return here, so they never wake a waiting caller.
	    return;

        case Constants.SERVERAPI_PACKET_DATA_RES:
	    switch (p.functionID) {
            case Constants.SERVERAPI_FID_OPEN_ACCESSPORT:
		// IDs are stored here before the notify below, so the caller can read them as soon as
		// callFunction returns.
		accessPortID = p.parameter1;
		break;
            case Constants.SERVERAPI_FID_CLOSE_ACCESSPORT:
		accessPortID = 0;
		break;
            case Constants.SERVERAPI_FID_OPEN_TELROUTER:
		routerID = p.parameter1;
		break;
            case Constants.SERVERAPI_FID_CLOSE_TELROUTER:
		routerID = 0;
		break;
            case Constants.SERVERAPI_FID_LOCK_ACCESSPORT:
		lockID = p.parameter1;
		break;
            case Constants.SERVERAPI_FID_UNLOCK_ACCESSPORT:
		lockID = 0;
		break;
            case Constants.SERVERAPI_FID_GET_PORTSETTINGS:
		portSettings = new PortSettings(p);
		break;
	    }
	    break;
	}

	synchronized (rcvLock) {
            // Only a packet with the expected type and function ID ends the wait. Anything else is
            // logged, and the waiter keeps its timeout status.
            if (rxType != p.type || rxFunctionID != p.functionID) {
                log.warning("[N&N] Expected RX type = " + Packet.getType(rxType) + ", actual type = "
                        + Packet.getType(p.type) + ", expected function ID = " + rxFunctionID + ", actual is "
                        + p.functionID, null);
            } else {
                rxStatus = p.status;
                rcvLock.notifyAll();
            }
	}
    }

    /**
     * Little-endian: the low byte goes first, so 0x01020304 is written as 04 03 02 01.
     */
    final void writeInt(int val) throws IOException {
	os.write((val >>> 0) & 0xFF);
	os.write((val >>> 8) & 0xFF);
	os.write((val >>> 16) & 0xFF);
	os.write((val >>> 24) & 0xFF);
    }

    final void writeShort(int val) throws IOException {
	// Only the low 16 bits are written, low byte first.
	os.write(val >>> 0 & 0xFF);
	os.write(val >>> 8 & 0xFF);
    }

    /** Sends the header of a packet */
    private final void writeHeader(byte type, int length) throws IOException {
        if (log.getDebug()) {
            log.debug("[N&N] Sending " + Packet.getType(type) + ", length = " + length, null);
        }
        // Header layout is packet ID (4 bytes), version (1), type (1), a zero short, the body
        // length as 16 bits and a zero short, 12 bytes in all.
        writeInt(Constants.SERVERAPI_PACKET_ID);
        os.write(Constants.SERVERAPI_VERSION);
        os.write(type);
        writeShort(0);
        writeShort(0xFFFF & length);
        writeShort(0);
    }

    private final void sendRequest(byte type, byte confirmType) throws IOException {
	synchronized (rcvLock) {
	    writeHeader(type, 0);
	    waitFor(confirmType, 0, true);
	}
    }

    private final void callFunction(int fid, int params, int p1, int p2, int p3, int p4) throws IOException {
        if (log.getDebug())
	    log.debug("[N&N] Calling Function " + Packet.getFunction(fid) + " -> " + "params=" + params + ", p1=" + p1
		    + ", p2=" + p2 + ", p3=" + p3 + ", p4=" + p4, null);

	synchronized (rcvLock) {
	    // The body length is 4 bytes for the function ID and its pad plus 4 per parameter, so
	    // params = 2 gives 12. Only the first params of p1..p4 are written.
	    writeHeader(Constants.SERVERAPI_PACKET_DATA_REQ, (params + 1) * 4);
	    writeShort(fid);
	    writeShort(0);

	    if (params > 0)
		writeInt(p1);

	    if (params > 1)
		writeInt(p2);

	    if (params > 2)
		writeInt(p3);

	    if (params > 3)
		writeInt(p4);

	    waitFor(Constants.SERVERAPI_PACKET_DATA_RES, fid, false);
	}
    }

    private final void waitFor(byte expectType, int expectFunctionID, boolean noFID) throws IOException {

	long start = Time.getTick();
        int status;

	synchronized (rcvLock) {
            // The expectations are set while the caller still holds rcvLock from writing, so the
            // reader cannot match this response until wait releases the lock.
            rxType = expectType;
            rxFunctionID = expectFunctionID;
            // Preset so that getting no matching response within the interval shows up as a
            // timeout status.
            rxStatus = Constants.ERROR_SERVERAPI_TIMEOUT;
	    os.flush();

	    try {
                // Returns on notifyAll from gotPackage or after SERVERAPI_TIMEOUT_INTERVAL
                // milliseconds.
                rcvLock.wait(Constants.SERVERAPI_TIMEOUT_INTERVAL);
	    } catch (InterruptedException ie) {
		// the status check below reports the missing response
	    }

            status = rxStatus;
	}

	if (log.getDebug()) {
	    long duration = Time.getTick() - start;
	    log.debug("[N&N] Passed " + duration + " milliseconds in waiting for type = " + Packet.getType(expectType)
                    + ", status = " + ProtocolException.getStatus(status), null);
	}

        // Any status other than NOERROR becomes a ProtocolException, whether it is the preset
        // timeout or the status the server put in its packet.
        if (status != Constants.ERROR_SERVERAPI_NOERROR) {
	    throw new ProtocolException(noFID ? "Error receiving confirmation" : "Error receiving response", status);
        }
    }

    private final void assertConnected() throws ProtocolException {
        if (!connected) {
            throw new ProtocolException("not connected", Constants.ERROR_SERVERAPI_NOTCONNECTED);
        }
    }

    private final void assertPortOpen() throws ProtocolException {
        assertConnected();
        if (accessPortID == 0) {
            // A closed port is reported as an unchecked exception rather than a ProtocolException.
            throw new IllegalStateException("Access Port is not opened");
        }
    }

    private final void closeIO(boolean waitForReader) {
	// Cleared before closing so that the reader loop stops and its catch does not log the
	// resulting stream error.
	connected = false;
	Thread reader;
	// The reader and a disconnecting caller may both get here: the first one closes the I/O.
	synchronized (this) {
	    // When the reader and a disconnecting caller both get here, the second one finds socket
	    // null and returns.
	    if (socket == null)
		return;
        try {
	    is.close();
        } catch (IOException ex) {}
        try {
	    os.close();
        } catch (IOException ex) {}

        try {
	    socket.close();
	} catch (IOException ex) {
	}

	reader = this.reader;
	this.reader = null;

	// Set all possible to null, and forget the IDs, which a new connection doesn't know
	socket = null;
	is = null;
	os = null;
	// These IDs belong to the closed session, so they are reset before any later connect.
	accessPortID = lockID = routerID = 0;
	}

        // The reader passes false because it cannot join itself; disconnect waits up to 1 s for it
        // and then interrupts it.
        if (waitForReader && reader != null && reader.isAlive()) {
	    try {
		reader.join(1000);
	    } catch (InterruptedException ie) {
	    }

	    if (reader.isAlive()) {
		reader.interrupt();
	    }
	}
    }

    public final void run() {
	// Marks the connection live, which releases the polling loop in connect.
	connected = true;
	// One Packet is refilled for every read, so handlers take what they need during gotPackage.
	Packet packet = new Packet(log);

	try {

            while (socket != null && connected) {
		// A false return from read means end of stream; closeIO then clears socket and connected,
		// which ends the loop.
		if (packet.read(is)) {
		    gotPackage(packet);
		} else {
                    if (log.getDebug()) {
                        log.debug("[N&N] Connection closed.", null);
                    }
		    closeIO(false);
		}
	    }

	} catch (Throwable t) {
	    if (connected) {
                log.warning("[N&N] Error reading stream, closing connection", t);
	    }
	    closeIO(false);
	}
    }
}
