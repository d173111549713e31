/*
 * Starts ServerFactoryImpl through its main method on a free port, looks the factory up in the RMI
 * registry there and drives a TestServer through it: create, set and read properties, start, list,
 * stop and remove. A class that is not an IServer, here java.lang.String, must make createServer
 * fail with a RemoteException.
 */
package com.dordarex.rmicfg;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.util.Properties;

import org.junit.Test;

public class ServerFactoryImplTest {

    /** Smallest IServer the factory can create by class name. */
    public static class TestServer implements IServer {
        private Properties props = new Properties();
        private boolean running;
        public String getType() { return "Test"; }
        public void setProperties(Properties p) { props = p; }
        public Properties getProperties() { return props; }
        public String[] getPropertyNames() { return new String[] { "Port" }; }
        public void start() { running = true; }
        public void start(Properties p) { props = p; running = true; }
        public void stop(boolean wait, boolean shutdown) { running = false; }
        public boolean isRunning() { return running; }
    }

    @Test
    public void testFactoryRoundTripOverRegistry() throws Exception {
        // Binding port 0 gets a free port from the system; the socket is closed before main so the
        // registry can take that port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        String cls = TestServer.class.getName();
        // main takes the registry port and then the server class names, which listClassNames
        // returns below.
        ServerFactoryImpl.main(new String[] { "" + port, cls });
        IServerFactory f = (IServerFactory)
            LocateRegistry.getRegistry("127.0.0.1", port).lookup("ServerFactory");
        assertArrayEquals(new String[] { cls }, f.listClassNames());

        // print1 is the name the factory lists and finds servers by; getServer below reports the
        // same running state as the returned stub.
        IServer srv = f.createServer("print1", cls);
        assertEquals("Test", srv.getType());
        Properties p = new Properties();
        p.setProperty("Port", "104");
        srv.setProperties(p);
        assertEquals("104", srv.getProperties().getProperty("Port"));
        assertArrayEquals(new String[] { "Port" }, srv.getPropertyNames());
        srv.start();
        assertTrue(srv.isRunning());
        assertArrayEquals(new String[] { "print1" }, f.listServerNames());
        assertTrue(f.getServer("print1").isRunning());
        srv.stop(true, false);
        assertFalse(srv.isRunning());
        assertNotNull(f.removeServer("print1"));
        assertEquals(0, f.listServerNames().length);

        try {
            f.createServer("x", "java.lang.String");
            fail();
        } catch (RemoteException e) {
        }
    }
}
