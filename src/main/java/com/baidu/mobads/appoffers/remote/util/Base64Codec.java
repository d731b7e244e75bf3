/*
 * Encodes text with the standard Base64 alphabet, using '$' for padding instead of '='. encode
 * appends '$' until the byte length is a multiple of three, so every group is full. decodeString
 * maps characters back through DECODE_TABLE and then strips trailing '$'. Bytes come from getBytes
 * in the platform default charset.
 */
package com.baidu.mobads.appoffers.remote.util;

public final class Base64Codec {

	private final static byte[] ALPHABET;
	/**
	 * Filled in the static block, where each alphabet byte maps to its 6-bit index; all other
	 * slots keep 0.
	 */
	private final static byte[] DECODE_TABLE = new byte[128];

	static {
		ALPHABET = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
		for (int i=0; i<ALPHABET.length; i++)
			DECODE_TABLE[ALPHABET[i]] = (byte)i;
	}

	public static String encode(String url){
		if(url==null)
			return null;
		// For example, "abcd" has 4 bytes, so rest is 1. One '$' gives 5 bytes (rest 2), a second
		// gives 6, and encode then emits 8 characters.
		int rest = url.getBytes().length%3;
		while(rest>0&&rest<3){
			url += "$";
			rest = url.getBytes().length%3;
		}
		byte[] data = url.getBytes();
		byte[] enc = new byte[data.length/3*4];
		int j = 0;
		// Each 3 input bytes become 4 six-bit indices into ALPHABET. The masks keep sign bits from
		// negative bytes out of the shifts.
		for(int i=0;i<data.length;){
			enc[j] = ALPHABET[(data[i]&0xfc)>>2];
			enc[j+1] = ALPHABET[((data[i]&0x3)<<4) + ((data[i+1]&0xf0)>>4)];
			enc[j+2] = ALPHABET[((data[i+1]&0xf)<<2) + ((data[i+2]&0xc0)>>6)];
			enc[j+3] = ALPHABET[data[i+2]&0x3f];
			i+=3;
			j+=4;
		}
		return new String(enc);
	}

	private static boolean isValidChar(byte c) {
		return (c >= 0 && c < 128 && DECODE_TABLE[c] != -1);
	}

	private static byte[] decodeBytes(byte[] data) {
		if (hasInvalidBytes(data))
			return null;
		int len = data.length;
		// A full group of 4 characters gives 3 bytes, a trailing 2 gives 1 and a trailing 3 gives
		// 2; for example, 6 characters make 4 bytes.
		byte[] decode = new byte[len%4==0?len/4*3:len%4==2?len/4*3+1:len/4*3+2];
		int j = 0;


		// Stops before the last group, which the branches below write at the end of the array.
		for(int i=0;i<len-4;i+=4){
			byte a = DECODE_TABLE[data[i]];
			byte b = DECODE_TABLE[data[i+1]];
			byte c = DECODE_TABLE[data[i+2]];
			byte d = DECODE_TABLE[data[i+3]];

			decode[j] = (byte) ((a<<2)|(b>>4));
			decode[j+1] = (byte) ((b<<4)|(c>>2));
			decode[j+2] = (byte) ((c<<6)|(d));

			j += 3;
		}


		if(len%4==0){
			byte a = DECODE_TABLE[data[len-4]];
			byte b = DECODE_TABLE[data[len-3]];
			byte c = DECODE_TABLE[data[len-2]];
			byte d = DECODE_TABLE[data[len-1]];

			decode[decode.length-3] = (byte) ((a<<2)|(b>>4));
			decode[decode.length-2] = (byte) ((b<<4)|(c>>2));
			decode[decode.length-1] = (byte) ((c<<6)|(d));
		}else if(len%4==2){
			byte a = DECODE_TABLE[data[len-2]];
			byte b = DECODE_TABLE[data[len-1]];

			decode[decode.length-1] = (byte) ((a<<2)|(b>>4));
		}else if(len%4==3){
			byte a = DECODE_TABLE[data[len-3]];
			byte b = DECODE_TABLE[data[len-2]];
			byte c = DECODE_TABLE[data[len-1]];

			decode[decode.length-2] = (byte) ((a<<2)|(b>>4));
			decode[decode.length-1] = (byte) ((b<<4)|(c>>2));
		}

		return decode;
	}

	public static String decodeString(String s){
		// Input shorter than 2 characters returns null. A null from decodeBytes makes new String
		// throw, and the catch turns that into null.
		if (s != null && s.length() >= 2)
		{
			try{
				String d_string = new String(decodeBytes(s.getBytes()));
				while(d_string.endsWith("$")){
					d_string = d_string.substring(0, d_string.length()-1);
				}
				return d_string;
			}catch (Exception e) {
			}
		}
		return null;
	}

	// true when the data is null or holds a byte outside the decode table
	private static boolean hasInvalidBytes(byte[] dt) {
		if (dt != null){
			for (int i=0; i<dt.length; i++){
				if (!isValidChar(dt[i]))
					return true;
			}
			return false;
		}
		return true;
	}

}
