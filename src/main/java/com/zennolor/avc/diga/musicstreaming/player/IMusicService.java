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

            private IBinder mRemote;

            public IBinder asBinder()
            {
                return mRemote;
            }

            public String getInterfaceDescriptor()
            {
                return "com.zennolor.avc.diga.musicstreaming.player.IMusicService";
            }

            public void clearDmsPostion()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try
                {
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    // Flags 0 make transact wait for the reply. readException rethrows an
                    // exception that the implementation wrote with writeException.
                    mRemote.transact(29, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(27, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return;
            }

            public boolean ff()
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(8, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(13, _data, _reply, 0);
                    _reply.readException();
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(15, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(17, _data, _reply, 0);
                    _reply.readException();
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(21, _data, _reply, 0);
                    _reply.readException();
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(14, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(28, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(16, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(20, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(25, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    _data.writeString(dbKey);
                    mRemote.transact(1, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(3, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally
                {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            public boolean openArtist(String dbKey)
                throws RemoteException
            {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try
                {
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    _data.writeString(dbKey);
                    mRemote.transact(2, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(11, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    _data.writeInt(pos);
                    mRemote.transact(5, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    _data.writeString(uri);
                    mRemote.transact(7, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(24, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    _data.writeStrongBinder(((cb != null) ? (cb.asBinder()) : (null)));
                    mRemote.transact(18, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(26, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(4, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    _data.writeInt(msec);
                    mRemote.transact(9, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(23, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(22, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    _data.writeInt(pos);
                    mRemote.transact(6, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(12, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    mRemote.transact(10, _data, _reply, 0);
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
                    _data.writeInterfaceToken("com.zennolor.avc.diga.musicstreaming.player.IMusicService");
                    _data.writeStrongBinder(((cb != null) ? (cb.asBinder()) : (null)));
                    mRemote.transact(19, _data, _reply, 0);
                    _reply.readException();
                } finally
                {
                    _reply.recycle();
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
         * These codes must match the literals the Proxy passes to transact and the cases in
         * onTransact. If one is changed alone, calls reach the wrong method or none.
         */
        static final int TRANSACTION_clearDmsPostion = 29;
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
                if (iInterface != null && iInterface instanceof IMusicService)
                {
                    musicService = (IMusicService)iInterface;
                } else
                {
                    musicService = new Proxy(iBinder);
                }
            }
            return musicService;
        }

        public IBinder asBinder()
        {
            return this;
        }

        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags)
            throws RemoteException
        {
            boolean flag = true;
            switch (code)
            {
            // INTERFACE_TRANSACTION
            case 1598968902:
                reply.writeString(DESCRIPTOR);
                return flag;

            case 1:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                boolean _result = openAlbum(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return flag;
            }

            case 2:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                boolean _result = openArtist(_arg0);
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return flag;
            }

            case 3:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = openAll();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return flag;
            }

            case 4:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = rew();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return flag;
            }

            case 5:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                playWithPos(_arg0);
                reply.writeNoException();
                return flag;
            }

            case 6:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                setWithPos(_arg0);
                reply.writeNoException();
                return flag;
            }

            case 7:
            {
                data.enforceInterface(DESCRIPTOR);
                String _arg0 = data.readString();
                playWithUri(_arg0);
                reply.writeNoException();
                return flag;
            }

            case 8:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = ff();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return flag;
            }

            case 9:
            {
                data.enforceInterface(DESCRIPTOR);
                int _arg0 = data.readInt();
                seek(_arg0);
                reply.writeNoException();
                return flag;
            }

            case 10:
                data.enforceInterface(DESCRIPTOR);
                stop();
                reply.writeNoException();
                return flag;

            case 11:
                data.enforceInterface(DESCRIPTOR);
                pause();
                reply.writeNoException();
                return flag;

            case 12:
                data.enforceInterface(DESCRIPTOR);
                start();
                reply.writeNoException();
                return flag;

            case 13:
            {
                data.enforceInterface(DESCRIPTOR);
                int _result = getCurrentPosition();
                reply.writeNoException();
                reply.writeInt(_result);
                return flag;
            }

            case 14:
            {
                data.enforceInterface(DESCRIPTOR);
                int _result = getPosition();
                reply.writeNoException();
                reply.writeInt(_result);
                return flag;
            }

            case 15:
            {
                data.enforceInterface(DESCRIPTOR);
                int _result = getDmsPosition();
                reply.writeNoException();
                reply.writeInt(_result);
                return flag;
            }

            case 16:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = isPlaying();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return flag;
            }

            case 17:
            {
                data.enforceInterface(DESCRIPTOR);
                String _result = getMediaKey();
                reply.writeNoException();
                reply.writeString(_result);
                return flag;
            }

            case 18:
            {
                data.enforceInterface(DESCRIPTOR);
                IMusicServiceCallback _arg0 = IMusicServiceCallback.Stub.asInterface(data.readStrongBinder());
                registerCallback(_arg0);
                reply.writeNoException();
                return flag;
            }

            case 19:
            {
                data.enforceInterface(DESCRIPTOR);
                IMusicServiceCallback _arg0 = IMusicServiceCallback.Stub.asInterface(data.readStrongBinder());
                unregisterCallback(_arg0);
                reply.writeNoException();
                return flag;
            }

            case 20:
                data.enforceInterface(DESCRIPTOR);
                makeRandamPos();
                reply.writeNoException();
                return flag;

            case 21:
            {
                data.enforceInterface(DESCRIPTOR);
                int[] _result = getPlayOder();
                reply.writeNoException();
                reply.writeIntArray(_result);
                return flag;
            }

            case 22:
                data.enforceInterface(DESCRIPTOR);
                setNotifyOn();
                reply.writeNoException();
                return flag;

            case 23:
                data.enforceInterface(DESCRIPTOR);
                setNotifyOff();
                reply.writeNoException();
                return flag;

            case 24:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = prev();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return flag;
            }

            case 25:
            {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = next();
                reply.writeNoException();
                reply.writeInt(_result ? 1 : 0);
                return flag;
            }

            case 26:
                data.enforceInterface(DESCRIPTOR);
                reset();
                reply.writeNoException();
                return flag;

            case 27:
                data.enforceInterface(DESCRIPTOR);
                cursorClose();
                reply.writeNoException();
                return flag;

            case 28:
            {
                data.enforceInterface(DESCRIPTOR);
                int _result = getRandamPlayPos();
                reply.writeNoException();
                reply.writeInt(_result);
                return flag;
            }

            case 29:
                data.enforceInterface(DESCRIPTOR);
                clearDmsPostion();
                reply.writeNoException();
                return flag;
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

    public abstract void playWithUri(String uri)
        throws RemoteException;

    public abstract boolean prev()
        throws RemoteException;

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

    public abstract void unregisterCallback(IMusicServiceCallback cb)
        throws RemoteException;
}
