/*
 * Client-side proxy for a remote IServer: each method forwards the call through the inherited
 * RemoteRef ref. The static initializer checks whether RemoteRef offers invoke(Remote, Method,
 * Object[], long). If it does, useNewInvoke is set and calls pass the IServer Method plus a method
 * hash. If not, calls build a RemoteCall with newCall, marshal the arguments themselves, invoke it
 * and call done. Both paths must match ServerImpl_Skel in hashes, operation indices, interfaceHash
 * and the encoding of booleans and objects. Every method passes RuntimeException and
 * RemoteException through and wraps other exceptions in UnexpectedException.
 */
package com.dordarex.rmicfg;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.UnexpectedException;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.RemoteRef;
import java.rmi.server.RemoteStub;
import java.util.Properties;

public final class ServerImpl_Stub
	extends RemoteStub
	implements IServer, Remote
{
	/**
	 * An entry's index is the operation number passed to newCall, and it must equal the opnum the
	 * skeleton switches on, for example 4 for setProperties.
	 */
	private static final Operation[] operations = {
		new Operation("java.util.Properties getProperties()"),
		new Operation("java.lang.String getPropertyNames()[]"),
		new Operation("java.lang.String getType()"),
		new Operation("boolean isRunning()"),
		new Operation("void setProperties(java.util.Properties)"),
		new Operation("void start()"),
		new Operation("void start(java.util.Properties)"),
		new Operation("void stop(boolean, boolean)")
	};
	/**
	 * Sent with every call on the older path and checked by the skeleton before it accepts the
	 * operation number.
	 */
	private static final long interfaceHash = -8878554529716196608L;

	/**
	 * Stubs are serialized when passed between JVMs, and a fixed serialVersionUID keeps their
	 * stream identity stable.
	 */
	private static final long serialVersionUID = 2L;

	/**
	 * Set only by the static initializer; true selects the Method-plus-hash invoke path in every
	 * method.
	 */
	private static boolean useNewInvoke;
	/**
	 * These Method fields are resolved from IServer in the static initializer and may stay null
	 * when the check fails; they are read only when useNewInvoke is true.
	 */
	private static Method methodGetProperties;
	private static Method methodGetPropertyNames;
	private static Method methodGetType;
	private static Method methodIsRunning;
	private static Method methodSetProperties;
	private static Method methodStart;
	private static Method methodStartWithProperties;
	private static Method methodStop;
	/**
	 * Cached Class objects; each expression below loads a class only while its field is still
	 * null.
	 */
	static Class remoteRefClass;
	static Class remoteClass;
	static Class methodClass;
	static Class objectArrayClass;
	static Class serverInterfaceClass;
	static Class propertiesClass;
	static {
		try {
			Class c;
			// Looks for the four-argument invoke; if it is absent, getMethod throws
			// NoSuchMethodException and the catch switches to the older call path.
			c = (remoteRefClass != null ? remoteRefClass : (remoteRefClass = loadClass("java.rmi.server.RemoteRef")));
			c.getMethod("invoke", new Class[] {
				(remoteClass != null ? remoteClass : (remoteClass = loadClass("java.rmi.Remote"))),
				(methodClass != null ? methodClass : (methodClass = loadClass("java.lang.reflect.Method"))),
				(objectArrayClass != null ? objectArrayClass : (objectArrayClass = loadClass("[Ljava.lang.Object;"))),
				long.class
			});
			// Set before the Method lookups, so a NoSuchMethodException from any later getMethod
			// also lands in the catch and turns the flag back off.
			useNewInvoke = true;
			methodGetProperties = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("com.dordarex.rmicfg.IServer"))).getMethod("getProperties", new Class[] {
			});
			methodGetPropertyNames = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("com.dordarex.rmicfg.IServer"))).getMethod("getPropertyNames", new Class[] {
			});
			methodGetType = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("com.dordarex.rmicfg.IServer"))).getMethod("getType", new Class[] {
			});
			methodIsRunning = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("com.dordarex.rmicfg.IServer"))).getMethod("isRunning", new Class[] {
			});
			methodSetProperties = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("com.dordarex.rmicfg.IServer"))).getMethod("setProperties", new Class[] {
				(propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties")))
			});
			methodStart = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("com.dordarex.rmicfg.IServer"))).getMethod("start", new Class[] {
			});
			// start is overloaded, so the Properties parameter type picks start(Properties) rather
			// than start().
			methodStartWithProperties = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("com.dordarex.rmicfg.IServer"))).getMethod("start", new Class[] {
				(propertiesClass != null ? propertiesClass : (propertiesClass = loadClass("java.util.Properties")))
			});
			methodStop = (serverInterfaceClass != null ? serverInterfaceClass : (serverInterfaceClass = loadClass("com.dordarex.rmicfg.IServer"))).getMethod("stop", new Class[] {
				boolean.class,
				boolean.class
			});
		} catch (NoSuchMethodException e) {
			useNewInvoke = false;
		}
	}
	public ServerImpl_Stub() {
		super();
	}
	public ServerImpl_Stub(RemoteRef ref) {
		super(ref);
	}
	/**
	 * Turns a missing class into NoClassDefFoundError, an Error, so the NoSuchMethodException
	 * catch does not handle it and class initialization fails.
	 */
	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
		    throw new NoClassDefFoundError(e.getMessage());
		}
	}
    public Properties getProperties() throws RemoteException {
	 try {
	if (useNewInvoke) {
		// null stands for no arguments; the hash identifies getProperties and is the value
		// ServerImpl_Skel maps to opnum 0.
		Object $result = ref.invoke(this, methodGetProperties, null, 6672352354970976945L);
		return ((Properties)$result);
	} else {
		// On the older path, index 0 selects getProperties in the skeleton's switch.
		RemoteCall call = ref.newCall(this, operations, 0, interfaceHash);
		ref.invoke(call);
		try {
			ObjectInput in = call.getInputStream();
			return ((Properties)in.readObject());
		} catch (IOException e) {
			throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
			throw new UnmarshalException("error unmarshalling return", e);
		} finally {
			// done is called in finally, so the call is completed even when reading the result
			// fails.
			ref.done(call);
		}
	}
	} catch (RuntimeException e) {
		// RuntimeException and RemoteException are rethrown unchanged, and any other checked
		// exception from invoke is wrapped, because this method may declare only RemoteException.
		throw e;
	} catch (RemoteException e) {
		throw e;
	} catch (Exception e) {
		throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    public String[] getPropertyNames() throws RemoteException {
	 try {
	if (useNewInvoke) {
		Object $result = ref.invoke(this, methodGetPropertyNames, null, -6779996306737457924L);
		return ((String[])$result);
	} else {
		RemoteCall call = ref.newCall(this, operations, 1, interfaceHash);
		ref.invoke(call);
		try {
			ObjectInput in = call.getInputStream();
			return ((String[])in.readObject());
		} catch (IOException e) {
			throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
			throw new UnmarshalException("error unmarshalling return", e);
		} finally {
			ref.done(call);
		}
	}
	} catch (RuntimeException e) {
		throw e;
	} catch (RemoteException e) {
		throw e;
	} catch (Exception e) {
		throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    public String getType() throws RemoteException {
	 try {
	if (useNewInvoke) {
		Object $result = ref.invoke(this, methodGetType, null, 6339767745089472097L);
		return ((String)$result);
	} else {
		RemoteCall call = ref.newCall(this, operations, 2, interfaceHash);
		ref.invoke(call);
		try {
			ObjectInput in = call.getInputStream();
			return ((String)in.readObject());
		} catch (IOException e) {
			throw new UnmarshalException("error unmarshalling return", e);
		} catch (ClassNotFoundException e) {
			throw new UnmarshalException("error unmarshalling return", e);
		} finally {
			ref.done(call);
		}
	}
	} catch (RuntimeException e) {
		throw e;
	} catch (RemoteException e) {
		throw e;
	} catch (Exception e) {
		throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    public boolean isRunning() throws RemoteException {
	 try {
	if (useNewInvoke) {
		Object $result = ref.invoke(this, methodIsRunning, null, -6996876234795405326L);
		// The newer path returns the boolean boxed, whereas the older path below reads the
		// primitive the skeleton writes with writeBoolean.
		return ((Boolean)$result).booleanValue();
	} else {
		RemoteCall call = ref.newCall(this, operations, 3, interfaceHash);
		ref.invoke(call);
		try {
			ObjectInput in = call.getInputStream();
			return in.readBoolean();
		} catch (IOException e) {
			throw new UnmarshalException("error unmarshalling return", e);
		} finally {
			ref.done(call);
		}
	}
	} catch (RuntimeException e) {
		throw e;
	} catch (RemoteException e) {
		throw e;
	} catch (Exception e) {
		throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    public void setProperties(Properties props) throws RemoteException {
	 try {
	if (useNewInvoke) {
		// Arguments travel as an Object array in parameter order; setProperties returns nothing,
		// so the reply carries no value.
		Object $result = ref.invoke(this, methodSetProperties, new Object[] {props}, 6346932169285354983L);
	} else {
		RemoteCall call = ref.newCall(this, operations, 4, interfaceHash);
		try {
			// The older path must write the arguments before ref.invoke(call), which sends the
			// request.
			ObjectOutput out = call.getOutputStream();
			out.writeObject(props);
		} catch (IOException e) {
			throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	}
	} catch (RuntimeException e) {
		throw e;
	} catch (RemoteException e) {
		throw e;
	} catch (Exception e) {
		throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    public void start() throws RemoteException {
	 try {
	if (useNewInvoke) {
		Object $result = ref.invoke(this, methodStart, null, -8025343665958530775L);
	} else {
		RemoteCall call = ref.newCall(this, operations, 5, interfaceHash);
		// With no arguments, the call is invoked right after newCall.
		ref.invoke(call);
		ref.done(call);
	}
	} catch (RuntimeException e) {
		throw e;
	} catch (RemoteException e) {
		throw e;
	} catch (Exception e) {
		throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    public void start(Properties props) throws RemoteException {
	 try {
	if (useNewInvoke) {
		Object $result = ref.invoke(this, methodStartWithProperties, new Object[] {props}, -5417120085983228527L);
	} else {
		RemoteCall call = ref.newCall(this, operations, 6, interfaceHash);
		try {
			ObjectOutput out = call.getOutputStream();
			out.writeObject(props);
		} catch (IOException e) {
			throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	}
	} catch (RuntimeException e) {
		throw e;
	} catch (RemoteException e) {
		throw e;
	} catch (Exception e) {
		throw new UnexpectedException("undeclared checked exception", e);
	}
    }
    public void stop(boolean wait, boolean shutdown) throws RemoteException {
	 try {
	if (useNewInvoke) {
		// The primitive flags are boxed for the reflective invoke, in signature order: wait, then
		// shutdown.
		Object $result = ref.invoke(this, methodStop, new Object[] {new Boolean(wait), new Boolean(shutdown)}, 6525550133147083279L);
	} else {
		RemoteCall call = ref.newCall(this, operations, 7, interfaceHash);
		try {
			DataOutput out = call.getOutputStream();
			// Written as primitives, wait before shutdown, in the order ServerImpl_Skel reads
			// them.
			out.writeBoolean(wait);
			out.writeBoolean(shutdown);
		} catch (IOException e) {
			throw new MarshalException("error marshalling arguments", e);
		}
		ref.invoke(call);
		ref.done(call);
	}
	} catch (RuntimeException e) {
		throw e;
	} catch (RemoteException e) {
		throw e;
	} catch (Exception e) {
		throw new UnexpectedException("undeclared checked exception", e);
	}
    }
}
