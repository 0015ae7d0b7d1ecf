/*
 * Formats the MD5 of the four arguments, joined as text, into an 8-4-4-4-12 UUID-style string; a
 * null argument adds the text "null".
 */
package com.daltedex.eden;

final class UuidFormatter
{
	static String generateUuid(String bootMode, String imei, String channelCode, String wifiMac)
	{
		String text = bootMode + imei + channelCode + wifiMac;
		String uuid = ActivateRequest.md5(text);
		String formattedUuid = uuid.substring(0, 8) + '-' + uuid.substring(8, 12) + '-' + uuid.substring(12, 16) + '-' + uuid.substring(16, 20) + '-' + uuid.substring(20, 32);
		return formattedUuid;
	}
}
