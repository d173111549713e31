/*
 * Remote contract for one configurable server: a client reads its type and property names, gets or
 * replaces its Properties, starts it with or without Properties, stops it with two flags, and asks
 * whether it is running.
 */
package com.dordarex.rmicfg;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Properties;

public interface IServer
	extends Remote
{
	String getType() throws RemoteException;

	void setProperties(Properties props) throws RemoteException;
	Properties getProperties() throws RemoteException;
	String[] getPropertyNames() throws RemoteException;

	void start() throws RemoteException;
	void start(Properties props) throws RemoteException;
	void stop(boolean wait, boolean shutdown) throws RemoteException;
	boolean isRunning() throws RemoteException;
}
