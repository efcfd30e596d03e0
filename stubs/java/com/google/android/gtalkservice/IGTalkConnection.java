// Stand-in for the push (GTalk) service's connection interface.
package com.google.android.gtalkservice;

import android.os.RemoteException;

public interface IGTalkConnection {
    void sendHeartbeat() throws RemoteException;
}
