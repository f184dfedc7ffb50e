/*
 * Decodes a port-settings reply from a packet that Packet.read has already filled: the constructor
 * reads sixteen little-endian 32-bit words straight from the packet's raw buffer, and toString
 * lists them for logs.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client;

public class PortSettings {
	public int accessPortID;
	public boolean isOpen;
	public boolean isLocked;
	public int portType;
	public int portNumber;
	public int baudrate;
	public int parity;
	public int portProtocol;
	public int portLayer;
	public int localAddress;
	public int referenceCounter;
	public int routerCount;
	public int romMask;
	public int avProtocolTypes;
	public int interfaceConnState;
	public int busConnState;

	/**
	 * n starts at 1 and is post-incremented, so the words sit at rawData 12 + 4*1 = 16 through 12
	 * + 4*16 = 76, bytes 16..79; the first body word, which Packet reads as functionID and
	 * reserved2, is skipped.
	 */
	PortSettings(Packet pn) {
		int n = 1;
		// get4 returns signed ints, so any word with its top bit set decodes as a negative number.
		this.accessPortID      = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		// isOpen and isLocked are true for any nonzero word, not only for 1.
		this.isOpen            = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++) != 0;
		this.isLocked          = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++) != 0;
		this.portType          = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.portNumber        = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.baudrate          = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.parity            = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.portProtocol      = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.portLayer         = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.localAddress      = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.referenceCounter  = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.routerCount       = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.romMask           = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.avProtocolTypes   = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.interfaceConnState= Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
		this.busConnState      = Packet.get4(pn.rawData, Packet.HEADER_SIZE + 4*n++);
	}
	
	/**
	 * Prints the raw numbers in decimal and the two flags as true or false, without naming any
	 * code.
	 */
	public String toString() {
		return "PortSettings (" +
		    "accessPortID = " + this.accessPortID + ", " +
		    "isOpen = " + this.isOpen + ", " +
		    "isLocked = " + this.isLocked + ", " +
		    "portType = " + this.portType + ", " +
		    "portNumber = " + this.portNumber + ", " +
		    "baudrate = " + this.baudrate + ", " +
		    "parity = " + this.parity + ", " +
		    "portProtocol = " + this.portProtocol + ", " +
		    "portLayer = " + this.portLayer + ", " +
		    "localAddress = " + this.localAddress + ", " +
		    "referenceCounter = " + this.referenceCounter + ", " +
		    "routerCount = " + this.routerCount + ", " +
		    "romMask = " + this.romMask + ", " +
		    "avProtocolTypes = " + this.avProtocolTypes + ", " +
		    "interfaceConnState = " + this.interfaceConnState + ", " +
		    "busConnState = " + this.busConnState + ")";
	}

}
