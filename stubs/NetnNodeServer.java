/*
 * A stand-in for a Net'n'Node server, the gateway between TCP and the KNX bus: a device that can't
 * be had here. It speaks the server API as the data link's client uses it, keeps access ports and
 * telegram routers, and plays the bus: a telegram sent by one connection reaches the routers of
 * the others. It does not convert between frame formats, so all links on it should use one format,
 * and it refuses a telegram tagged with another format than the one set on its port.
 *
 * Run: java stubs/NetnNodeServer.java [port] [avProtocolTypes]   (defaults 21444 and 0x0701)
 * Each line typed on standard input is a frame from the bus in hex; "event ID HEX" sends an event
 * with that message ID and data instead.
 */
package stubs;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class NetnNodeServer implements Runnable {
	static final int PACKET_ID = 0x6E457A57;
	static final int CONNECT_REQ = 1, CONNECT_CON = 2, DISCONNECT_REQ = 3, DISCONNECT_CON = 4;
	static final int DATA_REQ = 5, DATA_CON = 6, DATA_RES = 7;

	static final int OPEN_ACCESSPORT = 2, CLOSE_ACCESSPORT = 3, OPEN_TELROUTER = 4, CLOSE_TELROUTER = 5;
	static final int SET_ROUTERMODE = 6, SEND_TELEGRAM = 7, SET_PORTITEM = 8, LOCK_ACCESSPORT = 9;
	static final int UNLOCK_ACCESSPORT = 10, GET_PORTSETTINGS = 11, CALLBACK_EVENT = 13;
	static final String[] FUNCTIONS = { "", "", "OPEN_ACCESSPORT", "CLOSE_ACCESSPORT", "OPEN_TELROUTER",
			"CLOSE_TELROUTER", "SET_ROUTERMODE", "SEND_TELEGRAM", "SET_PORTITEM", "LOCK_ACCESSPORT",
			"UNLOCK_ACCESSPORT", "GET_PORTSETTINGS" };

	static final int ERROR_SERVERAPI_FID_UNKNOWN = 0x05;
	static final int ERR_UNKNOWN_PORT_TYPE = 0x101, ERR_PORT_NOT_FOUND = 0x102, ERR_NO_UNLOCK_PERMISSION = 0x109;
	static final int ERR_UNKNOWN_PORT_ID = 0x131, ERR_UNKNOWN_ROUTER_ID = 0x132, ERR_SERVICE_UNEXPECTED_EMITYPE = 0x160;

	static final int ROUTER_MODE_SENT = 0x00010000, ROUTER_MODE_RCVD = 0x00020000;
	static final int TEL_TYPE_KNX_SENT = 0x00010001, TEL_TYPE_KNX_RCVD = 0x00020001;
	static final int EVENT_NEW_TELEGRAM = 0x0419;
	static final int PPR_KNX_EMI1 = 0x0101;

	class Port {
		int id, type, number, protocol, layer, lock;
		Connection owner;
	}

	class Router {
		int id, mode, filter;
		Port port;
	}

	private final ServerSocket server;
	private final Thread acceptor;
	private final int avProtocolTypes;
	private int nextId = 1;
	private final Vector connections = new Vector();
	// ID -> Port, ID -> Router
	private final Hashtable ports = new Hashtable();
	private final Hashtable routers = new Hashtable();

	public NetnNodeServer(int port, int avProtocolTypes) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.avProtocolTypes = avProtocolTypes;
		acceptor = new Thread(this, "Net'n'Node stand-in");
		acceptor.start();
	}

	public void run() {
		try {
			while (true) {
				Connection c = new Connection(server.accept());
				connections.add(c);
				Thread t = new Thread(c, "Net'n'Node stand-in " + c);
				t.setDaemon(true);
				t.start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	public void close() throws IOException, InterruptedException {
		server.close();
		// the port is free only once the accepting thread has left accept
		acceptor.join();
		Object[] all = connections.toArray();
		for (int i = 0; i < all.length; i++)
			((Connection) all[i]).socket.close();
	}

	/** A frame from the bus, without its length byte, to every router that has RCVD. */
	public synchronized void frame(byte[] frame) {
		byte[] data = new byte[frame.length + 1];
		data[0] = (byte) frame.length;
		System.arraycopy(frame, 0, data, 1, frame.length);
		System.out.println("bus frame " + hex(data));
		route(null, data);
	}

	/** An event other than New Telegram to every router that has RCVD. */
	public synchronized void event(int messageId, byte[] data) {
		System.out.println("event 0x" + Integer.toHexString(messageId) + " " + hex(data));
		for (Iterator i = routers.values().iterator(); i.hasNext();) {
			Router r = (Router) i.next();
			if ((r.mode & ROUTER_MODE_RCVD) != 0)
				callback(r, messageId, data);
		}
	}

	class Connection implements Runnable {
		final Socket socket;
		private final OutputStream out;

		Connection(Socket socket) throws IOException {
			this.socket = socket;
			this.out = socket.getOutputStream();
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(socket.getInputStream());
				byte[] header = new byte[12];
				while (true) {
					in.readFully(header);
					ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
					byte[] body = new byte[h.getShort(8) & 0xFFFF];
					in.readFully(body);
					received(this, header[5], ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN));
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				closed(this);
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		/** Each packet goes out in one write. */
		synchronized void send(int type, int status, byte[] body) throws IOException {
			ByteBuffer b = buffer(12 + body.length);
			b.putInt(PACKET_ID).put((byte) 0x10).put((byte) type).putShort((short) status);
			b.putShort((short) body.length).putShort((short) 0).put(body);
			out.write(b.array());
			out.flush();
		}

		public String toString() {
			return "client " + socket.getPort();
		}
	}

	static ByteBuffer buffer(int size) {
		return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
	}

	synchronized void received(Connection c, int type, ByteBuffer body) throws IOException {
		switch (type) {
		case CONNECT_REQ:
			System.out.println(c + " connects");
			c.send(CONNECT_CON, 0, new byte[0]);
			break;
		case DISCONNECT_REQ:
			System.out.println(c + " disconnects");
			c.send(DISCONNECT_CON, 0, new byte[0]);
			break;
		case DATA_REQ:
			call(c, body);
			break;
		case DATA_CON:
			break;
		default:
			System.out.println(c + " sent an unknown packet type " + type);
		}
	}

	private static int param(ByteBuffer body, int n) {
		return body.limit() >= 4 * n + 4 ? body.getInt(4 * n) : 0;
	}

	private void call(Connection c, ByteBuffer body) throws IOException {
		int fid = body.getShort(0) & 0xFFFF;
		int p1 = param(body, 1), p2 = param(body, 2), p3 = param(body, 3), p4 = param(body, 4);
		Port port = (Port) ports.get(Integer.valueOf(p1));
		Router router = (Router) routers.get(Integer.valueOf(p2));
		if (router != null && router.port != port)
			router = null;
		int status = 0;
		int[] result = new int[0];

		if (fid < OPEN_ACCESSPORT || fid > GET_PORTSETTINGS) {
			status = ERROR_SERVERAPI_FID_UNKNOWN;
		} else if (fid == OPEN_ACCESSPORT) {
			if (p1 != 0x0101 && p1 != 0x0104 && p1 != 0x0201) {
				status = ERR_UNKNOWN_PORT_TYPE;
			} else if (p2 < 1 || p2 > 4) {
				status = ERR_PORT_NOT_FOUND;
			} else {
				port = new Port();
				port.id = nextId++;
				port.type = p1;
				port.number = p2;
				port.owner = c;
				ports.put(Integer.valueOf(port.id), port);
				result = new int[] { port.id };
			}
		} else if (port == null) {
			status = ERR_UNKNOWN_PORT_ID;
		} else if ((fid == CLOSE_TELROUTER || fid == SET_ROUTERMODE) && router == null) {
			status = ERR_UNKNOWN_ROUTER_ID;
		} else {
			switch (fid) {
			case CLOSE_ACCESSPORT:
				closePort(port);
				break;
			case LOCK_ACCESSPORT:
				port.lock = nextId++;
				result = new int[] { port.lock };
				break;
			case UNLOCK_ACCESSPORT:
				if (p2 != port.lock)
					status = ERR_NO_UNLOCK_PERMISSION;
				else
					port.lock = 0;
				break;
			case OPEN_TELROUTER:
				router = new Router();
				router.id = nextId++;
				router.port = port;
				router.mode = p2;
				router.filter = p3;
				routers.put(Integer.valueOf(router.id), router);
				result = new int[] { router.id };
				break;
			case CLOSE_TELROUTER:
				routers.remove(Integer.valueOf(router.id));
				break;
			case SET_ROUTERMODE:
				router.mode = p3;
				break;
			case SET_PORTITEM:
				if (p3 == 3)
					port.protocol = p4;
				else if (p3 == 4)
					port.layer = p4;
				break;
			case GET_PORTSETTINGS:
				int routerCount = 0;
				for (Iterator i = routers.values().iterator(); i.hasNext();)
					if (((Router) i.next()).port == port)
						routerCount++;
				result = new int[] { port.id, 1, port.lock != 0 ? 1 : 0, port.type, port.number, 9600, 2,
						port.protocol, port.layer, 0x1101, 1, routerCount, 0, avProtocolTypes, 1, 1 };
				break;
			case SEND_TELEGRAM:
				// 12 bytes of function ID, access port and lock, then the transfer packet: its
				// data length, five more values and the data. Its protocol must be the port's one.
				if (port.protocol != 0 && body.getInt(24) != port.protocol) {
					status = ERR_SERVICE_UNEXPECTED_EMITYPE;
					break;
				}
				byte[] data = new byte[body.getInt(12)];
				body.position(36);
				body.get(data);
				System.out.println(c + " SEND_TELEGRAM " + hex(data));
				// The callbacks go out before the response, while the sender waits for it.
				route(port, data);
				break;
			}
		}
		System.out.println(c + " " + FUNCTIONS[fid < FUNCTIONS.length ? fid : 0] + "(" + fid + ") 0x"
				+ Integer.toHexString(p1) + " 0x" + Integer.toHexString(p2) + " 0x" + Integer.toHexString(p3)
				+ " 0x" + Integer.toHexString(p4) + " -> status 0x" + Integer.toHexString(status));

		ByteBuffer response = buffer(4 + 4 * result.length);
		response.putShort((short) fid).putShort((short) 0);
		for (int i = 0; i < result.length; i++)
			response.putInt(result[i]);
		c.send(DATA_RES, status, response.array());
	}

	/**
	 * A telegram from the port of a connection (null from the bus) goes as received to the routers
	 * of the other connections, its L_Data.req turned into their L_Data.ind, and unchanged as sent
	 * to the routers of its own port.
	 */
	private void route(Port from, byte[] data) {
		for (Iterator i = routers.values().iterator(); i.hasNext();) {
			Router r = (Router) i.next();
			if ((from == null || r.port.owner != from.owner) && (r.mode & ROUTER_MODE_RCVD) != 0) {
				byte[] ind = (byte[]) data.clone();
				if (ind.length > 1 && ind[1] == 0x11)
					ind[1] = (byte) (r.port.protocol == PPR_KNX_EMI1 ? 0x49 : 0x29);
				callback(r, EVENT_NEW_TELEGRAM, telegram(r.port, TEL_TYPE_KNX_RCVD, ind));
			} else if (r.port == from && (r.mode & ROUTER_MODE_SENT) != 0) {
				callback(r, EVENT_NEW_TELEGRAM, telegram(r.port, TEL_TYPE_KNX_SENT, data));
			}
		}
	}

	private static byte[] telegram(Port port, int type, byte[] data) {
		ByteBuffer b = buffer(24 + data.length);
		b.putInt(data.length).putInt((int) System.currentTimeMillis()).putInt(0);
		b.putInt(port.protocol).putInt(port.layer).putInt(type).put(data);
		return b.array();
	}

	private void callback(Router r, int messageId, byte[] data) {
		ByteBuffer b = buffer(16 + data.length);
		b.putShort((short) CALLBACK_EVENT).putShort((short) 0).putInt(r.id).putInt(messageId).putInt(0).put(data);
		try {
			r.port.owner.send(DATA_REQ, 0, b.array());
		} catch (IOException e) {
			System.out.println("Cannot reach " + r.port.owner + ": " + e);
		}
	}

	private void closePort(Port port) {
		ports.remove(Integer.valueOf(port.id));
		for (Iterator i = routers.values().iterator(); i.hasNext();)
			if (((Router) i.next()).port == port)
				i.remove();
	}

	synchronized void closed(Connection c) {
		connections.remove(c);
		for (Iterator i = new Vector(ports.values()).iterator(); i.hasNext();) {
			Port port = (Port) i.next();
			if (port.owner == c)
				closePort(port);
		}
		System.out.println(c + " closed");
	}

	static String hex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < data.length; i++)
			sb.append(i > 0 ? " " : "").append(Integer.toHexString((data[i] & 0xFF) | 0x100).substring(1));
		return sb.toString();
	}

	static byte[] unhex(String text) {
		String s = text.replaceAll("\\s", "");
		if (s.length() % 2 != 0)
			throw new IllegalArgumentException("odd number of hex digits");
		byte[] data = new byte[s.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.decode(args[0]).intValue() : 21444;
		int avProtocolTypes = args.length > 1 ? Integer.decode(args[1]).intValue() : 0x0701;
		NetnNodeServer server = new NetnNodeServer(port, avProtocolTypes);
		System.out.println("Net'n'Node stand-in on localhost:" + port + ", avProtocolTypes 0x"
				+ Integer.toHexString(avProtocolTypes));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			line = line.trim();
			try {
				if (line.startsWith("event ")) {
					String[] parts = line.split("\\s+", 3);
					server.event(Integer.decode(parts[1]).intValue(), unhex(parts.length > 2 ? parts[2] : ""));
				} else if (line.length() > 0) {
					server.frame(unhex(line));
				}
			} catch (RuntimeException e) {
				System.out.println("Not a frame or event: " + e.getMessage());
			}
		}
	}
}
