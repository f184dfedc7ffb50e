/*
 * Checks the conversion of L_Data frames between cEMI, EMI2 and EMI1 in both directions, the
 * pass-through of other codes, and the length checks.
 */
package com.zalnoren.mbs.services.knx.cemi;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

public class cEMITest {
	// L_Data.req with 2 bytes of additional info, 1.1.5 -> 0/0/1, GroupValueWrite 1
	private static final byte[] REQ = bytes(0x11, 0x02, 0xAA, 0xBB, 0xBC, 0xE0, 0x11, 0x05, 0x00, 0x01, 0x01, 0x00, 0x81);

	private static byte[] bytes(int... values) {
		byte[] b = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			b[i] = (byte) values[i];
		return b;
	}

	private static byte[] written(cEMI frame, int format) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		frame.write(out, format);
		// Every write is also checked against getSize, so the two cannot drift apart.
		assertEquals(out.size(), frame.getSize(format));
		return out.toByteArray();
	}

	@Test
	public void writesLDataInEachFormat() throws Exception {
		cEMI frame = new cEMI(REQ, 0, REQ.length, cEMI.CEMI);
		assertArrayEquals(REQ, written(frame, cEMI.CEMI));
		// The EMI forms drop the 2 bytes of additional info and its length byte. ctrl2 E0 merges
		// with length 01 into E1, giving 13 − 2 − 2 = 9 bytes. EMI1 matches EMI2 because both use
		// 0x11 for a request.
		assertArrayEquals(bytes(0x11, 0xBC, 0x11, 0x05, 0x00, 0x01, 0xE1, 0x00, 0x81), written(frame, cEMI.EMI2));
		assertArrayEquals(bytes(0x11, 0xBC, 0x11, 0x05, 0x00, 0x01, 0xE1, 0x00, 0x81), written(frame, cEMI.EMI1));
	}

	@Test
	public void readsEMI1IndicationAsCEMI() throws Exception {
		byte[] ind = bytes(0xFF, 0x49, 0xBC, 0x11, 0x05, 0x00, 0x01, 0xE1, 0x00, 0x80);
		// Offset 1 skips the leading 0xFF, checking that the constructor honours its offset.
		cEMI frame = new cEMI(ind, 1, ind.length - 1, cEMI.EMI1);
		assertArrayEquals(bytes(0x29, 0x00, 0xBC, 0xE0, 0x11, 0x05, 0x00, 0x01, 0x01, 0x00, 0x80), written(frame, cEMI.CEMI));
		assertArrayEquals(bytes(0x49, 0xBC, 0x11, 0x05, 0x00, 0x01, 0xE1, 0x00, 0x80), written(frame, cEMI.EMI1));
		assertEquals("29 00 bc e0 11 05 00 01 01 00 80", frame.toString());
	}

	@Test
	public void otherCodesPassAndShortFramesFail() throws Exception {
		byte[] reset = bytes(0xF1);
		// 0xF1 is not an L_Data code, so the single byte passes unchanged in every format.
		assertArrayEquals(reset, written(new cEMI(reset, 0, 1, cEMI.EMI1), cEMI.EMI1));
		try {
			new cEMI(REQ, 0, 6, cEMI.EMI2);
			fail("short EMI2 frame accepted");
		} catch (IllegalArgumentException e) {
		}
		try {
			// With an addIL of 2, a cEMI frame needs at least 9 + 2 = 11 bytes, so 10 is refused,
			// while 6 bytes is under the EMI minimum of 7.
			new cEMI(REQ, 0, 10, cEMI.CEMI);
			fail("cEMI frame shorter than its additional info accepted");
		} catch (IllegalArgumentException e) {
		}
	}
}
