/*
 * Holds one telegram record made of six integer fields (data length, absolute and relative time,
 * protocol, layer, type) followed by a payload. The package-private constructor parses it from a
 * received Packet's raw buffer, and the public one builds it from caller values and validates
 * them. write sends the fields in the same order to a Client, totalLength sizes the result, and
 * toString renders it using the name lookups at the end.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client;

import java.io.IOException;

public class TransferPacket
{
	/**
	 * Upper bound that validate enforces on dataLength; it also sizes the default payload array.
	 */
	public static final int MAX_PACKET_LENGTH = 128;
	/**
	 * Counts the six int fields that write emits before the payload.
	 */
	private static final int HEADER_LENGTH = 6 * 4;
	
	public int type;	
	public int protocol;
	public int layer;	
	public int dataLength;	
	public long timeAbsolute;
	public int timeRelative;
	/**
	 * Replaced by an exact-size copy when a parsed packet has payload; otherwise a parsed packet
	 * keeps this 128-byte default.
	 */
	public byte[] data = new byte[MAX_PACKET_LENGTH];

	/**
	 * Does not call validate, so parsed protocol, layer and type values are accepted as received.
	 */
	TransferPacket (Packet p)
	{
		byte[] buf = p.rawData;
		// Fields are read as consecutive 4-byte values following the packet header
		int i = 4;
		// Starting at i = 4 skips 16 bytes after the header, so the fields sit at HEADER_SIZE +
		// 16, +20, … +36.
		dataLength = Packet.get4 (buf, Packet.HEADER_SIZE + i++ * 4);
		timeAbsolute = Packet.get4 (buf, Packet.HEADER_SIZE + i++ * 4);
		timeRelative = Packet.get4 (buf, Packet.HEADER_SIZE + i++ * 4);
		protocol = Packet.get4 (buf, Packet.HEADER_SIZE + i++ * 4);
		layer = Packet.get4 (buf, Packet.HEADER_SIZE + i++ * 4);
		type = Packet.get4 (buf, Packet.HEADER_SIZE + i++ * 4);
		if (dataLength > 0)
		{
			// After six reads i is 10, so the payload starts at HEADER_SIZE + 40.
			int offset = Packet.HEADER_SIZE + i * 4;
			// Rejects a declared length larger than the bytes remaining, before arraycopy would
			// read past the buffer.
			if (dataLength > buf.length - offset)
				throw new IllegalArgumentException ("Data Length exceeds packet buffer");
			data = new byte[dataLength];
			System.arraycopy (buf, offset, data, 0, dataLength);
		}
	}

	public TransferPacket (int protocol, int layer, byte[] data, int dataLength)
	{	
		this.protocol = protocol;
		this.layer = layer;
		//Default type request (KNX_SENT)
		this.type = Constants.TEL_TYPE_KNX_SENT;
		// The caller's array is stored as given and may be null; validate allows that.
		this.data = data;
		this.dataLength = dataLength;
		validate ();
	}
	
	/**
	 * Checks protocol, layer and type in that order, then the length, and throws on the first
	 * value outside its accepted set.
	 */
	public final void validate ()
	{
		switch (protocol)
		{
			case Constants.PPR_UNKNOWN:
			case Constants.PPR_KNX_UNKNOWN:
			case Constants.PPR_KNX_EMI1:
			case Constants.PPR_KNX_EMI2:
			case Constants.PPR_KNX_EMIC:
				break;
			default :
				throw new IllegalArgumentException ("Invalid protocol");	
		}
		
		switch (layer)
		{
			case Constants.LAY_NONE:
			case Constants.LAY_BUSMON:
			case Constants.LAY_LINK:
			case Constants.LAY_NETWORK:
			case Constants.LAY_TRANSPORT:
			case Constants.LAY_APPLICATION:
				break;
			default :
				throw new IllegalArgumentException ("Invalid layer");		
		}
		
		switch (type)
		{
			case Constants.TEL_TYPE_UNKNOWN:
			case Constants.TEL_TYPE_KNX:
			case Constants.TEL_TYPE_KNX_SENT:
			case Constants.TEL_TYPE_KNX_RCVD:
			case Constants.TEL_TYPE_KNX_INFO:
				break;
			default :
				throw new IllegalArgumentException ("Invalid type");	
		}

		//Validate data length
		if (dataLength < 0 || dataLength > MAX_PACKET_LENGTH)
			throw new IllegalArgumentException ("Invalid data length, must be from 0 to " + MAX_PACKET_LENGTH);
		// dataLength may be smaller than the array, so only a prefix is used.
		if (data != null && dataLength > data.length)
			throw new IllegalArgumentException ("Data Length exceeds data buffer");		
	}
	
	public String toString ()
	{
		StringBuffer buffer = new StringBuffer ();
		buffer.append ("TransferPacket (")
		.append ("timeAbsolute = ").append (timeAbsolute).append (", ")
		.append ("timeRelative = ").append (timeRelative).append (", ")
		.append ("type = ").append (getTypeString (type)).append (", ")		
		.append ("protocol = ").append (getProtocolString (protocol)).append (", ")
		.append ("layer = ").append (getLayerString (layer)).append (", ")
		.append ("dataLength = ").append (dataLength).append (", ")
		.append ("data = ");
		for (int i = 0; i < dataLength; i++)
		{
			// Pads bytes 0 to 15 so each prints as two hex digits, e.g. 0x0A gives "0a"; negative
			// bytes masked to 0x80 to 0xff are already two digits.
			if (data[i] >= 0 && data[i] < 0x10)
			{
				buffer.append('0');
			}
			buffer.append(Integer.toHexString (data[i] & 0xff)).append (' ');
		}
		buffer.append (')');
		return buffer.toString ();
	}

	// Sends packet to MBS
	// @param c Client for MBS connection
	// @throws IOException
	final void write (Client c) throws IOException 
	{ 
		c.writeInt (dataLength);
		// The cast keeps only the low 32 bits of timeAbsolute.
		c.writeInt ((int) timeAbsolute);
		c.writeInt (timeRelative);
		c.writeInt (protocol);
		c.writeInt (layer);			
		c.writeInt (type);
		// Writes only the first dataLength bytes, straight to the client's stream.
		if (dataLength > 0)
			c.os.write (data, 0, dataLength);
	}

	//Calculates the length of the packet
	final int totalLength () 
	{ 
		// For example, a dataLength of 10 gives 24 + 10 = 34.
		return HEADER_LENGTH + dataLength; 
	}

