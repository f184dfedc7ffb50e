package com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client;

import java.io.IOException;

public class TransferPacket
{
	public static final int MAX_PACKET_LENGTH = 128;
	private static final int HEADER_LENGTH = 6 * 4;
	
	public int type;	
	public int protocol;
	public int layer;	
	public int dataLength;	
	public long timeAbsolute;
	public int timeRelative;
	public byte[] data = new byte[MAX_PACKET_LENGTH];

	TransferPacket (Packet p)
	{
		byte[] buf = p.rawData;
		// Fields are read as consecutive 4-byte values following the packet header
		int i = 4;
		// The six fields start at offset 28 (12 + 4 * 4), so dataLength is at 28 and type at 48.
		// They are read in the same order that write() sends them.
		dataLength = Packet.get4 (buf, 12 + i++ * 4);
		timeAbsolute = Packet.get4 (buf, 12 + i++ * 4);
		timeRelative = Packet.get4 (buf, 12 + i++ * 4);
		protocol = Packet.get4 (buf, 12 + i++ * 4);
		layer = Packet.get4 (buf, 12 + i++ * 4);
		type = Packet.get4 (buf, 12 + i++ * 4);
		if (dataLength > 0)
		{
			int offset = 12 + i * 4;
			// Stops arraycopy from running past the buffer. This constructor does not call
			// validate(), so unlisted protocol, layer or type values are kept as received. When
			// dataLength is not positive, data stays the default 128-byte array.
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
		this.type = 65537;
		this.data = data;
		this.dataLength = dataLength;
		validate ();
	}
	
	/**
	 * Throws IllegalArgumentException for an unlisted protocol, layer or type, or for a dataLength
	 * outside 0 to 128 or larger than the data array.
	 */
	public final void validate ()
	{
		switch (protocol)
		{
			case 0:
			case 1:
			case 257:
			case 513:
			case 1025:
				break;
			default :
				throw new IllegalArgumentException ("Invalid protocol");	
		}
		
		switch (layer)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 7:
				break;
			default :
				throw new IllegalArgumentException ("Invalid layer");		
		}
		
		switch (type)
		{
			case 0:
			case 1:
			case 65537:
			case 131073:
			case 262145:
				break;
			default :
				throw new IllegalArgumentException ("Invalid type");	
		}

		//Validate data length
		if (dataLength < 0 || dataLength > MAX_PACKET_LENGTH)
			throw new IllegalArgumentException ("Invalid data length, must be from 0 to " + MAX_PACKET_LENGTH);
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
			// Pads small non-negative bytes to two hex digits, so 5 prints as "05". Negative bytes
			// already give two digits through & 0xff, so -1 prints as "ff".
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
		// Only the low 32 bits of timeAbsolute are sent.
		c.writeInt ((int) timeAbsolute);
		c.writeInt (timeRelative);
		c.writeInt (protocol);
		c.writeInt (layer);			
		c.writeInt (type);
		// The field order must match the reading constructor.
		if (dataLength > 0)
			c.os.write (data, 0, dataLength);
	}

	//Calculates the length of the packet
	final int totalLength () 
	{ 
		// The 24-byte header is the six 4-byte ints that write() sends, so 10 data bytes give a
		// total length of 34.
		return HEADER_LENGTH + dataLength; 
	}

//	=========================== Data Types ================================================

	static final String getTypeString (int type)
	{
		switch (type)
		{			
			case 65537:
				return "KNX_SENT";
			case 131073:
				return "KNX_RCVD";
			case 262145:
				return "KNX_INFO";
			case 1:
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
			case 1:
					return "KNX_UNKNOWN";
			case 257:
					return "KNX_EMI1";
			case 513:
					return "KNX_EMI2";
			case 1025:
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
			case 1: return "BUSMON";
			case 2: return "LINK";
			case 3: return "NETWORK";
			case 4: return "TRANSPORT";
			case 7: return "APPLICATION";
			default: return "UNKNOWN";
		}
	}

}
