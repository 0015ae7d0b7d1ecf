/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: com/daltedex/andes/actionmanager/IRemoteProcessBinder.aidl
 */
package com.daltedex.andes.actionmanager;

/** Calls from the main process into MicroCallService in the remote (:andesremote) process. */
public interface IRemoteProcessBinder extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.daltedex.andes.actionmanager.IRemoteProcessBinder {
        private static final java.lang.String DESCRIPTOR = "com.daltedex.andes.actionmanager.IRemoteProcessBinder";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.daltedex.andes.actionmanager.IRemoteProcessBinder interface,
         * generating a proxy if needed.
         */
        public static com.daltedex.andes.actionmanager.IRemoteProcessBinder asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.daltedex.andes.actionmanager.IRemoteProcessBinder))) {
                return ((com.daltedex.andes.actionmanager.IRemoteProcessBinder) iin);
            }
            return new com.daltedex.andes.actionmanager.IRemoteProcessBinder.Stub.Proxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_registerMainProcessBinder: {
                    data.enforceInterface(DESCRIPTOR);
                    com.daltedex.andes.actionmanager.IMainProcessBinder _arg0;
                    _arg0 = com.daltedex.andes.actionmanager.IMainProcessBinder.Stub.asInterface(data.readStrongBinder());
                    this.registerMainProcessBinder(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterMainProcessBinder: {
                    data.enforceInterface(DESCRIPTOR);
                    com.daltedex.andes.actionmanager.IMainProcessBinder _arg0;
                    _arg0 = com.daltedex.andes.actionmanager.IMainProcessBinder.Stub.asInterface(data.readStrongBinder());
                    this.unregisterMainProcessBinder(_arg0);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onUserMetaInfoChange: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onUserMetaInfoChange();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGroupMetaInfoChange: {
                    data.enforceInterface(DESCRIPTOR);
                    this.onGroupMetaInfoChange();
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_onGlideRequestInfoChange: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.onGlideRequestInfoChange(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getCurrentCallLogStatusMap: {
                    data.enforceInterface(DESCRIPTOR);
                    java.util.Map _result = this.getCurrentCallLogStatusMap();
                    reply.writeNoException();
                    reply.writeMap(_result);
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.daltedex.andes.actionmanager.IRemoteProcessBinder {
            private android.os.IBinder mRemote;

            Proxy(android.os.IBinder remote) {
                mRemote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            @Override
            public void registerMainProcessBinder(com.daltedex.andes.actionmanager.IMainProcessBinder mainProcessBinder) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((mainProcessBinder != null)) ? (mainProcessBinder.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerMainProcessBinder, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void unregisterMainProcessBinder(com.daltedex.andes.actionmanager.IMainProcessBinder mainProcessBinder) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStrongBinder((((mainProcessBinder != null)) ? (mainProcessBinder.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterMainProcessBinder, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onUserMetaInfoChange() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onUserMetaInfoChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGroupMetaInfoChange() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_onGroupMetaInfoChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onGlideRequestInfoChange(java.lang.String key, java.lang.String signature) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(key);
                    _data.writeString(signature);
                    mRemote.transact(Stub.TRANSACTION_onGlideRequestInfoChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public java.util.Map getCurrentCallLogStatusMap() throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                java.util.Map _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentCallLogStatusMap, _data, _reply, 0);
                    _reply.readException();
                    java.lang.ClassLoader cl = (java.lang.ClassLoader) this.getClass().getClassLoader();
                    _result = _reply.readHashMap(cl);
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }
        }

        static final int TRANSACTION_registerMainProcessBinder = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_unregisterMainProcessBinder = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onUserMetaInfoChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onGroupMetaInfoChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onGlideRequestInfoChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
        static final int TRANSACTION_getCurrentCallLogStatusMap = (android.os.IBinder.FIRST_CALL_TRANSACTION + 5);
    }

    public void registerMainProcessBinder(com.daltedex.andes.actionmanager.IMainProcessBinder mainProcessBinder) throws android.os.RemoteException;

    public void unregisterMainProcessBinder(com.daltedex.andes.actionmanager.IMainProcessBinder mainProcessBinder) throws android.os.RemoteException;

    public void onUserMetaInfoChange() throws android.os.RemoteException;

    public void onGroupMetaInfoChange() throws android.os.RemoteException;

    public void onGlideRequestInfoChange(java.lang.String key, java.lang.String signature) throws android.os.RemoteException;

    public java.util.Map getCurrentCallLogStatusMap() throws android.os.RemoteException;
}
