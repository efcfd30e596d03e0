/*
 * Declares the market event and property tags and a properties content URI, with a logEvent that
 * does nothing, so code that logs market check-in events compiles and runs while every event is
 * dropped.
 */
package android.provider;

import android.content.ContentResolver;
import android.net.Uri;

/**
 * Stand-in for the android.provider.Checkin class, providing only the members used by the app.
 */
public final class Checkin {
    private Checkin() {

    }

    public static final class Events {
        public enum Tag {
          MARKET_DOWNLOAD,
          MARKET_INSTALL,
          MARKET_REFUND,
          MARKET_REMOVE,
          MARKET_UNINSTALL
        };
    }

    public static final class Properties {
        public static final Uri CONTENT_URI = Uri.parse("content://checkin/properties");

        public static enum Tag {
          MARKET_CHECKIN
        };
    }

    /**
     * The body is empty, so the resolver, tag and value are ignored and nothing is stored or sent.
     */
    public static void logEvent(ContentResolver resolver, Object event_tag, String value) {
        // No-op.
    }
}
