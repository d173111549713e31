/*
 * Starts a ClassFileServer on a free port over a temp folder and checks over HTTP that an existing
 * file comes back byte for byte and a missing one gives 404.
 */
package examples.classServer;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassFileServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void testServesClassFileAndRefusesMissing() throws Exception {
        // Arbitrary bytes; only their exact return is checked.
        byte[] data = { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 52 };
        File dir = tmp.newFolder("pkg");
        FileOutputStream fo = new FileOutputStream(new File(dir, "Name.class"));
        fo.write(data);
        fo.close();
        // Binds and closes to learn a free port for the server.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        // The test relies on the constructor alone starting the server.
        new ClassFileServer(port, tmp.getRoot().getPath());

        HttpURLConnection c = (HttpURLConnection)
            new URL("http://127.0.0.1:" + port + "/pkg/Name.class").openConnection();
        assertEquals(200, c.getResponseCode());
        InputStream in = c.getInputStream();
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; )
            got.write(b);
        assertArrayEquals(data, got.toByteArray());

        c = (HttpURLConnection)
            new URL("http://127.0.0.1:" + port + "/pkg/Missing.class").openConnection();
        assertEquals(404, c.getResponseCode());
    }
}
