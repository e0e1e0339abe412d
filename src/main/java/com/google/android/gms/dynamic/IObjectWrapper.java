/*
 * Declares a Binder interface with no methods of its own. Its Stub registers itself under a fixed
 * descriptor, and asInterface turns any IBinder into an IObjectWrapper: the local Stub itself or a
 * Proxy around the binder. The only transaction the Stub answers is the descriptor query. The
 * Proxy only holds the remote binder and returns it.
 */
package com.google.android.gms.dynamic;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IObjectWrapper extends IInterface {

    public static abstract class Stub extends Binder implements IObjectWrapper {

        /**
         * Wraps a binder from elsewhere and exposes it through asBinder, without sending any
         * transaction of its own.
         */
        private static class Proxy implements IObjectWrapper {

            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public IBinder asBinder() {
                return this.mRemote;
            }
        }

        public Stub() {
            // Attaching under this exact string is what lets asInterface find the Stub in the same
            // process. A different string here would make every lookup fall back to a Proxy.
            attachInterface(this, "com.google.android.gms.dynamic.IObjectWrapper");
        }

        /**
         * Returns null for a null binder. A binder in this process that was registered under this
         * descriptor and implements IObjectWrapper is returned as is. Anything else is wrapped in a
         * Proxy.
         */
        public static IObjectWrapper asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface("com.google.android.gms.dynamic.IObjectWrapper");
            return (queryLocalInterface == null || !(queryLocalInterface instanceof IObjectWrapper)) ? new Proxy(iBinder) : (IObjectWrapper) queryLocalInterface;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers the interface-descriptor query with the same string the constructor
                // attaches. Every other code falls through to Binder's default handling.
                case INTERFACE_TRANSACTION:
                    reply.writeString("com.google.android.gms.dynamic.IObjectWrapper");
                    return true;
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
