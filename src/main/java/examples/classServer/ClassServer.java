/*
 * A minimal HTTP/1.0 server that answers each connection on one background thread, one request at
 * a time. It reads the request line, skips the headers, checks for a GET of a .class path, and
 * turns the path into a dotted class name for the subclass's getBytes. It replies with 200 and the
 * bytes, 404 with the exception text, or 400.
 */
package examples.classServer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * ClassServer answers HTTP GET requests for class files, e.g.
 * "GET /a/b/C.class", with the bytes that getBytes("a.b.C") returns.
 * The constructor starts the thread that accepts the requests.
 */
public abstract class ClassServer implements Runnable {

    private ServerSocket server;

    protected ClassServer(int port)
        throws IOException
    {
        server = new ServerSocket(port);
        new Thread(this).start();
    }

    /**
     * Returns the bytes of the class with the given dotted name.
     */
    public abstract byte[] getBytes(String name)
        throws IOException, java.lang.ClassNotFoundException;

    public void run() {
        while (true) {
            Socket socket;
            try {
                // Blocks until a client connects. An IOException here ends the server thread.
                socket = server.accept();
            } catch (IOException e) {
                System.out.println("ClassServer stopped: " + e.getMessage());
                return;
            }
            try {
                serve(socket);
            } catch (IOException e) {
                System.out.println("error answering request: " + e.getMessage());
            } finally {
                try {
                    // Each connection carries a single reply and is then closed.
                    socket.close();
                } catch (IOException e) {}
            }
        }
    }

    private void serve(Socket socket)
        throws IOException
    {
        BufferedReader in = new BufferedReader(
            new InputStreamReader(socket.getInputStream(), "ISO-8859-1"));
        DataOutputStream out = new DataOutputStream(socket.getOutputStream());
        String line = in.readLine();
        // Reads up to the blank line that ends the headers, or to the end of the stream. The
        // variable line keeps the request line.
        for (String h = line; h != null && h.length() > 0; h = in.readLine())
            ;  // skip the header lines
        // For example, "GET /a/b/C.class HTTP/1.0" splits into GET, /a/b/C.class and HTTP/1.0.
        String[] req = line == null ? new String[0] : line.split(" ");
        if (req.length < 2 || !req[0].equals("GET") || !req[1].endsWith(".class")) {
            out.writeBytes("HTTP/1.0 400 Bad Request\r\n\r\n");
            out.flush();
            return;
        }
        // Drops the leading slash and the suffix: "/a/b/C.class" becomes "a/b/C", then "a.b.C".
        String path = req[1].substring(1, req[1].length() - ".class".length());
        byte[] bytes;
        try {
            bytes = getBytes(path.replace('/', '.'));
        } catch (Exception e) {
            out.writeBytes("HTTP/1.0 404 Not Found\r\n");
            out.writeBytes("Content-Type: text/plain\r\n\r\n");
            out.writeBytes(e + "\r\n");
            out.flush();
            return;
        }
        out.writeBytes("HTTP/1.0 200 OK\r\n");
        out.writeBytes("Content-Length: " + bytes.length + "\r\n");
        out.writeBytes("Content-Type: application/java\r\n\r\n");
        out.write(bytes);
        out.flush();
    }
}
