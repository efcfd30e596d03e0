/*
 * Reports parental-control state through a callback, run synchronously on the caller's thread,
 * always with controls disabled and no redirect URL; a null callback gets nothing.
 */
package com.google.android.net;

public final class ParentalControl {
    
    public interface Callback {
        void onResult(ParentalControlState state);
    }
    
    private ParentalControl() {}
    
    public static void getParentalControlState(Callback callback, String pkgName) {
        // Always reports parental controls as disabled.
        if(null != callback) {
            callback.onResult(new ParentalControlState(false, null));
        }
    }
    
}
