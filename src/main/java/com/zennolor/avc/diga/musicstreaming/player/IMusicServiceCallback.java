/*
 * Defines a Binder callback through which one side sends six argument-free, one-way notifications
 * to another, possibly in another process. A caller turns a binder into an IMusicServiceCallback
 * with Stub.asInterface, which returns the local object when the binder belongs to this process
 * and otherwise wraps it in a Proxy. Each Proxy method writes only the interface token into a
 * parcel and transacts its code. On the receiving side Stub.onTransact checks the token and calls
 * the matching abstract method, which a subclass of Stub implements. Both sides must agree on the
 * descriptor and on the transaction codes.
 */
package com.zennolor.avc.diga.musicstreaming.player;

import android.os.IBinder;
import android.os.RemoteException;

public interface IMusicServiceCallback extends android.os.IInterface
{

    public static abstract class Stub extends android.os.Binder implements IMusicServiceCallback
    {

        private static class Proxy
            implements IMusicServiceCallback
        {

            /**
             * The binder that every transaction goes to; set once by the constructor, which here
             * only asInterface calls.
             */
            private IBinder mRemote;

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            public void notifyErr()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    // The token lets enforceInterface in the receiving onTransact confirm that the
                    // parcel was meant for this interface.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // FLAG_ONEWAY with a null reply: the call is queued for the receiver and
                    // transact does not wait for it to run.
                    mRemote.transact(Stub.TRANSACTION_notifyErr, _data, null,
                                     android.os.IBinder.FLAG_ONEWAY);
                } finally
                {
                    // Recycling in finally returns the parcel to the pool even when transact
                    // throws.
                    _data.recycle();
                }
                return;
            }

            public void notifyPrepareEnd()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Same steps as notifyErr; only the transaction code differs.
                    mRemote.transact(Stub.TRANSACTION_notifyPrepareEnd, _data, null,
                                     android.os.IBinder.FLAG_ONEWAY);
                } finally
                {
                    _data.recycle();
                }
                return;
            }

            public void notifyPrepareStart()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_notifyPrepareStart, _data, null,
                                     android.os.IBinder.FLAG_ONEWAY);
                } finally
                {
                    _data.recycle();
                }
                return;
            }

            public void setPlayOder()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setPlayOder, _data, null,
                                     android.os.IBinder.FLAG_ONEWAY);
                } finally
                {
                    _data.recycle();
                }
                return;
            }

            public void setPlayPos()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setPlayPos, _data, null,
                                     android.os.IBinder.FLAG_ONEWAY);
                } finally
                {
                    _data.recycle();
                }
                return;
            }

            public void updateView()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Code 1 makes the receiving Stub call its own updateView.
                    mRemote.transact(Stub.TRANSACTION_updateView, _data, null, android.os.IBinder.FLAG_ONEWAY);
                } finally
                {
                    _data.recycle();
                }
                return;
            }

            Proxy(IBinder iBinder)
            {
                mRemote = iBinder;
            }
        }

        /**
         * The code of each method: the Proxy passes it to transact and onTransact dispatches on
         * it.
         */
        static final int TRANSACTION_notifyErr = 4;
        /**
         * Codes 1 to 6 are all distinct; a caller and receiver built with different values would
         * run the wrong callback.
         */
        static final int TRANSACTION_notifyPrepareEnd = 6;
        static final int TRANSACTION_notifyPrepareStart = 5;
        static final int TRANSACTION_setPlayOder = 2;
        static final int TRANSACTION_setPlayPos = 3;
        static final int TRANSACTION_updateView = 1;
        private static final String DESCRIPTOR = "com.zennolor.avc.diga.musicstreaming.player.IMusicServiceCallback";

        /**
         * Returns null for a null binder; if the binder is a Stub created in this process,
         * queryLocalInterface yields that Stub itself and calls become direct method calls;
         * otherwise the binder is wrapped in a new Proxy.
         */
        public static IMusicServiceCallback asInterface(IBinder iBinder)
        {
            IMusicServiceCallback musicServiceCallback = null;
            if (iBinder != null)
            {
                android.os.IInterface iInterface = iBinder
                                                   .queryLocalInterface(DESCRIPTOR);
                // The instanceof check keeps an object registered under the same descriptor but of
                // another type from being cast.
                if (iInterface != null && iInterface instanceof IMusicServiceCallback)
                {
                    musicServiceCallback = (IMusicServiceCallback)iInterface;
                } else
                {
                    musicServiceCallback = new Proxy(iBinder);
                }
            }
            return musicServiceCallback;
        }

        public IBinder asBinder()
        {
            return this;
        }

        /**
         * Runs on the receiving side for each incoming transaction. Example: code 3 sent by
         * Proxy.setPlayPos passes the token check and then calls this object's setPlayPos. Codes
         * not listed fall through to Binder.onTransact.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
            throws RemoteException
        {
            switch (code)
            {
            // Answers the Binder framework's descriptor query by writing DESCRIPTOR into the
            // reply.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_updateView:
                // enforceInterface throws SecurityException when the token does not match
                // DESCRIPTOR, so the callback below is not run.
                data.enforceInterface(DESCRIPTOR);
                updateView();
                return true;

            case TRANSACTION_setPlayOder:
                data.enforceInterface(DESCRIPTOR);
                setPlayOder();
                return true;

            case TRANSACTION_setPlayPos:
                data.enforceInterface(DESCRIPTOR);
                setPlayPos();
                return true;

            case TRANSACTION_notifyErr:
                data.enforceInterface(DESCRIPTOR);
                notifyErr();
                return true;

            case TRANSACTION_notifyPrepareStart:
                data.enforceInterface(DESCRIPTOR);
                notifyPrepareStart();
                return true;

            case TRANSACTION_notifyPrepareEnd:
                data.enforceInterface(DESCRIPTOR);
                notifyPrepareEnd();
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        public Stub()
        {
            // attachInterface registers this object under DESCRIPTOR, which is what lets
            // queryLocalInterface in asInterface find it within the same process.
            attachInterface(this, DESCRIPTOR);
        }
    }


    /**
     * Implemented by a Stub subclass on the receiving side; onTransact calls it after the token
     * check, with no arguments and no result.
     */
    public abstract void notifyErr()
        throws RemoteException;

    public abstract void notifyPrepareEnd()
        throws RemoteException;

    public abstract void notifyPrepareStart()
        throws RemoteException;

    public abstract void setPlayOder()
        throws RemoteException;

    public abstract void setPlayPos()
        throws RemoteException;

    public abstract void updateView()
        throws RemoteException;
}
