/*
 * Stand-in for the binder interface of the separate command-service app (com.quatezo.cmdservice),
 * written by hand as aidl would generate it from:
 *   interface ITvbzCmdService { int execCmd(String cmd); boolean unInstallPkg(String pkg, in byte[] data); }
 */
package com.quatezo.cmdservice.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ITvbzCmdService extends IInterface {
    int execCmd(String cmd) throws RemoteException;

    boolean unInstallPkg(String pkg, byte[] data) throws RemoteException;

    abstract class Stub extends Binder implements ITvbzCmdService {
        private static final String DESCRIPTOR = "com.quatezo.cmdservice.aidl.ITvbzCmdService";
        static final int TRANSACTION_execCmd = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_unInstallPkg = IBinder.FIRST_CALL_TRANSACTION + 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITvbzCmdService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof ITvbzCmdService) {
                return (ITvbzCmdService) iin;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case TRANSACTION_execCmd:
                    data.enforceInterface(DESCRIPTOR);
                    int ret = execCmd(data.readString());
                    reply.writeNoException();
                    reply.writeInt(ret);
                    return true;
                case TRANSACTION_unInstallPkg:
                    data.enforceInterface(DESCRIPTOR);
                    boolean ok = unInstallPkg(data.readString(), data.createByteArray());
                    reply.writeNoException();
                    reply.writeInt(ok ? 1 : 0);
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements ITvbzCmdService {
            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public int execCmd(String cmd) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(cmd);
                    mRemote.transact(TRANSACTION_execCmd, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public boolean unInstallPkg(String pkg, byte[] bytes) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    data.writeString(pkg);
                    data.writeByteArray(bytes);
                    mRemote.transact(TRANSACTION_unInstallPkg, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
