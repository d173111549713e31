package com.valbeza.JExpress.Updater;

import java.io.FileWriter;
import java.util.Arrays;

/**
 * The program a test relaunches: writes its arguments into the file named by the first.
 */
public class RelaunchedProgram {

	/**
	 * Writes the arguments as one list line; the first must name the file.
	 */
	public static void main(String[] args) throws Exception {
		FileWriter fw = new FileWriter(args[0]);
		fw.write(Arrays.asList(args).toString() + "\n");
		fw.close();
	}
}
