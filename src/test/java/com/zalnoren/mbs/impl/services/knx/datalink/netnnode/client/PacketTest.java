/*
 * Checks that Packet.read assembles a packet split across several reads. The 20-byte response
 * arrives as 6, 8 and 6 bytes, then once more whole, and both reads must succeed.
 */
package com.zalnoren.mbs.impl.services.knx.datalink.netnnode.client;

import static org.junit.Assert.*;

import com.zalnoren.util.ref.Log;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;

import org.junit.Test;

public class PacketTest {
	/** A DATA_RES of OPEN_ACCESSPORT with port ID 5. */
	private static final byte[] RESPONSE = { 0x57, 0x7A, 0x45, 0x6E, 0x10, 0x07, 0, 0, 8, 0, 0, 0, 2, 0, 0, 0, 5, 0, 0, 0 };

	private static InputStream part(int from, int to) {
		return new ByteArrayInputStream(Arrays.copyOfRange(RESPONSE, from, to));
	}

	@Test
	public void aPacketThatArrivesInPiecesIsReadWhole() throws Exception {
		// each piece comes from a separate read, as network segments do
		InputStream is = new SequenceInputStream(new SequenceInputStream(part(0, 6), part(6, 14)),
				new SequenceInputStream(part(14, 20), part(0, 20)));
		Packet packet = new Packet(new Log(null));
		assertTrue(packet.read(is));
		// The body starts at byte 12, after a header whose 08 00 gives the body length. Function
		// ID 2 is followed by 05 00 00 00, read little-endian as parameter1 5.
		assertEquals(5, packet.parameter1);
		assertTrue(packet.read(is));
		assertEquals(Constants.SERVERAPI_FID_OPEN_ACCESSPORT, packet.functionID);
	}
}
