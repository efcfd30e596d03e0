// Stand-in for the partner settings provider: no partner setting is ever set.
package com.google.android.providers;

import android.content.ContentResolver;

public class GoogleSettings {
    public static class Partner {
        public static String getString(ContentResolver resolver, String name) {
            return null;
        }

        public static String getString(ContentResolver resolver, String name, String defaultValue) {
            return defaultValue;
        }
    }
}
