package com.belrarix.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

public class Strings {

	public static String getString(InputStream inputStream) throws IOException {
		return getString(inputStream, false);
	}

	public static String getString(InputStream inputStream, boolean preserveInputStream) throws IOException {
		Scanner scanner = new Scanner(inputStream);
		// an empty stream reads as an empty string; closing the scanner would close the stream too
		String string = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		if (!preserveInputStream) {
			scanner.close();
			inputStream.close();
		}

		return string;
	}

	public static String getString(File file) throws IOException {
		Scanner scanner = new Scanner(file);
		// an empty file reads as an empty string
		String string = scanner.useDelimiter("\\A").hasNext() ? scanner.next() : "";
		scanner.close();
		return string;
	}

}
