package com.quarimex.client;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class StringPool
{
	private static final
	String decoded;

	static
	{
		char[] buf = "".toCharArray();
		int i = 0;
		do
		{
			buf[i] ^= i % 7 == 0 ? 's' : i % 7 == 1 ? '`' : i % 7 == 2 ? '\u001f'
				: i % 7 == 3 ? 'b' : i % 7 == 4 ? '.' : i % 7 == 5 ? 'a' : 'u';
			i++;
		}
		while(i < buf.length);
		decoded = new String(buf).intern();
	}

	public static
	String getText(short keyHigh, short keyMid, int keyLow)
	{
		long key = (long)keyHigh << 48 | ((long)keyMid << 48 >>> 16)
			| ((long)keyLow << 32 >>> 32);
		return decoded;
	}
}
