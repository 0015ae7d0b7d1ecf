/*
 * This file is auto-generated.  DO NOT MODIFY.
 * Original file: com/daltedex/andes/actionmanager/IMainProcessBinder.aidl
 */
package com.daltedex.andes.actionmanager;

/** Callbacks from the remote (:andesremote) process to the main process. */
public interface IMainProcessBinder extends android.os.IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends android.os.Binder implements com.daltedex.andes.actionmanager.IMainProcessBinder {
        private static final java.lang.String DESCRIPTOR = "com.daltedex.andes.actionmanager.IMainProcessBinder";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an com.daltedex.andes.actionmanager.IMainProcessBinder interface,
         * generating a proxy if needed.
         */
        public static com.daltedex.andes.actionmanager.IMainProcessBinder asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof com.daltedex.andes.actionmanager.IMainProcessBinder))) {
                return ((com.daltedex.andes.actionmanager.IMainProcessBinder) iin);
            }
            return new com.daltedex.andes.actionmanager.IMainProcessBinder.Stub.Proxy(obj);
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
                case TRANSACTION_onCallLogStatusChange: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    int _arg1;
                    _arg1 = data.readInt();
                    int _arg2;
                    _arg2 = data.readInt();
                    this.onCallLogStatusChange(_arg0, _arg1, _arg2);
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
                case TRANSACTION_onMessageArrived: {
                    data.enforceInterface(DESCRIPTOR);
                    java.lang.String _arg0;
                    _arg0 = data.readString();
                    java.lang.String _arg1;
                    _arg1 = data.readString();
                    this.onMessageArrived(_arg0, _arg1);
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements com.daltedex.andes.actionmanager.IMainProcessBinder {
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
            public void onCallLogStatusChange(java.lang.String peerId, int peerType, int callLogStatus) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(peerId);
                    _data.writeInt(peerType);
                    _data.writeInt(callLogStatus);
                    mRemote.transact(Stub.TRANSACTION_onCallLogStatusChange, _data, _reply, 0);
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
            public void onGlideRequestInfoChange(java.lang.String requestKey, java.lang.String signature) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(requestKey);
                    _data.writeString(signature);
                    mRemote.transact(Stub.TRANSACTION_onGlideRequestInfoChange, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void onMessageArrived(java.lang.String from, java.lang.String content) throws android.os.RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(from);
                    _data.writeString(content);
                    mRemote.transact(Stub.TRANSACTION_onMessageArrived, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        static final int TRANSACTION_onCallLogStatusChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_onUserMetaInfoChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_onGroupMetaInfoChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_onGlideRequestInfoChange = (android.os.IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_onMessageArrived = (android.os.IBinder.FIRST_CALL_TRANSACTION + 4);
    }

    public void onCallLogStatusChange(java.lang.String peerId, int peerType, int callLogStatus) throws android.os.RemoteException;

    public void onUserMetaInfoChange() throws android.os.RemoteException;

    public void onGroupMetaInfoChange() throws android.os.RemoteException;

    public void onGlideRequestInfoChange(java.lang.String requestKey, java.lang.String signature) throws android.os.RemoteException;

    public void onMessageArrived(java.lang.String from, java.lang.String content) throws android.os.RemoteException;
}
