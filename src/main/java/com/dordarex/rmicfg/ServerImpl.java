/*
 * Exposes an IServer over RMI by forwarding every call unchanged to the wrapped implementation,
 * whose results and RemoteExceptions pass straight back to the caller.
 */
package com.dordarex.rmicfg;

import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.Properties;

public class ServerImpl
	extends UnicastRemoteObject
	implements IServer
{
	private final IServer _impl;

	/**
	 * The implicitly called UnicastRemoteObject constructor exports this object for remote calls
	 * and throws RemoteException if that fails.
	 */
	public ServerImpl(IServer impl) throws RemoteException {
		_impl = impl;
	}

	public String getType() throws RemoteException {
		return _impl.getType();
	}

	public void setProperties(Properties props) throws RemoteException {
		_impl.setProperties(props);
	}

	public Properties getProperties() throws RemoteException {
		return _impl.getProperties();
	}

	public String[] getPropertyNames() throws RemoteException {
		return _impl.getPropertyNames();
	}

	public void start() throws RemoteException {
		_impl.start();
	}

	public void start(Properties props) throws RemoteException {
		_impl.start(props);
	}

	public void stop(boolean wait, boolean shutdown) throws RemoteException {
		_impl.stop(wait, shutdown);
	}

	public boolean isRunning() throws RemoteException {
		return _impl.isRunning();
	}
}
