package com.talvatra.lab_mate;

import java.util.zip.CRC32;

/**
 * Checksums and hex text for the logger protocol.
 */
class Utils
{
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** The standard CRC-32 of the whole array. */
	static int calculate_crc32(byte[] data)
	{
		CRC32 crc = new CRC32();
		crc.update(data);
		return (int) crc.getValue();
	}

	static String byteToHex(byte b)
	{
		return new String(new char[] { HEX[(b >> 4) & 0x0F], HEX[b & 0x0F] });
	}

	/** Upper-case hex pairs separated by single spaces, e.g. "09 02 36". */
	static String bytesToHex(byte[] bytes)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < bytes.length; i++)
		{
			if (i > 0)
				sb.append(' ');
			sb.append(byteToHex(bytes[i]));
		}
		return sb.toString();
	}
}
