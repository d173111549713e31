/*
 * Server-side RMI dispatcher for ServerImpl, covering the eight IServer operations. dispatch finds
 * the operation from a method hash, or from opnum once interfaceHash matches. It then reads any
 * arguments, calls the target and writes the result. Properties and String values go through
 * object serialization, while the isRunning result and the two stop flags travel as primitive
 * booleans, so the client side must use the same encoding and order.
 */
package com.dordarex.rmicfg;

import java.io.DataInput;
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
import java.util.Properties;

public final class ServerImpl_Skel
	implements Skeleton
{
	/**
	 * Ordered by name: an entry's index is the opnum the matching switch case handles, and it must
	 * line up with the operations array in ServerImpl_Stub (for example, 7 is stop).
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
	 * Same value ServerImpl_Stub sends with its nonnegative operation numbers; any other value
	 * raises SkeletonMismatchException.
	 */
	private static final long interfaceHash = -8878554529716196608L;

	public Operation[] getOperations() {
		return (Operation[])operations.clone();
	}

	public void dispatch(Remote obj, RemoteCall theCall, int opnum, long hash)
	throws Exception
	{
		// These are the hashes ServerImpl_Stub passes to ref.invoke; for example, the
		// getProperties hash maps to 0, and an unknown hash causes an UnmarshalException.
		if (opnum < 0) {
			if (hash == 6672352354970976945L) {
				opnum = 0;
			} else if (hash == -6779996306737457924L) {
				opnum = 1;
			} else if (hash == 6339767745089472097L) {
				opnum = 2;
			} else if (hash == -6996876234795405326L) {
				opnum = 3;
			} else if (hash == 6346932169285354983L) {
				opnum = 4;
			} else if (hash == -8025343665958530775L) {
				opnum = 5;
			} else if (hash == -5417120085983228527L) {
				opnum = 6;
			} else if (hash == 6525550133147083279L) {
				opnum = 7;
			} else {
				throw new UnmarshalException("invalid method hash");
			}
		} else {
			 if (hash != interfaceHash) {
				throw new SkeletonMismatchException("interface hash mismatch");
			 }
		}
		ServerImpl server = (ServerImpl)obj;

		switch (opnum) {
		case 0:
			{
				theCall.releaseInputStream();
				Properties retVal = server.getProperties();
				try {
					ObjectOutput out = theCall.getResultStream(true);
					out.writeObject(retVal);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
			}
			break;

		case 1:
			{
				theCall.releaseInputStream();
				String[] retVal = server.getPropertyNames();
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
				theCall.releaseInputStream();
				String retVal = server.getType();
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
				boolean retVal = server.isRunning();
				try {
					ObjectOutput out = theCall.getResultStream(true);
					// Written with writeBoolean rather than writeObject, so the caller must read a
					// primitive with readBoolean.
					out.writeBoolean(retVal);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
			}
			break;

		case 4:
			{
				Properties props;
				try {
					ObjectInput in = theCall.getInputStream();
					props = (Properties)in.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					theCall.releaseInputStream();
				}
				server.setProperties(props);
				// setProperties returns nothing, but the result stream is still requested so the
				// caller sees a normal return.
				try {
					ObjectOutput out = theCall.getResultStream(true);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
			}
			break;

		case 5:
			{
				// start() sends no arguments, so the input is released before the call.
				theCall.releaseInputStream();
				server.start();
				try {
					ObjectOutput out = theCall.getResultStream(true);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
			}
			break;

		case 6:
			{
				// start(Properties) is its own operation with its own hash and opnum 6, separate
				// from start() at 5.
				Properties props;
				try {
					ObjectInput in = theCall.getInputStream();
					props = (Properties)in.readObject();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} catch (ClassNotFoundException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					theCall.releaseInputStream();
				}
				server.start(props);
				try {
					ObjectOutput out = theCall.getResultStream(true);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
			}
			break;

		case 7:
			{
				boolean wait;
				boolean shutdown;
				try {
					// Read as primitives in the order the stub writes them, wait first and then
					// shutdown; swapping the reads would swap the flags.
					DataInput in = theCall.getInputStream();
					wait = in.readBoolean();
					shutdown = in.readBoolean();
				} catch (IOException e) {
					throw new UnmarshalException("error unmarshalling arguments", e);
				} finally {
					theCall.releaseInputStream();
				}
				server.stop(wait, shutdown);
				try {
					ObjectOutput out = theCall.getResultStream(true);
				} catch (IOException e) {
					throw new MarshalException("error marshalling return", e);
				}
			}
			break;

		// Reached only by a nonnegative opnum above 7 whose interface hash matched, because hash
		// lookup yields only 0 to 7 or throws.
		default:
			throw new UnmarshalException("invalid method number");
		}
	}
}
