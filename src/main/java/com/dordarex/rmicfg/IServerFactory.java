/*
 * Remote calls that create an IServer from a name and a class name, fetch or remove one by name,
 * and list the server names and the class names.
 */
package com.dordarex.rmicfg;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IServerFactory
	extends Remote
{
	IServer createServer(String name, String className)
		throws RemoteException;

	IServer getServer(String name) throws RemoteException;

	IServer removeServer(String name)
		throws RemoteException;

	String[] listServerNames()
		throws RemoteException;

	String[] listClassNames()
		throws RemoteException;
}
