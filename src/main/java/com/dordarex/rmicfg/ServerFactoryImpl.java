/*
 * Exposes a remote factory that builds server objects by class name and keeps them in a name-keyed
 * table. main creates an RMI registry on the given port and binds one factory there as
 * "ServerFactory". Clients then call createServer, listServerNames, getServer and removeServer,
 * which all share the _registry table, while listClassNames returns the class names given on the
 * command line. The factory also registers itself for SCM events when it is built.
 */
package com.dordarex.rmicfg;

import com.kcmultimedia.demo.SCMEvent;
import com.kcmultimedia.demo.SCMEventListener;
import com.kcmultimedia.demo.SCMEventManager;

import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.UnicastRemoteObject;
import java.util.Enumeration;
import java.util.Hashtable;

public class ServerFactoryImpl extends UnicastRemoteObject
    implements IServerFactory, SCMEventListener {

    /**
     * Maps each server name to the IServer returned by createServer; a name used twice keeps only
     * the latest server.
     */
    private final Hashtable _registry = new Hashtable();
    private final String[] _classNames;

    public ServerFactoryImpl(String[] classNames) throws RemoteException {
        _classNames = classNames;
        // Exporting happens in the UnicastRemoteObject constructor, so the object is already
        // remote when it registers itself with the shared event manager.
        SCMEventManager.getInstance().addSCMEventListener(this);
    }

    public IServer createServer(String name, String className)
                                           throws RemoteException {
        try {
            // The named class needs a public no-argument constructor. Any failure here, from
            // loading the class to the cast, is printed and rethrown as a RemoteException with an
            // empty message.
            IServer impl = (IServer) Class.forName(className).newInstance();
            IServer server = new ServerImpl(impl);
            _registry.put(name, server);
            return server;
        } catch (Exception e) {
            System.err.println(e);
            throw new RemoteException("", e);
        }
    }

    public String[] listServerNames() throws RemoteException {
        String[] names = new String[_registry.size()];
        Enumeration en = _registry.keys();
        for (int i = 0; i < names.length; i++)
            names[i] = (String) en.nextElement();
        return names;
    }

    public IServer getServer(String name) throws RemoteException {
        return (IServer) _registry.get(name);
    }

    public IServer removeServer(String name) throws RemoteException {
        return (IServer) _registry.remove(name);
    }

    public String[] listClassNames() throws RemoteException {
        return _classNames;
    }

    public void handleSCMEvent(SCMEvent event) {
        if (event.getID() == 1) {
            
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.out.println("Usage: java com.dordarex.rmicfg.ServerFactoryImpl <port> [IServer class name ...]");
            return;
        }
        String[] classNames = new String[args.length - 1];
        System.arraycopy(args, 1, classNames, 0, classNames.length);
        LocateRegistry.createRegistry(Integer.parseInt(args[0]))
            .rebind("ServerFactory", new ServerFactoryImpl(classNames));
        System.out.println("ServerFactory bound in the registry on port " + args[0]);
    }

}
