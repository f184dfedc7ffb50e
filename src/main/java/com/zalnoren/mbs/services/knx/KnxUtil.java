package com.zalnoren.mbs.services.knx;

import java.util.Dictionary;

import org.osgi.service.cm.ConfigurationException;

/**
 * Helpers shared by the KNX services.
 */
public class KnxUtil {

	/**
	 * Reads an int property: absent gives def, a Number its int value, a String is decoded, so
	 * "0x0201" and "513" give the same value.
	 */
	public static int getIntProperty(Dictionary cfg, String key, int def) throws ConfigurationException {
		Object value = cfg.get(key);
		if (value == null)
			return def;
		if (value instanceof Number)
			return ((Number) value).intValue();
		if (value instanceof String) {
			try {
				return Integer.decode(((String) value).trim()).intValue();
			} catch (NumberFormatException e) {
				throw new ConfigurationException(key, "Not a number: " + value, e);
			}
		}
		throw new ConfigurationException(key, "Not a number: " + value);
	}

	/**
	 * Two hex digits a byte, space-separated.
	 */
	public static String toHex(byte[] data) {
		StringBuffer sb = new StringBuffer();
		toHex(sb, data, 0, data.length);
		return sb.toString();
	}

	public static void toHex(StringBuffer sb, byte[] data, int offset, int length) {
		for (int i = offset; i < offset + length; i++) {
			if (i > offset)
				sb.append(' ');
			sb.append(Character.forDigit((data[i] >> 4) & 0x0F, 16));
			sb.append(Character.forDigit(data[i] & 0x0F, 16));
		}
	}
}
