package com.zalnoren.mbs.services.knx.cemi;

import com.zalnoren.mbs.services.knx.KnxUtil;

import java.io.IOException;
import java.io.OutputStream;

/**
 * One KNX frame, kept in cEMI form and given in the cEMI, EMI2 or EMI1 format. L_Data frames are
 * converted between cEMI [mc][addIL][addInfo...][ctrl1][ctrl2][src 2][dst 2][len][TPDU] and EMI
 * [mc][ctrl][src 2][dst 2][NPCI][TPDU]; other frames pass unchanged.
 */
public class cEMI {
	// Frame formats, with the values of the Net'n'Node protocol types
	public static final int EMI1 = 0x0101;
	public static final int EMI2 = 0x0201;
	public static final int CEMI = 0x0401;

	// Message codes of cEMI and EMI2
	public static final int L_DATA_REQ = 0x11;
	public static final int L_DATA_CON = 0x2E;
	public static final int L_DATA_IND = 0x29;

	// Message codes of EMI1
	public static final int EMI1_L_DATA_REQ = 0x11;
	public static final int EMI1_L_DATA_CON = 0x4E;
	public static final int EMI1_L_DATA_IND = 0x49;

	// The frame in cEMI form
	private final byte[] frame;

	/**
	 * Parses a frame given in the format (EMI1, EMI2 or CEMI) and keeps it in cEMI form.
	 */
	public cEMI(byte[] data, int offset, int length, int format) {
		if (length < 1)
			throw new IllegalArgumentException("Empty frame");
		int mc = toCEMICode(data[offset] & 0xFF, format);
		if (mc < 0 || format == CEMI) {
			if (mc >= 0 && (length < 2 || length < 9 + (data[offset + 1] & 0xFF)))
				throw new IllegalArgumentException("cEMI frame too short: " + length + " bytes");
			frame = new byte[length];
			System.arraycopy(data, offset, frame, 0, length);
			return;
		}
		if (length < 7)
			throw new IllegalArgumentException("EMI frame too short: " + length + " bytes");
		frame = new byte[length + 2];
		frame[0] = (byte) mc;
		frame[1] = 0;
		frame[2] = data[offset + 1];
		frame[3] = (byte) (data[offset + 6] & 0xF0);
		System.arraycopy(data, offset + 2, frame, 4, 4);
		frame[8] = (byte) (data[offset + 6] & 0x0F);
		System.arraycopy(data, offset + 7, frame, 9, length - 7);
	}

	/**
	 * The number of bytes that write gives in the format.
	 */
	public int getSize(int format) {
		if (format == CEMI || !isLData(frame[0] & 0xFF))
			return frame.length;
		return frame.length - 2 - (frame[1] & 0xFF);
	}

	/**
	 * Writes the frame in the format (EMI1, EMI2 or CEMI).
	 */
	public void write(OutputStream os, int format) throws IOException {
		int mc = frame[0] & 0xFF;
		if (format == CEMI || !isLData(mc)) {
			os.write(frame);
			return;
		}
		int addIL = frame[1] & 0xFF;
		os.write(format == EMI1 ? toEMI1Code(mc) : mc);
		os.write(frame[2 + addIL]);
		os.write(frame, 4 + addIL, 4);
		os.write((frame[3 + addIL] & 0xF0) | (frame[8 + addIL] & 0x0F));
		os.write(frame, 9 + addIL, frame.length - 9 - addIL);
	}

	public String toString() {
		return KnxUtil.toHex(frame);
	}

	private static boolean isLData(int mc) {
		return mc == L_DATA_REQ || mc == L_DATA_CON || mc == L_DATA_IND;
	}

	/**
	 * The cEMI code of an L_Data message code of the format, or -1 for any other code.
	 */
	private static int toCEMICode(int mc, int format) {
		if (format == EMI1) {
			switch (mc) {
			case EMI1_L_DATA_REQ:
				return L_DATA_REQ;
			case EMI1_L_DATA_CON:
				return L_DATA_CON;
			case EMI1_L_DATA_IND:
				return L_DATA_IND;
			}
			return -1;
		}
		return isLData(mc) ? mc : -1;
	}

	private static int toEMI1Code(int mc) {
		switch (mc) {
		case L_DATA_CON:
			return EMI1_L_DATA_CON;
		case L_DATA_IND:
			return EMI1_L_DATA_IND;
		}
		return mc;
	}
}
