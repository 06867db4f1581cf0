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
		String string = scanner.useDelimiter("\\A").next();
		scanner.close();
		if (!preserveInputStream) inputStream.close();

		return string;
	}

	public static String getString(File file) throws IOException {
		Scanner scanner = new Scanner(file);
		String string = scanner.useDelimiter("\\A").next();
		scanner.close();
		return string;
	}

}
