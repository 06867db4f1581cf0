/*
 * Unpacks a zip file on disk into a folder, streaming each entry through a 1 KB buffer and
 * rejecting any entry that resolves outside the folder.
 */
package com.belrarix.utils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ZipFile {

	private File _file;

	public ZipFile(File file) {
		_file = file;
	}

	// unpack every entry into the folder, keeping the folders inside the zip
	public void unZip(File folder) throws IOException {
		// The trailing separator keeps the prefix test exact, so that /data/out2 does not pass as
		// inside /data/out.
		String folderPath = folder.getCanonicalPath() + File.separator;
		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(_file));
		try {
			byte[] buffer = new byte[1024];
			ZipEntry entry;
			while ((entry = zipInputStream.getNextEntry()) != null) {
				File file = new File(folder, entry.getName());
				// An entry such as ../x resolves above the folder and stops the unpack with an
				// IOException before that entry is written.
				if (!file.getCanonicalPath().startsWith(folderPath)) throw new IOException("Zip entry outside the folder : " + entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					OutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
					int length;
					while ((length = zipInputStream.read(buffer)) != -1) outputStream.write(buffer, 0, length);
					outputStream.close();
				}
			}
		} finally {
			zipInputStream.close();
		}
	}

}
