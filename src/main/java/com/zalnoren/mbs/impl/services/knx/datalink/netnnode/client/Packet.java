/*
 * Reads one framed message from a byte stream and decodes its header and body fields. read zeroes
 * every field, then readHeader pulls exactly 12 bytes into a reusable buffer, decodes them
 * little-endian and rejects a wrong signature, version or oversized body length; only then does
 * readBody pull the body and decode a function ID, a reserved word and five 32-bit parameters from
 * its first 24 bytes. Failures to read or validate are logged and returned as false, while stream
 * errors propagate as IOException. The buffer keeps its bytes after read, so PortSettings can
 * decode more fields from it.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client;

import com.zalnoren.mbs.services.knx.KnxUtil;
import com.zalnoren.util.ref.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

class Packet implements Constants {

	/**
	 * Header and body together: 16*1024 = 16384 bytes, which leaves at most 16384 - 12 = 16372
	 * bytes for a body.
	 */
	static final int MAX_PACKET_SIZE = 16*1024;
	static final int HEADER_SIZE = 12;

//********** Members fields
	// Helper object:
	private Log log;

	// Packet header:
	long timestamp;
	int signature;
	int version;
	int type;
	int status; // => see ProtocolException.ERR_XXX
	int bodyLength;
	int reserved1;

	/**
	 * Allocated by the first read and overwritten by each later read, so values PortSettings
	 * decodes from it must be taken before the next read.
	 */
	byte[] rawData; // [MAX_PACKET_SIZE bytes]

	// Packet body:
	int functionID;
	int reserved2;

	// Application parameters:
	int parameter1;
	int parameter2;
	int parameter3;
	int parameter4;
	int parameter5;

	Packet(Log log) {
		this.log = log;
	}

	/**
	 * Returns true only when a valid header and the whole body were read; false means the stream
	 * ended or the header was rejected (already logged), and I/O errors propagate.
	 */
	boolean read(InputStream is) throws IOException {
		// Taken before any byte arrives, so it marks when reading began, including time spent
		// waiting for data.
		this.timestamp  = System.currentTimeMillis();

		// Zeroing first means a packet without a body, or a failed read, shows zeros instead of
		// the previous packet's values.
		this.signature  = this.version  = this.type = this.status = 0;
		this.bodyLength = this.reserved1 = 0;
		this.functionID = this.reserved2 = 0;
		this.parameter1 = this.parameter2 = this.parameter3
		                = this.parameter4 = this.parameter5 = 0;

		// Init raw data buffer:
		if (this.rawData == null)
			this.rawData = new byte[MAX_PACKET_SIZE];

		// The && short-circuits, so no body bytes are consumed after a header that failed to read
		// or validate.
		return
		    readHeader(is) &&
		    readBody(is);
	}

	static final int get2(byte[] b, int pos) {
		return (
			(b[pos+0]&0xFF) << 0 |
			(b[pos+1]&0xFF) << 8
			) & 0xFFFF;
	}

	/**
	 * The top byte lands in the sign bit, so bytes 00 00 00 80 decode as Integer.MIN_VALUE; get2,
	 * by contrast, always yields 0..65535.
	 */
	static final int get4(byte[] b, int pos) {
		return (
			(b[pos+3]&0xFF) << 24 |
			(b[pos+2]&0xFF) << 16 |
			(b[pos+1]&0xFF) <<  8 |
			(b[pos+0]&0xFF) <<  0);
	}

	static final String getType(int type) {
		switch (type) {
			case SERVERAPI_PACKET_CONNECT_REQ    : return "CONNECT_REQ";
			case SERVERAPI_PACKET_CONNECT_CON    : return "CONNECT_CON";
			case SERVERAPI_PACKET_DISCONNECT_REQ : return "DISCONNECT_REQ";
			case SERVERAPI_PACKET_DISCONNECT_CON : return "DISCONNECT_CON";
			case SERVERAPI_PACKET_DATA_REQ       : return "DATA_REQ";
			case SERVERAPI_PACKET_DATA_CON       : return "DATA_CON";
			case SERVERAPI_PACKET_DATA_RES       : return "DATA_RES";
			default                              :
				return "UNKNOWN - 0x" +
				    Integer.toHexString(0x0FF & type);
		}
	}

	/**
	 * functionID comes from get2 and can reach 0xFFFF, but the unknown case prints only its low
	 * byte: 0x1234 gives UNKNOWN - 0x34.
	 */
	static final String getFunction(int functionID) {
		switch (functionID) {
			case SERVERAPI_FID_OPEN_ACCESSPORT   : return "OPEN_ACCESSPORT";
			case SERVERAPI_FID_CLOSE_ACCESSPORT  : return "CLOSE_ACCESSPORT";
			case SERVERAPI_FID_OPEN_TELROUTER    : return "OPEN_TELROUTER";
			case SERVERAPI_FID_CLOSE_TELROUTER   : return "CLOSE_TELROUTER";
			case SERVERAPI_FID_SET_ROUTERMODE    : return "SET_ROUTERMODE";
			case SERVERAPI_FID_SEND_TELEGRAM     : return "SEND_TELEGRAM";
			case SERVERAPI_FID_SET_PORTITEM      : return "SET_PORTITEM";
			case SERVERAPI_FID_LOCK_ACCESSPORT   : return "LOCK_ACCESSPORT";
			case SERVERAPI_FID_UNLOCK_ACCESSPORT : return "UNLOCK_ACCESSPORT";
			case SERVERAPI_FID_GET_PORTSETTINGS  : return "GET_PORTSETTINGS";
			case SERVERAPI_FID_CALLBACK_EVENT    : return "CALLBACK_EVENT";
			default                              :
				return "UNKNOWN - 0x" +
				    Integer.toHexString(0x0FF & functionID);
		}
	}

	/**
	 * Reads len bytes into rawData at off, over as many read calls as they take, since a packet
	 * may arrive in several network segments. Returns false when the stream ends first.
	 */
	private final boolean readFully(InputStream is, int off, int len) throws IOException {
		// With len > 0, InputStream.read blocks until it returns at least one byte or -1, so each
		// pass advances off by n >= 1 until len reaches zero.
		for (int n; len > 0; off += n, len -= n)
			if ((n = is.read(this.rawData, off, len)) < 0)
				return false;
		return true;
	}

	/**
	 * Returns false when the stream ends before the whole 12-byte header is read. Layout:
	 * signature 0..3, version 4, type 5, status 6..7, bodyLength 8..9, reserved1 10..11.
	 */
	private final boolean readHeader(InputStream is) throws IOException {
		// Read the whole HEADER:
		if (!readFully(is, 0, HEADER_SIZE)) {
			log.error("[N&N] Cannot read complete package header", null);
			return false;
		}

		this.signature  = get4(this.rawData,  0);
		this.version    = this.rawData[ 4]&0xFF;
		this.type       = this.rawData[ 5]&0xFF;
		this.status     = get2(this.rawData,  6);
		this.bodyLength = get2(this.rawData,  8);
		this.reserved1  = get2(this.rawData, 10);

		// Validate signature:
		if (this.signature != SERVERAPI_PACKET_ID) {
			log.error("[N&N]: Invalid Package Signature: " +
			    Integer.toHexString(this.signature), null);
			return false;
		}

		// Validate version:
		if (this.version != SERVERAPI_VERSION) {
			log.error("[N&N]: Invalid Package Version: "   +
			    Integer.toHexString(this.version  ), null);
			return false;
		}

		// Validate body length:
		if (this.bodyLength > MAX_PACKET_SIZE - HEADER_SIZE) {
			log.error("[N&N]: Invalid Package Body Length: " +
			    this.bodyLength, null);
			return false;
		}

		return true;
	}

	/**
	 * Returns false only when the stream ends inside the body; with bodyLength 0 nothing is read
	 * and the body fields keep the zeros set by read.
	 */
	private final boolean readBody(InputStream is) throws IOException {
		// Read the whole BODY:
		if (this.bodyLength > 0) {
			if (!readFully(is, HEADER_SIZE, this.bodyLength)) {
			    log.error("[N&N] Cannot read complete package body", null);
			    return false;
			}

			// The 24 bytes parsed below are zeroed past a shorter body, so that they never hold
			// the previous packet's bytes.
			if (this.bodyLength < 24)
				Arrays.fill(this.rawData, HEADER_SIZE + this.bodyLength, HEADER_SIZE + 24, (byte) 0);

			// Body layout: functionID at rawData 12..13, reserved2 at 12 + n*2 = 14..15 with n =
			// 1, then parameter1..5 at 12 + n*4 for n = 1..5, that is offsets 16, 20, 24, 28 and
			// 32, ending at 35.
			int n = 1;
			this.functionID = get2(this.rawData, HEADER_SIZE);
			this.reserved2  = get2(this.rawData, HEADER_SIZE + n*2);

			this.parameter1 = get4(this.rawData, HEADER_SIZE + n*4); n++;
			this.parameter2 = get4(this.rawData, HEADER_SIZE + n*4); n++;
			this.parameter3 = get4(this.rawData, HEADER_SIZE + n*4); n++;
			this.parameter4 = get4(this.rawData, HEADER_SIZE + n*4); n++;
			this.parameter5 = get4(this.rawData, HEADER_SIZE + n*4); n++;
		}

		return true;
	}

	/**
	 * The hex dump covers the first 12 + bodyLength bytes of rawData, header included, and the
	 * status is named through ProtocolException.getStatus.
	 */
	public String toString() {
		StringBuffer str = new StringBuffer();
		str.append("Packet::[");
		str.append(" timestamp:=").append(this.timestamp);

		str.append(" signature:=").append(
		    Integer.toHexString(this.signature));
		str.append(" version:=").append(
		    Integer.toHexString(this.version));

		str.append(" type:=").append(getType(this.type));
		str.append(" status:=").append(ProtocolException.getStatus(this.status));

		str.append(" bodyLength:=").append(this.bodyLength);
		str.append(" reserved1:=").append(this.reserved1);

		str.append(" body:={");
		KnxUtil.toHex(str, this.rawData, 0, HEADER_SIZE + this.bodyLength);
		str.append("} ");

		str.append(" functionID:=").append(getFunction(this.functionID));
		str.append(" reserved2:=").append(this.reserved2);

		str.append(" parameter1:=").append(this.parameter1);
		str.append(" parameter2:=").append(this.parameter2);
		str.append(" parameter3:=").append(this.parameter3);
		str.append(" parameter4:=").append(this.parameter4);
		str.append(" parameter5:=").append(this.parameter5);
		str.append("]");
		return str.toString();
	}

}
