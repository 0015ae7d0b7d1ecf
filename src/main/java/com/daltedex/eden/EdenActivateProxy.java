/*
 * Client side of the IEdenActivate binder interface. Each getter writes the interface token into a
 * pooled Parcel, sends it through the remote IBinder under a fixed code, rethrows any exception
 * the remote side wrote, and reads the result. Codes 1, 2 and 3 equal FIRST_CALL_TRANSACTION and
 * the two codes after it, matching what EdenActivateStub dispatches, and the descriptor must match
 * the stub's.
 */
package com.daltedex.eden;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

final class EdenActivateProxy implements IEdenActivate
{
	private IBinder remote;
	
	EdenActivateProxy(IBinder remote)
	{
		this.remote = remote;	
	}

	private static String getDescriptor()
	{
		return "com.daltedex.eden.IEdenActivate";
	}
	
	@Override
	public final IBinder asBinder()
	{
		return remote;
	}
	
	@Override
	public final boolean getActivateStatus() throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		boolean result = true;
		
		try
		{
			data.writeInterfaceToken(getDescriptor());
			// transaction code for getActivateStatus
			remote.transact(1, data, reply, 0);
			reply.readException();
			// Any nonzero int reads as true, matching the 1 or 0 that the stub writes.
			result = (reply.readInt() == 0) ? false : true;
		}
		finally
		{
			// Both parcels go back to the pool even when transact or readException throws.
			reply.recycle();
			data.recycle();
		}
		
		return result;
	}
	
	@Override
	public final String getRecommendChannel() throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		String result = null;
		
		try
		{
			data.writeInterfaceToken(getDescriptor());
			// transaction code for getRecommendChannel
			remote.transact(3, data, reply, 0);
			reply.readException();
			result = reply.readString();
		}
		finally
		{
			reply.recycle();
			data.recycle();
		}
		
		return result;
	}
	
	@Override
	public final String getToken() throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		
		String result = null;
		
		try
		{
			data.writeInterfaceToken(getDescriptor());
			// transaction code for getToken
			remote.transact(2, data, reply, 0);
			reply.readException();
			result = reply.readString();
		}
		finally
		{
			reply.recycle();
			data.recycle();
		}
		
		return result;
	}
}
