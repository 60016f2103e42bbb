/*
 * Defines the binder contract between a client and the music service, with both ends of the
 * marshalling in one file. A client turns an IBinder into an IMusicService with Stub.asInterface.
 * Each Proxy method writes the interface token and its arguments into a parcel, calls transact
 * with the method's code, then reads an exception marker and any result. On the service side,
 * Stub.onTransact checks the token, reads the arguments in the same order, calls the
 * implementation and writes the marker and result. The Proxy and onTransact must agree on each
 * method's code and on the order and types of its values; changing one side alone corrupts the
 * call.
 */
package com.zennolor.avc.diga.musicstreaming.player;

import android.os.IBinder;
import android.os.RemoteException;

/**
 * Request contract of MusicService. Every call waits for the service's reply; a value is returned
 * where the method has one.
 */
public interface IMusicService extends android.os.IInterface
{

    /**
     * Receiving side: MusicService implements the methods, and onTransact dispatches incoming
     * binder calls to them by transaction code.
     */
    public static abstract class Stub extends android.os.Binder implements IMusicService
    {

        /**
         * Sending side: wraps a remote binder and turns each method call into a transact with the
         * matching code, then reads the reply.
         */
        private static class Proxy
            implements IMusicService
        {

            /**
             * The service's binder, fixed by the constructor; every method sends its transaction
             * through it, and asBinder hands it back.
             */
            private IBinder mRemote;

            /**
             * Returning the wrapped binder rather than this proxy means that, if the proxy is
             * written into another parcel, the service's own binder travels, not a new object.
             */
            public IBinder asBinder()
            {
                return mRemote;
            }

            /**
             * Not declared by IMusicService; it reports the same descriptor the Stub checks,
             * without a call across processes.
             */
            public String getInterfaceDescriptor()
            {
                return DESCRIPTOR;
            }

            /**
             * Every Proxy method follows these steps: take two pooled parcels, write the token and
             * any arguments, transact with the method's code, check the reply for an exception,
             * read any result, and recycle both parcels.
             */
            public void clearDmsPostion()
                throws RemoteException
            {
                // Parcels come from a shared pool and go back in the finally block, so they are
                // returned even when transact throws, for example with a RemoteException when the
                // service process has died.
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    // The token must be written first; the Stub's enforceInterface reads it before
                    // anything else and refuses the call if it differs from DESCRIPTOR.
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Flags 0 make transact wait for the reply. readException rethrows an
                    // exception that the implementation wrote with writeException.
                    mRemote.transact(Stub.TRANSACTION_clearDmsPostion, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    // Neither parcel may be used after recycle, which is why every result is read
                    // into a local before this block runs.
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void cursorClose()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_cursorClose, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            /**
             * The Stub sends the boolean as int 1 or 0, and the test 0 != value turns it back; any
             * other non-zero int would also read as true.
             */
            public boolean ff()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                // Assigned inside try and returned after finally, so both parcels are recycled
                // before the value leaves the method.
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_ff, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getCurrentPosition()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getCurrentPosition, _data, _reply, 0);
                    _reply.readException();
                    // Reads must mirror the Stub's writes: exception marker first, then the int.
                    // Reading the int first would take the marker's 0 as the result.
                    _result = _reply.readInt();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getDmsPosition()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getDmsPosition, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public String getMediaKey()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                String _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getMediaKey, _data, _reply, 0);
                    _reply.readException();
                    // readString returns null when the service returned null, so a caller must
                    // allow for a null key.
                    _result = _reply.readString();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int[] getPlayOder()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int[] _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPlayOder, _data, _reply, 0);
                    _reply.readException();
                    // createIntArray reads a length and then that many ints, and a length of -1
                    // gives null. For a service result of {2, 0, 1} the reply holds 3, 2, 0, 1
                    // after the marker.
                    _result = _reply.createIntArray();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getPosition()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getPosition, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public int getRandamPlayPos()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                int _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_getRandamPlayPos, _data, _reply, 0);
                    _reply.readException();
                    _result = _reply.readInt();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean isPlaying()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_isPlaying, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void makeRandamPos()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_makeRandamPos, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public boolean next()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_next, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean openAlbum(String dbKey)
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Arguments follow the token in the order onTransact reads them; dbKey may be
                    // null, and the Stub's readString then yields null.
                    _data.writeString(dbKey);
                    mRemote.transact(Stub.TRANSACTION_openAlbum, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean openAll()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_openAll, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * Same wire layout as openAlbum; the service tells the two apart only by the
             * transaction code.
             */
            public boolean openArtist(String dbKey)
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(dbKey);
                    mRemote.transact(Stub.TRANSACTION_openArtist, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void pause()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_pause, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void playWithPos(int pos)
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // pos travels as one 32-bit int with no range check in this file.
                    _data.writeInt(pos);
                    mRemote.transact(Stub.TRANSACTION_playWithPos, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void playWithUri(String uri)
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // uri is sent as a plain string; neither side in this file parses it.
                    _data.writeString(uri);
                    mRemote.transact(Stub.TRANSACTION_playWithUri, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public boolean prev()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_prev, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void registerCallback(IMusicServiceCallback cb)
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Only the callback's binder crosses processes, not the cb object itself; a
                    // null cb is sent as a null binder.
                    _data.writeStrongBinder(((cb != null) ? (cb.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_registerCallback, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void reset()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_reset, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public boolean rew()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_rew, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public void seek(int msec)
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // msec is written as one int; the Stub reads it back with readInt and passes
                    // it to seek unchanged.
                    _data.writeInt(msec);
                    mRemote.transact(Stub.TRANSACTION_seek, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void setNotifyOff()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setNotifyOff, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void setNotifyOn()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_setNotifyOn, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void setWithPos(int pos)
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(pos);
                    // Same wire layout as playWithPos; only the code differs, so swapping the two
                    // constants would swap which method the service runs.
                    mRemote.transact(Stub.TRANSACTION_setWithPos, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void start()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_start, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void stop()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(Stub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public void unregisterCallback(IMusicServiceCallback cb)
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Sending the binder of the same cb object used in registerCallback lets the
                    // service process receive an IBinder equal to the one it got at registration;
                    // a different callback object has a different binder.
                    _data.writeStrongBinder(((cb != null) ? (cb.asBinder()) : (null)));
                    mRemote.transact(Stub.TRANSACTION_unregisterCallback, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            /**
             * Proxy is private to Stub and asInterface is its only creator in this file, so a
             * client never builds one directly.
             */
            Proxy(IBinder iBinder)
            {
                mRemote = iBinder;
            }
        }

        /**
         * The code of each method: the Proxy passes it to transact and onTransact dispatches on
         * it.
         */
        static final int TRANSACTION_clearDmsPostion = 29;
        /**
         * Each value from 1 to 29 is used exactly once; a duplicate would make onTransact's switch
         * fail to compile, but a client and service built with different numbers would silently
         * run the wrong method.
         */
        static final int TRANSACTION_cursorClose = 27;
        static final int TRANSACTION_ff = 8;
        static final int TRANSACTION_getCurrentPosition = 13;
        static final int TRANSACTION_getDmsPosition = 15;
        static final int TRANSACTION_getMediaKey = 17;
        static final int TRANSACTION_getPlayOder = 21;
        static final int TRANSACTION_getPosition = 14;
        static final int TRANSACTION_getRandamPlayPos = 28;
        static final int TRANSACTION_isPlaying = 16;
        static final int TRANSACTION_makeRandamPos = 20;
        static final int TRANSACTION_next = 25;
        static final int TRANSACTION_openAlbum = 1;
        static final int TRANSACTION_openAll = 3;
        static final int TRANSACTION_openArtist = 2;
        static final int TRANSACTION_pause = 11;
        static final int TRANSACTION_playWithPos = 5;
        static final int TRANSACTION_playWithUri = 7;
        static final int TRANSACTION_prev = 24;
        static final int TRANSACTION_registerCallback = 18;
        static final int TRANSACTION_reset = 26;
        static final int TRANSACTION_rew = 4;
        static final int TRANSACTION_seek = 9;
        static final int TRANSACTION_setNotifyOff = 23;
        static final int TRANSACTION_setNotifyOn = 22;
        static final int TRANSACTION_setWithPos = 6;
        static final int TRANSACTION_start = 12;
        static final int TRANSACTION_stop = 10;
        static final int TRANSACTION_unregisterCallback = 19;
        /**
         * Used three ways: written as the token by every Proxy call, checked by enforceInterface
         * in onTransact, and used as the key for attachInterface and queryLocalInterface, so all
         * three depend on this one string.
         */
        private static final String DESCRIPTOR = "com.zennolor.avc.diga.musicstreaming.player.IMusicService";

        /**
         * Returns null for a null binder. In the same process it returns the local Stub itself, so
         * calls run directly without parcels; otherwise it wraps the binder in a Proxy.
         */
        public static IMusicService asInterface(IBinder iBinder)
        {
            IMusicService musicService = null;
            if (iBinder != null)
            {
                android.os.IInterface iInterface = iBinder
                                                   .queryLocalInterface(DESCRIPTOR);
                // The instanceof test also rejects a local object registered under the same
                // descriptor that is not an IMusicService; such a binder is wrapped in a Proxy
                // instead.
                if (iInterface != null && iInterface instanceof IMusicService)
                {
                    // Here calls are plain method calls on the caller's thread, so arguments and
                    // results are shared objects rather than copies, and no token check takes
                    // place.
                    musicService = (IMusicService)iInterface;
                } else
                {
                    // Each call makes a new Proxy, so two calls with the same binder give two
                    // distinct objects that share one remote binder.
                    musicService = new Proxy(iBinder);
                }
            }
            return musicService;
        }

        /**
         * The Stub is its own binder, so handing this object out as an IBinder hands out the
         * implementation itself.
         */
        public IBinder asBinder()
        {
            return this;
        }

        /**
         * For a remote caller this runs on a binder thread of the receiving process, not its main
         * thread, so calls from several clients can reach the implementation at the same time.
         * Returning true marks the code as handled.
         */
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
            throws RemoteException
        {
            switch (code)
            {
            // INTERFACE_TRANSACTION carries no token, so it is answered before any check; it lets
            // another process ask which interface this binder implements.
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;

            case TRANSACTION_openAlbum:
            {
                // enforceInterface throws SecurityException when the token is not DESCRIPTOR, so
                // the implementation never runs for a mismatched caller.
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                // The implementation runs before anything is written to reply; if it throws, no
                // success marker is written.
                boolean _result = openAlbum(_arg0);
                // writeNoException must come before the result because the Proxy calls
                // readException before reading anything else.
                reply.writeNoException();
                // true becomes 1 and false 0; the Proxy's 0 != test reverses this.
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_openArtist:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                boolean _result = openArtist(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_openAll:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = openAll();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_rew:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = rew();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_playWithPos:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                playWithPos(_arg0);
                // A void method writes only the no-exception marker, and the Proxy reads nothing
                // after it.
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_setWithPos:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                setWithPos(_arg0);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_playWithUri:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                playWithUri(_arg0);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_ff:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = ff();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_seek:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                seek(_arg0);
                reply.writeNoException();
                return true;
            }

            // Cases without braces declare no locals; a case that adds one needs braces like the
            // others, which is what lets names such as _arg0 and _result repeat across cases.
            case TRANSACTION_stop:
                data.enforceInterface(DESCRIPTOR);
                stop();
                reply.writeNoException();
                return true;

            case TRANSACTION_pause:
                data.enforceInterface(DESCRIPTOR);
                pause();
                reply.writeNoException();
                return true;

            case TRANSACTION_start:
                data.enforceInterface(DESCRIPTOR);
                start();
                reply.writeNoException();
                return true;

            case TRANSACTION_getCurrentPosition:
            {
                data.enforceInterface(DESCRIPTOR);
                int _result = getCurrentPosition();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_getPosition:
            {
                data.enforceInterface(DESCRIPTOR);
                int _result = getPosition();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_getDmsPosition:
            {
                data.enforceInterface(DESCRIPTOR);
                int _result = getDmsPosition();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_isPlaying:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = isPlaying();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_getMediaKey:
            {
                data.enforceInterface(DESCRIPTOR);
                String _result = getMediaKey();
                reply.writeNoException();
                // A null key is written as a null string, which the Proxy's readString returns as
                // null.
                reply.writeString(_result);
                return true;
            }

            case TRANSACTION_registerCallback:
            {
                data.enforceInterface(DESCRIPTOR);
                // readStrongBinder gives the client's callback binder, and asInterface turns it
                // into an object the service can call back through.
                IMusicServiceCallback _arg0 = IMusicServiceCallback.Stub.asInterface(data.readStrongBinder());
                registerCallback(_arg0);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_unregisterCallback:
            {
                data.enforceInterface(DESCRIPTOR);
                IMusicServiceCallback _arg0 = IMusicServiceCallback.Stub.asInterface(data.readStrongBinder());
                unregisterCallback(_arg0);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_makeRandamPos:
                data.enforceInterface(DESCRIPTOR);
                makeRandamPos();
                reply.writeNoException();
                return true;

            case TRANSACTION_getPlayOder:
            {
                data.enforceInterface(DESCRIPTOR);
                int[] _result = getPlayOder();
                reply.writeNoException();
                // writeIntArray writes the length and then the elements, or -1 for a null array;
                // the Proxy's createIntArray reverses this.
                reply.writeIntArray(_result);
                return true;
            }

            case TRANSACTION_setNotifyOn:
                data.enforceInterface(DESCRIPTOR);
                setNotifyOn();
                reply.writeNoException();
                return true;

            case TRANSACTION_setNotifyOff:
                data.enforceInterface(DESCRIPTOR);
                setNotifyOff();
                reply.writeNoException();
                return true;

            case TRANSACTION_prev:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = prev();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_next:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = next();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return true;
            }

            case TRANSACTION_reset:
                data.enforceInterface(DESCRIPTOR);
                reset();
                reply.writeNoException();
                return true;

            case TRANSACTION_cursorClose:
                data.enforceInterface(DESCRIPTOR);
                cursorClose();
                reply.writeNoException();
                return true;

            case TRANSACTION_getRandamPlayPos:
            {
                data.enforceInterface(DESCRIPTOR);
                int _result = getRandamPlayPos();
                reply.writeNoException();
                reply.writeInt(_result);
                return true;
            }

            case TRANSACTION_clearDmsPostion:
                data.enforceInterface(DESCRIPTOR);
                clearDmsPostion();
                reply.writeNoException();
                return true;
            }
            // Unknown codes fall through to Binder's default handling.
            return super.onTransact(code, data, reply, flags);
        }

        public Stub()
        {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // can find it.
            attachInterface(this, DESCRIPTOR);
        }
    }


    /**
     * The methods below are implemented by a Stub subclass in the service and by Proxy in the
     * client; on the client side RemoteException signals that the binder call itself failed.
     */
    public abstract void clearDmsPostion()
        throws RemoteException;

    public abstract void cursorClose()
        throws RemoteException;

    public abstract boolean ff()
        throws RemoteException;

    public abstract int getCurrentPosition()
        throws RemoteException;

    public abstract int getDmsPosition()
        throws RemoteException;

    public abstract String getMediaKey()
        throws RemoteException;

    /**
     * A caller in the same process gets the service's own array back; a remote caller gets a new
     * array rebuilt from the reply, so changes to it never reach the service.
     */
    public abstract int[] getPlayOder()
        throws RemoteException;

    public abstract int getPosition()
        throws RemoteException;

    public abstract int getRandamPlayPos()
        throws RemoteException;

    public abstract boolean isPlaying()
        throws RemoteException;

    public abstract void makeRandamPos()
        throws RemoteException;

    public abstract boolean next()
        throws RemoteException;

    /**
     * For a remote caller, a null dbKey arrives here as null.
     */
    public abstract boolean openAlbum(String dbKey)
        throws RemoteException;

    public abstract boolean openAll()
        throws RemoteException;

    public abstract boolean openArtist(String dbKey)
        throws RemoteException;

    public abstract void pause()
        throws RemoteException;

    public abstract void playWithPos(int pos)
        throws RemoteException;

    /**
     * For a remote caller, uri may arrive as null, since writeString and readString carry null
     * through.
     */
    public abstract void playWithUri(String uri)
        throws RemoteException;

    public abstract boolean prev()
        throws RemoteException;

    /**
     * For a remote caller, cb is the object IMusicServiceCallback.Stub.asInterface made from the
     * received binder, not the caller's own instance.
     */
    public abstract void registerCallback(IMusicServiceCallback cb)
        throws RemoteException;

    public abstract void reset()
        throws RemoteException;

    public abstract boolean rew()
        throws RemoteException;

    public abstract void seek(int msec)
        throws RemoteException;

    public abstract void setNotifyOff()
        throws RemoteException;

    public abstract void setNotifyOn()
        throws RemoteException;

    public abstract void setWithPos(int pos)
        throws RemoteException;

    public abstract void start()
        throws RemoteException;

    public abstract void stop()
        throws RemoteException;

    /**
     * Receives a cb built the same way as in registerCallback, from the binder the client sent.
     */
    public abstract void unregisterCallback(IMusicServiceCallback cb)
        throws RemoteException;
}
