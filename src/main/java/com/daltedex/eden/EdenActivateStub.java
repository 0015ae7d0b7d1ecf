/*
 * Server-side base for IEdenActivate: a subclass supplies the three getters, and this class
 * answers binder calls for them. asInterface returns the object itself when the binder lives in
 * the same process and otherwise wraps the binder in EdenActivateProxy. onTransact checks the
 * interface token, calls the getter, and then writes a no-exception marker followed by the result,
 * in the order the proxy reads them.
 */
package com.daltedex.eden;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class EdenActivateStub extends Binder implements IEdenActivate
{
	private static final String descriptor = "com.daltedex.eden.IEdenActivate";
	
	private static final int GET_ACTIVATE_STATUS_TRANSACTION = FIRST_CALL_TRANSACTION;
	private static final int GET_TOKEN_TRANSACTION = FIRST_CALL_TRANSACTION + 1;
	private static final int GET_RECOMMEND_CHANNEL_TRANSACTION = FIRST_CALL_TRANSACTION + 2;

	public EdenActivateStub()
	{
		// Registering the descriptor lets queryLocalInterface find this object, which asInterface
		// relies on for callers in the same process.
		this.attachInterface(this, descriptor);
	}
	
	public static IEdenActivate asInterface(IBinder obj)
	{
		if (obj == null)
		{
			return null;
		}

		IInterface iin = obj.queryLocalInterface(descriptor);

		if (iin != null && iin instanceof IEdenActivate)
		{
			return (IEdenActivate)iin;
		}

		return new EdenActivateProxy(obj);
	}
	
	@Override
	public IBinder asBinder()
	{
		return this;
	}
	
    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException
    {
    	boolean status;
		switch (code)
		{
		   case INTERFACE_TRANSACTION:
	       {
	           reply.writeString(descriptor);
	           return true;
	       }

			case GET_ACTIVATE_STATUS_TRANSACTION:
			{
				// Throws SecurityException if the caller wrote a different interface token.
				data.enforceInterface(descriptor);

				status = getActivateStatus();

				reply.writeNoException();
				reply.writeInt(status ? 1 : 0);

				return true;
			}
			
			case GET_TOKEN_TRANSACTION:
			{
				data.enforceInterface(descriptor);

				String token = getToken();

				reply.writeNoException();
				reply.writeString(token);

				return true;
			}
			
			case GET_RECOMMEND_CHANNEL_TRANSACTION:
			{
				data.enforceInterface(descriptor);

				String channelCode = getRecommendChannel();

				reply.writeNoException();
				reply.writeString(channelCode);

				return true;
			}
		}
		
		// Other codes go to Binder's default handling.
		return super.onTransact(code, data, reply, flags);
	}
}
