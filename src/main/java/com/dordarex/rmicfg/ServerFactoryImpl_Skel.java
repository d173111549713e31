/*
 * Server-side RMI dispatcher for ServerFactoryImpl. dispatch resolves one of five operations,
 * reads its String arguments from the call's input stream, invokes the matching method on the
 * target, and writes the returned IServer or String array to the result stream. The operation
 * comes from a method hash when opnum is negative; otherwise opnum is used only after the
 * interface hash matches. The indices in operations, the switch cases and a caller's operation
 * numbers must agree, because all three refer to the same five methods.
 */
package com.dordarex.rmicfg;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.rmi.MarshalException;
import java.rmi.Remote;
import java.rmi.UnmarshalException;
import java.rmi.server.Operation;
import java.rmi.server.RemoteCall;
import java.rmi.server.Skeleton;
import java.rmi.server.SkeletonMismatchException;

public final class ServerFactoryImpl_Skel
	implements Skeleton
{
	/**
	 * Entries are in name order, and each entry's index is the opnum that selects it in dispatch:
	 * for example, index 2 is listClassNames, and case 2 calls it.
	 */
	private static final Operation[] operations = {
		new Operation("com.dordarex.rmicfg.IServer createServer(java.lang.String, java.lang.String)"),
		new Operation("com.dordarex.rmicfg.IServer getServer(java.lang.String)"),
		new Operation("java.lang.String listClassNames()[]"),
		new Operation("java.lang.String listServerNames()[]"),
		new Operation("com.dordarex.rmicfg.IServer removeServer(java.lang.String)")
	};
	/**
	 * Compared with the hash a caller sends with a nonnegative opnum, so a plain operation number
	 * is accepted only when both sides agree on the whole interface.
	 */
	private static final long interfaceHash = -8303190171838857192L;

	public Operation[] getOperations() {
		// Returns a copy, so callers cannot replace or reorder the shared entries that opnums
		// index into.
		return (Operation[])operations.clone();
	}

	public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
	throws Exception
	{
		// A negative opnum means the caller named the method by its hash; each known hash maps to
		// that method's index in operations, and an unknown hash is rejected.
		if (opnum < 0) {
			if (hash == 6551408050213655269L) {
				opnum = 0;
			} else if (hash == 7774422109833366521L) {
				opnum = 1;
			} else if (hash == 6099643362974537410L) {
				opnum = 2;
			} else if (hash == 1411085887978931240L) {
				opnum = 3;
			} else if (hash == -2924960911312451798L) {
				opnum = 4;
			} else {
				throw new UnmarshalException("invalid method hash");
			}
		} else {
			 if (hash != interfaceHash) {
				throw new SkeletonMismatchException("interface hash mismatch");
			 }
		}
		// dispatch assumes obj is a ServerFactoryImpl; any other target fails this cast.
		ServerFactoryImpl server = (ServerFactoryImpl)obj;

		switch (opnum) {
		case 0:
			{
				String name;
				String className;
				IServer retVal;
				try {
					ObjectInput in = theCall.getInputStream();
					name = (String)in.readObject();
					className = (String)in.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					// Released in finally, so the input side is freed whether or not the arguments
					// unmarshal.
					theCall.releaseInputStream();
				}
				retVal = server.createServer(name, className);
				try {
					// Passing true requests the stream for a normal return, while an exception
					// thrown by createServer above leaves dispatch before this point.
					ObjectOutput out = theCall.getResultStream(true);
					out.writeObject(retVal);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);				
				}
			}
			break;

		case 1:
			{
				String name;
				IServer retVal;
				try {
					ObjectInput in = theCall.getInputStream();
					name = (String)in.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					theCall.releaseInputStream();
				}
				retVal = server.getServer(name);
				try {
					ObjectOutput out = theCall.getResultStream(true);
					out.writeObject(retVal);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);				
				}
			}
			break;

		case 2:
			{
				// listClassNames takes no arguments, so the input stream is released without being
				// read.
				theCall.releaseInputStream();
				String[] retVal = server.listClassNames();
				try {
					ObjectOutput out = theCall.getResultStream(true);
					out.writeObject(retVal);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
			}
			break;

		case 3:
			{
				theCall.releaseInputStream();
				String[] retVal = server.listServerNames();
				try {
					ObjectOutput out = theCall.getResultStream(true);
					out.writeObject(retVal);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
			}
			break;

		case 4:
			{
				String name;
				IServer retVal;
				try {
					ObjectInput in = theCall.getInputStream();
					name = (String)in.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					theCall.releaseInputStream();
				}
				retVal = server.removeServer(name);
				try {
					ObjectOutput out = theCall.getResultStream(true);
					out.writeObject(retVal);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
			}
			break;

		// Reached only by a nonnegative opnum above 4 whose interface hash matched, because hash
		// lookup yields only 0 to 4 or throws.
		default:
			throw new UnmarshalException("invalid method number");
		}
	}
}
