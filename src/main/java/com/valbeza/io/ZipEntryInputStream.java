package com.valbeza.io;

import java.io.FilterInputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Reads one entry of a zip or jar file.
 */
public class ZipEntryInputStream extends FilterInputStream {

	/**
	 * Closing this stream closes the entry stream only. The ZipFile stays open.
	 */
	public ZipEntryInputStream(ZipFile zipFile, ZipEntry entry) throws IOException {
		super(zipFile.getInputStream(entry));
	}
}
