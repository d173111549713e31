package com.valbeza.runtime;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

/**
 * Windows helpers.
 */
public class WindowsOS {

	/**
	 * Gets the 8.3 short form of an existing path from the command shell, or "" if there is
	 * none.
	 */
	public String getAncientShortPath(String path) {
		String shortPath = "";
		try {
			// The %~sI modifier prints the item's short path, and the inner quotes keep a path
			// with spaces as one item.
			String[] command = { "cmd", "/c", "for %I in (\"" + path + "\") do @echo %~sI" };
			Process process = Runtime.getRuntime().exec(command);
			BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String line = br.readLine();
			br.close();
			process.waitFor();
			// Any other output gives an empty result.
			if (line != null && new File(line.trim()).exists())
				shortPath = line.trim();
		} catch (Exception e) {
			shortPath = "";
		}
		return shortPath;
	}

	public WindowsOS() {
	}
}