//	=========================== Data Types ================================================

	static final String getTypeString (int type)
	{
		// Any value without a case, including TEL_TYPE_UNKNOWN, falls to "UNKNOWN".
		switch (type)
		{			
			case Constants.TEL_TYPE_KNX_SENT:
				return "KNX_SENT";
			case Constants.TEL_TYPE_KNX_RCVD:
				return "KNX_RCVD";
			case Constants.TEL_TYPE_KNX_INFO:
				return "KNX_INFO";
			case Constants.TEL_TYPE_KNX:
				return "KNX";
			default:
				return "UNKNOWN";
		}
	}

//	=========================== Protocols ================================================

	static final String getProtocolString(int protocolType)
	{
		switch (protocolType)
		{
			case Constants.PPR_KNX_UNKNOWN:
					return "KNX_UNKNOWN";
			case Constants.PPR_KNX_EMI1:
					return "KNX_EMI1";
			case Constants.PPR_KNX_EMI2:
					return "KNX_EMI2";
			case Constants.PPR_KNX_EMIC:
					return "KNX_EMIC";
			default:
					return "UNKNOWN";
		}
	}

//	=========================== Layers ================================================

	static final String getLayerString(int layerType)
	{
		switch (layerType)
		{
			case Constants.LAY_BUSMON: return "BUSMON";
			case Constants.LAY_LINK: return "LINK";
			case Constants.LAY_NETWORK: return "NETWORK";
			case Constants.LAY_TRANSPORT: return "TRANSPORT";
			case Constants.LAY_APPLICATION: return "APPLICATION";
			default: return "UNKNOWN";
		}
	}

}
