/*
 * Runs the update steps of JExpressUpdater against an embedded HTTP server on a loopback port,
 * serving a "www" tree, with a local install in "prog". Each test gets a fresh temp directory and
 * server from setUp, and tearDown removes both. The update tests call getManifestFiles,
 * compareFiles, downloadFiles and copyUpdatedFilesToProgramDir in that order. They then check the
 * recorded request paths, the files and manifest under prog, the staging folder and the error log.
 * Further tests cover URL joining, relaunching the program in a child JVM, and a Unix launch
 * script.
 */
package com.valbeza.JExpress.Updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbeza.io.FileSystem;
import com.valbeza.runtime.UnixOS;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The update steps of JExpressUpdater against an update server on a free local port.
 */
public class JExpressUpdaterTest {

	File dir;
	File www;
	File prog;
	HttpServer server;
	/**
	 * Raw, still percent-encoded request paths in arrival order; handlers run on server threads,
	 * and Vector is synchronized.
	 */
	Vector requests = new Vector();
	String url;

	@Before
	public void setUp() throws Exception {
		dir = Files.createTempDirectory("jupdate").toFile();
		www = new File(dir, "www");
		prog = new File(dir, "prog");
		// Remote digests against local: a.txt A2 vs A1 is changed, same.txt S vs S is unchanged
		// though its contents differ, and b.txt is new, so only a.txt and b.txt should be fetched.
		write(www, "JEX-INF/JEX-MANIFEST.MF", "Manifest-Version: 1.0\n\nName: lib/a.txt\nSHA-Digest: A2\n\n"
			+ "Name: lib/same.txt\nSHA-Digest: S\n\nName: lib/new dir/b.txt\nSHA-Digest: B\n\n");
		write(www, "lib/a.txt", "a2");
		write(www, "lib/same.txt", "server");
		write(www, "lib/new dir/b.txt", "b");
		write(prog, "META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n\nName: lib/a.txt\nSHA-Digest: A1\n\n"
			+ "Name: lib/same.txt\nSHA-Digest: S\n\n");
		write(prog, "lib/a.txt", "a1");
		write(prog, "lib/same.txt", "local");

		// Port 0 lets the system choose a free port, bound to loopback only.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				String path = exchange.getRequestURI().getPath();
				requests.addElement(exchange.getRequestURI().getRawPath());
				// getPath is decoded, so "/upd/lib/new%20dir/b.txt" maps to "www/lib/new
				// dir/b.txt".
				File file = new File(www, path.substring("/upd/".length()));
				if (file.isFile()) {
					byte[] data = Files.readAllBytes(file.toPath());
					exchange.sendResponseHeaders(200, data.length);
					exchange.getResponseBody().write(data);
				} else
					exchange.sendResponseHeaders(404, -1);
				exchange.close();
			}
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upd";
	}

	@After
	public void tearDown() {
		server.stop(0);
		FileSystem.removeDirectory(dir);
	}

	static void write(File base, String name, String text) throws Exception {
		File file = new File(base, name);
		file.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(file);
		os.write(text.getBytes("UTF-8"));
		os.close();
	}

	static String read(File base, String name) throws Exception {
		return new String(Files.readAllBytes(new File(base, name).toPath()), "UTF-8");
	}

	JExpressUpdater updater(String updateUrl) {
		JExpressUpdater updater = new JExpressUpdater(new JPanel(), prog.getPath(), updateUrl, null, null);
		updater.setStatusPanel(new JLabel(), new JProgressBar());
		updater.setFilePanel(new JLabel(), new JProgressBar());
		updater.setActionPanel(new JLabel());
		return updater;
	}

	@Test
	public void updateFetchesOnlyChangedAndNewFilesThenFindsNothing() throws Exception {
		JExpressUpdater updater = updater(url);
		assertTrue(updater.getManifestFiles());
		assertTrue(updater.compareFiles());
		assertTrue(updater.downloadFiles());
		assertTrue(updater.copyUpdatedFilesToProgramDir());

		// The manifest comes first and same.txt is never requested; the space in "new dir" goes
		// out as %20.
		assertEquals("[/upd/JEX-INF/JEX-MANIFEST.MF, /upd/lib/a.txt, /upd/lib/new%20dir/b.txt]", requests.toString());
		assertEquals("a2", read(prog, "lib/a.txt"));
		assertEquals("b", read(prog, "lib/new dir/b.txt"));
		// same.txt keeps its local text because the digests match, which shows the comparison is
		// by digest, not content.
		assertEquals("local", read(prog, "lib/same.txt"));
		String manifest = read(prog, "META-INF/MANIFEST.MF");
		assertTrue(manifest, manifest.indexOf("SHA-Digest: A2") != -1 && manifest.indexOf("Name: lib/new dir/b.txt") != -1);
		assertFalse(new File(prog, "JExpress/updates").exists());

		// Second round against the now updated local manifest: only the remote manifest is
		// requested and nothing is new.
		requests.removeAllElements();
		updater = updater(url);
		assertTrue(updater.getManifestFiles());
		assertTrue(updater.compareFiles());
		assertEquals(0, updater.getPropertyList().getIntProperty("totalNewFiles"));
		assertTrue(updater.downloadFiles());
		assertTrue(updater.copyUpdatedFilesToProgramDir());
		assertEquals(1, requests.size());
		assertFalse(new File(prog, "JExpress/updates").exists());
	}

	@Test
	public void failuresStopTheUpdate() throws Exception {
		// a file missing on the server
		new File(www, "lib/new dir/b.txt").delete();
		JExpressUpdater updater = updater(url);
		assertTrue(updater.getManifestFiles());
		assertTrue(updater.compareFiles());
		assertFalse(updater.downloadFiles());
		assertFalse(updater.copyUpdatedFilesToProgramDir());
		// b.txt's 404 stops the whole update, so even a.txt, which downloaded fine, is not copied.
		assertEquals("a1", read(prog, "lib/a.txt"));
		assertTrue(read(prog, "JExpress/errors.log").indexOf("b.txt: Bad HTTP return code: 404") != -1);

		// a server that does not answer
		ServerSocket socket = new ServerSocket(0);
		int closedPort = socket.getLocalPort();
		socket.close();
		assertFalse(updater("http://127.0.0.1:" + closedPort + "/upd").getManifestFiles());

		// no local list
		new File(prog, "META-INF/MANIFEST.MF").delete();
		FileSystem.removeDirectory(new File(prog, "JExpress/updates"));
		updater = updater(url);
		assertTrue(updater.getManifestFiles());
		assertFalse(updater.compareFiles());
	}

	@Test
	public void remoteListWithoutFinalNewlineOrWithLoneCarriageReturns() throws Exception {
		// The first list has no final newline and lists same.txt first; the second ends lines with
		// lone CRs. Each must yield a.txt as the only change.
		String[] lists = { "Manifest-Version: 1.0\n\nName: lib/same.txt\nSHA-Digest: S\n\nName: lib/a.txt\nSHA-Digest: A2",
			"Manifest-Version: 1.0\r\rName: lib/a.txt\rSHA-Digest: A2\r\rName: lib/same.txt\rSHA-Digest: S\r\r" };
		for (int i = 0; i < lists.length; i++) {
			write(www, "JEX-INF/JEX-MANIFEST.MF", lists[i]);
			JExpressUpdater updater = updater(url);
			assertTrue(updater.getManifestFiles());
			assertTrue(updater.compareFiles());
			assertEquals(1, updater.getFilesToUpdateList().size());
			Properties file = (Properties) updater.getFilesToUpdateList().elementAt(0);
			assertEquals("lib/a.txt A2", file.getProperty("Name") + " " + file.getProperty("SHA-Digest"));
		}
	}

	@Test
	public void secureUpdateUrlKeepsItsScheme() {
		// The https scheme survives, and the parts are joined with one slash.
		assertEquals("https://127.0.0.1/upd/JEX-INF", updater(url).extendUrl("https://127.0.0.1/upd", "JEX-INF"));
	}

	@Test
	public void relaunchPassesEachArgumentWhole() throws Exception {
		File out = new File(dir, "args.txt");
		String[] args = { out.getPath(), "x y" };
		// The main class is given with a ".class" suffix, yet the child program must still start.
		JExpressUpdater updater = new JExpressUpdater(new JPanel(), prog.getPath(), url, "com.valbeza.JExpress.Updater.RelaunchedProgram.class", args);
		// The directory holding the compiled test classes, so the child JVM can find
		// RelaunchedProgram.
		String classes = new File(RelaunchedProgram.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		updater.getPropertyList().setProperty("userClasspath", classes);
		updater.runProgram(updater.getMainClassName());
		// Waits up to 200 × 100 ms = 20 s for the child. The extra 200 ms lets it finish writing
		// after the file appears.
		for (int i = 0; i < 200 && !out.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(200);
		// "x y" must arrive as one argument, not split at the space.
		assertEquals("[" + out.getPath() + ", x y]\n", read(dir, "args.txt"));
	}

	@Test
	public void relaunchFindsClassesBesideTheProgramDirectory() throws Exception {
		File out = new File(dir, "args.txt");
		String name = RelaunchedProgram.class.getName().replace('.', '/') + ".class";
		File classFile = new File(dir, "classes/" + name);
		classFile.getParentFile().mkdirs();
		// Copies the compiled class to dir/classes under its package path.
		Files.copy(RelaunchedProgram.class.getResourceAsStream("/" + name), classFile.toPath());
		String[] args = { out.getPath() };
		JExpressUpdater updater = new JExpressUpdater(new JPanel(), prog.getPath(), url, "com.valbeza.JExpress.Updater.RelaunchedProgram", args);
		// The relative classpath resolves against prog, giving dir/classes.
		updater.getPropertyList().setProperty("userClasspath", "../classes");
		updater.runProgram(updater.getMainClassName());
		for (int i = 0; i < 200 && !out.exists(); i++)
			Thread.sleep(100);
		Thread.sleep(200);
		assertEquals("[" + out.getPath() + "]\n", read(dir, "args.txt"));
	}

	@Test
	public void launchScriptChangesIntoADirectoryWithASpace() throws Exception {
		File scriptDir = new File(dir, "my prog");
		scriptDir.mkdirs();
		write(dir, "where.sh", "pwd >pwd.txt\n");
		new UnixOS().addLaunchScript("Test", scriptDir.getPath(), "", "run.sh", new File(dir, "where.sh").getPath(), "", "");
		// The script runs from dir. pwd.txt lands in "my prog" only if the script changed into its
		// own directory despite the space.
		Runtime.getRuntime().exec(new String[] { "/bin/sh", new File(scriptDir, "run.sh").getPath() }, null, dir).waitFor();
		assertTrue(new File(scriptDir, "pwd.txt").exists());
	}
}
