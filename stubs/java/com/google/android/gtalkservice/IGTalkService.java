// Stand-in for the push (GTalk) service's binder interface: a local Stub is found by asInterface.
package com.google.android.gtalkservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

public interface IGTalkService {
    IGTalkConnection getDefaultConnection() throws RemoteException;

    abstract class Stub extends Binder implements IGTalkService {
        public static IGTalkService asInterface(IBinder binder) {
            // A binder from another process gives null here. Generated AIDL stubs would wrap such
            // a binder in a proxy instead.
            return binder instanceof IGTalkService ? (IGTalkService) binder : null;
        }
    }
}
