/*
 * Converts strings to and from Base64 with Android's DEFAULT flags, using the platform default
 * charset for the bytes.
 */
package com.talmevan.railways.utils;

import android.util.Base64;

public class Base64Util {

	public static String encode(String str){
		return  Base64.encodeToString(str.getBytes(), Base64.DEFAULT);
	}

	public static String decode(String str){
		byte[] input = Base64.decode(str.getBytes(), Base64.DEFAULT);
		return new String(input);
	}
}
