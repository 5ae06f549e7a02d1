/*
 * Defines the binder contract that the app-side PushManager uses to drive PushService, possibly
 * across processes. A caller gets an implementation through PushCommandStub.asInterface: in the
 * same process that is the service's own stub object, otherwise a PushCommandProxy that writes
 * each call into a Parcel and sends it with a numeric transaction code. On the service side,
 * PushCommandStub.onTransact reads the code, checks the interface token, unpacks the arguments in
 * the order the proxy wrote them, calls the concrete method and writes the reply. The proxy and
 * the stub share the TRANSACTION_ constants and DESCRIPTOR, so any change to argument order, codes
 * or the token must be made on both sides together.
 */
package cn.telnevia.push.ipc;

import android.app.Notification;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Every method declares RemoteException because a call may cross a process boundary and the other
 * side can die mid-call.
 */
public interface PushCommand extends IInterface {
    void start() throws RemoteException;

    void startForeground(int notifyId, Notification notification) throws RemoteException;

    void stopForeground(boolean removeNotification) throws RemoteException;

    boolean send(PushMessage message) throws RemoteException;

    void stop() throws RemoteException;

    boolean isRunning() throws RemoteException;

    void heartbeat() throws RemoteException;

    /**
     * Base class for the receiving side: a concrete subclass, such as PushService's binder field,
     * implements the methods, and the Binder machinery delivers incoming transactions to
     * onTransact.
     */
    abstract class PushCommandStub extends Binder implements PushCommand {
        static final String DESCRIPTOR = "cn.telnevia.push.interfaces.PushCommand";

        public PushCommandStub() {
            // Registering this object under DESCRIPTOR is what lets queryLocalInterface in
            // asInterface find it when the caller is in the same process.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder. For a binder living in the calling process,
         * queryLocalInterface returns this stub, so calls become plain method calls with no
         * parceling; for a binder from another process it returns null and a proxy wraps the
         * binder instead.
         */
        public static PushCommand asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            android.os.IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof PushCommand))) {
                return ((PushCommand) iin);
            }
            return new PushCommandProxy(obj);
        }

        @Override
        public android.os.IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply,
                int flags) throws android.os.RemoteException {
            // Each case follows the same pattern: enforceInterface rejects a parcel whose leading
            // token is not DESCRIPTOR, the arguments are read in the order the proxy wrote them,
            // the method runs, and writeNoException precedes any result so the proxy's
            // readException consumes it first.
            switch (code) {
            // INTERFACE_TRANSACTION is the platform's query for the descriptor and carries no
            // token to check.
            case INTERFACE_TRANSACTION: {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            case TRANSACTION_start: {
                data.enforceInterface(DESCRIPTOR);
                this.start();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_startForeground: {
                data.enforceInterface(DESCRIPTOR);
                int notifyId;
                notifyId = data.readInt();
                Notification notification;
                // Nullable parcelable arguments are preceded by an int flag: 0 means null,
                // anything else means the object's contents follow.
                if ((0 != data.readInt())) {
                    notification = Notification.CREATOR.createFromParcel(data);
                } else {
                    notification = null;
                }
                this.startForeground(notifyId, notification);
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_stopForeground: {
                data.enforceInterface(DESCRIPTOR);
                boolean removeNotification;
                removeNotification = (0 != data.readInt());
                this.stopForeground(removeNotification);
                reply.writeNoException();
                return true;
            }

            case TRANSACTION_send: {
                data.enforceInterface(DESCRIPTOR);
                PushMessage message;
                if ((0 != data.readInt())) {
                    message = PushMessage.CREATOR.createFromParcel(data);
                } else {
                    message = null;
                }
                boolean _result = this.send(message);
                reply.writeNoException();
                // Booleans cross as ints, 1 for true and 0 for false; the proxy treats any
                // non-zero value as true.
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_stop: {
                data.enforceInterface(DESCRIPTOR);
                this.stop();
                reply.writeNoException();
                return true;
            }
            case TRANSACTION_isRunning: {
                data.enforceInterface(DESCRIPTOR);
                boolean _result = this.isRunning();
                reply.writeNoException();
                reply.writeInt(((_result) ? (1) : (0)));
                return true;
            }
            case TRANSACTION_heartbeat: {
                data.enforceInterface(DESCRIPTOR);
                this.heartbeat();
                reply.writeNoException();
                return true;
            }

            default:
                // Codes not listed go to Binder's default handling, which answers the platform's
                // built-in transactions and returns false for anything else.
                return super.onTransact(code, data, reply, flags);
            }
        }

        private static class PushCommandProxy implements PushCommand {
            private android.os.IBinder remote;

            PushCommandProxy(android.os.IBinder remote) {
                this.remote = remote;
            }

            @Override
            public android.os.IBinder asBinder() {
                return remote;
            }

            @Override
            public void start() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(PushCommandStub.TRANSACTION_start, _data, _reply, 0);
                    // readException rethrows, in this process, an exception the service reported
                    // through the reply; when none was reported it just consumes the marker.
                    _reply.readException();
                } finally {
                    // Both parcels go back to the pool here even when transact or readException
                    // throws, so a failed call does not leak them.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void startForeground(int notifyId, Notification notification) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(notifyId);
                    // This flag-then-object layout must match what the stub's
                    // TRANSACTION_startForeground case reads: notifyId first, then the flag, then
                    // the notification.
                    if ((notification != null)) {
                        _data.writeInt(1);
                        notification.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(PushCommandStub.TRANSACTION_startForeground, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void stopForeground(boolean removeNotification) throws RemoteException {

                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeInt(((removeNotification) ? (1) : (0)));
                    remote.transact(PushCommandStub.TRANSACTION_stopForeground, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean send(PushMessage message) throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    if ((message != null)) {
                        _data.writeInt(1);
                        message.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    remote.transact(PushCommandStub.TRANSACTION_send, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void stop() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(PushCommandStub.TRANSACTION_stop, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public boolean isRunning() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(PushCommandStub.TRANSACTION_isRunning, _data, _reply, 0);
                    _reply.readException();
                    _result = (0 != _reply.readInt());
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            @Override
            public void heartbeat() throws RemoteException {
                android.os.Parcel _data = android.os.Parcel.obtain();
                android.os.Parcel _reply = android.os.Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(PushCommandStub.TRANSACTION_heartbeat, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * The codes need not follow the methods' declaration order, but each must stay distinct
         * and identical on both ends, since the proxy sends and the stub switches on exactly these
         * values; offsetting from FIRST_CALL_TRANSACTION keeps them clear of the platform's
         * reserved codes.
         */
        static final int TRANSACTION_start = (IBinder.FIRST_CALL_TRANSACTION + 0);
        static final int TRANSACTION_startForeground = (IBinder.FIRST_CALL_TRANSACTION + 5);
        static final int TRANSACTION_stopForeground = (IBinder.FIRST_CALL_TRANSACTION + 6);
        static final int TRANSACTION_send = (IBinder.FIRST_CALL_TRANSACTION + 2);
        static final int TRANSACTION_stop = (IBinder.FIRST_CALL_TRANSACTION + 1);
        static final int TRANSACTION_isRunning = (IBinder.FIRST_CALL_TRANSACTION + 3);
        static final int TRANSACTION_heartbeat = (IBinder.FIRST_CALL_TRANSACTION + 4);
    }
}
