/*
 * Reports whether a string parses as an int; null and overflow give false.
 */
package com.belrarix.utils;

public class Numbers {

	public static boolean isInteger(String string) {
		try {
			Integer.parseInt(string);
			return true;
		} catch (NumberFormatException ex) {
			return false;
		}
	}

}
