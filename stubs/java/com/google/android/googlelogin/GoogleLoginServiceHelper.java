// Stand-in for the platform sign-in service's activity client: answers each request later on the
// main thread through the activity's onActivityResult, the token in the "authtoken" extra.
package com.google.android.googlelogin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

public class GoogleLoginServiceHelper {

    public static void getCredentials(Activity activity, int requestCode, Bundle extras,
            boolean requireGoogle, String service, boolean promptUser) {
        deliverResult(activity, requestCode, new Intent().putExtra("authtoken",
                GoogleLoginServiceBlockingHelper.getToken(service)));
    }

    public static void invalidateAuthToken(Activity activity, int requestCode, String authToken) {
        deliverResult(activity, requestCode, new Intent());
    }

    private static void deliverResult(final Activity activity, final int requestCode,
            final Intent data) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    // onActivityResult is called directly by reflection. No activity is started
                    // and no prompt is shown, whatever promptUser is, and the result is always
                    // RESULT_OK.
                    Method onActivityResult = Activity.class.getDeclaredMethod(
                            "onActivityResult", int.class, int.class, Intent.class);
                    onActivityResult.setAccessible(true);
                    onActivityResult.invoke(activity, requestCode, Activity.RESULT_OK, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
        });
    }
}
