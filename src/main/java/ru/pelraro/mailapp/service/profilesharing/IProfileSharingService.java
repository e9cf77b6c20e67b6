/*
 * Defines a binder interface for reading user profiles across processes. A service implements
 * Stub, whose onTransact unpacks the one call and writes its result list into the reply. A client
 * passes the bound IBinder to asInterface and gets either the same object in-process or a Proxy
 * that marshals the call through transact. Both sides depend on the shared descriptor and
 * transaction code matching.
 */
package ru.pelraro.mailapp.service.profilesharing;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The binder interface of the profile sharing service, as an AIDL interface with the one call
 * {@code List<UserProfileData> getUserProfiles()} compiles to: {@link Stub} is the service's
 * side, {@link Stub#asInterface} gives a bound client its proxy.
 */
public interface IProfileSharingService extends IInterface {

    List<UserProfileData> getUserProfiles() throws RemoteException;

    abstract class Stub extends Binder implements IProfileSharingService {

        private static final String DESCRIPTOR = "ru.pelraro.mailapp.service.profilesharing.IProfileSharingService";
        /**
         * This is the only call's code: the proxy sends it and onTransact switches on it.
         */
        static final int TRANSACTION_getUserProfiles = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IProfileSharingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // A binder in this process returns the Stub itself, so calls skip parceling; a remote
            // binder gets a Proxy.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IProfileSharingService) {
                return (IProfileSharingService) local;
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
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_getUserProfiles:
                    // Checks the token the proxy wrote with writeInterfaceToken and throws a
                    // SecurityException on a mismatch.
                    data.enforceInterface(DESCRIPTOR);
                    List<UserProfileData> result = getUserProfiles();
                    // The proxy calls readException before reading the list, so this header must
                    // come first.
                    reply.writeNoException();
                    reply.writeTypedList(result);
                    return true;
                default:
                    // Other codes, such as ping or dump, get Binder's default handling.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class Proxy implements IProfileSharingService {

            private final IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            @Override
            public List<UserProfileData> getUserProfiles() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    mRemote.transact(TRANSACTION_getUserProfiles, data, reply, 0);
                    reply.readException();
                    // Reads what writeTypedList wrote, giving null when a null list was sent.
                    return reply.createTypedArrayList(UserProfileData.CREATOR);
                } finally {
                    // Both parcels came from the pool through obtain and go back even when
                    // transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
