/*
 * Recursive file helpers. deleteRecurring removes a tree from the leaves up, and copyFolder
 * mirrors a tree by creating each directory before its children and passing every plain file to
 * copyFile, which streams the bytes in 1 KB chunks.
 */
package com.belrarix.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Files {

	public static boolean deleteRecurring(File fileOrDirectory){
		if (fileOrDirectory.isDirectory()){
			File[] files = fileOrDirectory.listFiles();
			// Children go first because File.delete fails on a directory that is not empty.
			for (int i = 0; i < files.length; i++) deleteRecurring(files[i]);
		}
		// Only the top-level result is returned; a child that could not be deleted leaves this
		// directory non-empty, so the call returns false.
		return fileOrDirectory.delete();
	}

	public static void copyFile(File fromFile, File toFile) throws IOException{
		FileInputStream inStream = new FileInputStream(fromFile.getPath());
		FileOutputStream outStream = new FileOutputStream(toFile.getPath());
		byte[] buffer = new byte[1024];
		int length;
		final BufferedOutputStream bout = new BufferedOutputStream(outStream, 1024);
		// read returns -1 at end of file, and only the bytes actually read are written, so a short
		// final chunk is copied exactly.
		while ((length = inStream.read(buffer, 0, 1024)) != -1){
			bout.write(buffer, 0, length);
		}
		bout.flush();
		bout.close();
		outStream.close();
		inStream.close();
	}

	// copy everything in one folder to another
	public static void copyFolder(File fromFile, File toFile) throws IOException {
		if (fromFile.isDirectory()) {
			// mkdir creates a single level; this works because the recursion always creates the
			// parent before it reaches the child.
			if (!toFile.exists()) toFile.mkdir();
			String[] children = fromFile.list();
			for (String child : children) copyFolder(new File(fromFile, child), new File(toFile, child));
		} else copyFile(fromFile, toFile);
	}

}
