package com.valbeza.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Copies and removes files and directory trees.
 */
public class FileSystem {

	/**
	 * Both streams are closed even when a read or write fails, the output before the input. An
	 * existing target file is truncated and overwritten.
	 */
	public static void copyFile(File from, File to) throws IOException {
		FileInputStream in = new FileInputStream(from);
		try {
			FileOutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count = in.read(buffer);
				// read returns -1 at end of file, which ends the loop.
				while (count > 0) {
					out.write(buffer, 0, count);
					count = in.read(buffer);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies every file under fromDir into toDir, making directories as needed and replacing
	 * files that are there.
	 */
	public static void copyDirectory(String fromDir, String toDir) throws IOException {
		// list returns null when fromDir is not a directory or cannot be read, so that case
		// becomes an IOException.
		String[] names = new File(fromDir).list();
		if (names == null)
			throw new IOException("Unable to read directory " + fromDir);
		// mkdirs also creates missing parents. It returns false when toDir already exists, and the
		// copy goes on either way.
		new File(toDir).mkdirs();
		for (int i = 0; i < names.length; i++) {
			File from = new File(fromDir, names[i]);
			File to = new File(toDir, names[i]);
			if (from.isDirectory())
				copyDirectory(from.getPath(), to.getPath());
			else
				copyFile(from, to);
		}
	}

	/**
	 * Removes the directory and everything in it. Files that cannot be deleted are left.
	 */
	public static void removeDirectory(File dir) {
		// list is null for a plain file or an unreadable directory, and the final delete is still
		// tried.
		String[] names = dir.list();
		if (names != null) {
			for (int i = 0; i < names.length; i++) {
				File file = new File(dir, names[i]);
				if (file.isDirectory())
					removeDirectory(file);
				else
					file.delete();
			}
		}
		// delete removes only an empty directory, so if any child could not be removed, the
		// directory stays.
		dir.delete();
	}
}
