package com.android.vending.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.VendingApplication;
import com.android.vending.model.Asset;
import com.google.android.providers.GoogleSettings;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** A set of helpful utility functions for the client */
public class Util {

    /** DecimalFormat for adding commas between groups of three digits.*/
    private static DecimalFormat sDecimalFormat = null;

    private Util() {
        // Private Ctor to prevent instantiation
    }

    /**
     * Closes an object entirely swallowing any exceptions that it may throw.
     */
    public static void close(Closeable closeable) {
        // Null is accepted so callers can close in finally blocks without checking first.
        if (closeable == null) {
            return;
        }

        try {
            closeable.close();
        } catch (IOException e) {
            // Only IOException is swallowed; runtime exceptions from close() still propagate.
            Log.w("Exception while closing.", e);
        }
    }

    /** Returns a string showing the given number value with commas between groups of three digits. */
    public static String addCommasToNumber(int value) {
      // Grouping follows the default locale's symbols, so 1234567 gives "1,234,567" in an English
      // locale.
      return getDecimalFormat().format(value);
    }

    /** Inflates a view from a layout resource. */
    public static View inflateView(int resourceId, Context context) {
        return inflateView(resourceId, context, null);
    }

    /** Inflates a view from a layout resource without attaching it to the given root. */
    public static View inflateView(int resourceId, Context context, ViewGroup root) {
        LayoutInflater vi =
            (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing false keeps the view detached; root only supplies layout params.
        return vi.inflate(resourceId, root, false);
    }

    /**
     * Builds one shared instance on first use. Every caller gets the same object, so changing its
     * settings affects all later formatting.
     */
    public static DecimalFormat getDecimalFormat() {
        if (sDecimalFormat == null) {
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setGroupingSize(3);
            decimalFormat.setGroupingUsed(true);
            sDecimalFormat = decimalFormat;
        }
        return sDecimalFormat;
    }

    /** Returns the asset id from an 'info' Uri. */
    public static String getAssetIdFromInfoUri(Uri uri) {
        String assetId = uri.getQueryParameter("id");
        // A missing or whitespace-only id yields null, never an empty string.
        if (assetId != null) {
            assetId = assetId.trim();
            if (assetId.length() > 0) {
                return assetId;
            }
        }
        return null;
    }

    /** Returns the query from a 'search' Uri. */
    public static String getQueryFromSearchUri(Uri uri) {
        String query = uri.getQueryParameter("q");
        // A blank or missing query yields null, never an empty string.
        if (query != null) {
            query = query.trim();
            if (query.length() > 0) {
                return query;
            }
        }

        return null;
    }

    /** Returns the referrer id from a Uri. */
    public static String getReferrerFromUri(Uri uri) {
        String referrer = uri.getQueryParameter("referrer");
        // A blank or missing referrer yields null.
        if (referrer != null) {
            referrer = referrer.trim();
            if (referrer.length() > 0) {
                return referrer;
            }
        }

        return null;
    }

    /** Returns the asset type from a 'search' Uri. */
    public static Asset.AssetType getAssetTypeFromSearchUri(Uri uri) {
        String type = uri.getQueryParameter("type");

        // Matching ignores case. Any other value, including a missing parameter, yields null.
        if ("apps".equalsIgnoreCase(type)) {
            return Asset.AssetType.APPLICATION;
        } else if ("games".equalsIgnoreCase(type)) {
            return Asset.AssetType.GAME;
        }

        return null;
    }

    /** Returns a search query for the given publisher name. */
    public static String getSearchQueryForPublisher(String publisher) {
        return "pub:" + publisher;
    }

    /**
     * Given a url template, returns a url with locale parameter replaced (if present in
     * the template).
     */
    public static String replaceLocale(String url) {
        if (url.contains("%locale%")) {
            final Locale userLocale = VendingApplication.getVendingApplication().getUserLocale();
            // The language is used as is and the country is lowercased, so language "en" and
            // country "US" give "en_us". Every occurrence of the placeholder is replaced.
            final String localeString =
                    userLocale.getLanguage() + "_" + userLocale.getCountry().toLowerCase();
            return url.replace("%locale%", localeString);
        }
        return url;
    }

    /**
     * Given a url template, returns a url with lang and region replaced (if present in
     * the template).
     */
    public static String replaceLanguageAndRegion(String url) {
        // Either placeholder alone triggers replacement. Both parts are lowercased, e.g. "en" and
        // "us".
        if (url.contains("%lang%") || url.contains("%region%")) {
            final Locale userLocale = VendingApplication.getVendingApplication().getUserLocale();
            final String lang = userLocale.getLanguage().toLowerCase();
            final String region = userLocale.getCountry().toLowerCase();

            return url.replace("%lang%", lang).replace("%region%", region);
        }
        return url;
    }

    /** Returns a list of permissions that can be represented as PermissionInfo */
    public static ArrayList<PermissionInfo> loadPermissionInfo(
            Asset application, PackageManager pm) {
        List<String> permissionIds = application.getApplicationPermissions();
        ArrayList<PermissionInfo> permissionInfoList =
            new ArrayList<PermissionInfo>(permissionIds.size());
        // Permissions the PackageManager does not know are dropped, so the result can be shorter
        // than the asset's list. The rest keep their order.
        for (String permission : permissionIds) {
            PermissionInfo permissionInfo = null;
            try {
                permissionInfo = pm.getPermissionInfo(permission, 0);
                if (permissionInfo != null) {
                    permissionInfoList.add(permissionInfo);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Ignore any invalid permissions.
            }
        }
        return permissionInfoList;
    }

    /**
     * Returns true if we need to load more items, i.e. the given position is
     * within three items of the last loaded item and not all items are loaded yet.
     *
     * @param scrollPosition
     *            The position, in the adapter, of the last item currently
     *            visible.
     * @param loadedCount
     *            Number of items loaded.
     * @param totalCount
     *            Total number of items available.
     * @return Returns true if we need to load more items.
     */
    public static boolean needLoadMore(long scrollPosition,
            long loadedCount, long totalCount) {
        // Position 0 never triggers a load. With 20 loaded of 50, positions 17 and up return true.
        // Nothing is requested once loadedCount reaches totalCount.
        if (scrollPosition > 0
                && (scrollPosition + 3) >= loadedCount
                && loadedCount < totalCount) {
            return true;
        }
        return false;
    }

    public static boolean serverHasPaidAppsEnabled() {
        // Server versions of 1000 and above count as supporting paid apps.
        return VendingApplication.getVendingApplication().getServerVersion() >= 1000;
    }

    /**
     * Checks if a string is empty or spaces.
     */
    public static boolean isEmptyOrSpaces(String s) {
        // Null counts as empty. trim() removes every char up to U+0020, so tabs and newlines also
        // count as spaces.
        return (s == null) || (s.trim().length() == 0);
    }

    /**
     * Reads contents of an InputStream into a String up to maxSize or the end of the stream.
     */
    public static String streamToString(InputStream stream, int maxSize, String charset)
            throws IOException {
        InputStreamReader reader = new InputStreamReader(stream, charset);
        char[] buffer = new char[4096];

        StringWriter sw = new StringWriter();
        int size = 0;
        int count = 0;
        while (true) {
            // On the first pass count is 0 and nothing is written. Each chunk read is written on
            // the following pass.
            sw.write(new String(buffer, 0, count));

            size += count;
            count = reader.read(buffer, 0, buffer.length);

            // A maxSize of -1 means no limit. Sizes count chars, not bytes, and the result can run
            // past maxSize by less than one 4096-char buffer.
            if (maxSize != -1 && size >= maxSize) {
                break;
            }

            if (count == -1) {
                break;
            }
        }

        return sw.toString();
    }

    /**
     * Gets the relative offset of a given view within a given viewgroup.
     */
    public static int getViewOffsetToChild(ViewGroup parent, View child, Rect rectBuf) {
        // Starting from an empty rect at the child's origin makes top the child's vertical offset
        // in parent coordinates. The child must be a descendant of parent, and rectBuf is
        // overwritten.
        rectBuf.setEmpty();
        parent.offsetDescendantRectToMyCoords(child, rectBuf);
        return rectBuf.top;
    }

    /**
     * Looks in partner settings, then System, then Secure; the first non-empty value wins. Returns
     * null or empty if none has one.
     */
    private static String getGServiceValue(ContentResolver cr, String name) {
        String value = GoogleSettings.Partner.getString(cr, name);
        if (value == null || value.length() == 0) {
            value = Settings.System.getString(cr, name);
        }
        if (value == null || value.length() == 0) {
            value = Settings.Secure.getString(cr, name);
        }
        return value;
    }

    /**
     * Fetches a string from the google services table.
     * @param c The context to use.
     * @param name The name to look up.
     * @param def A default value to use.
     * @return The string value of the gservice row.
     */
    public static String getGServiceString(Context c, String name, String def) {
        ContentResolver cr = c.getContentResolver();
        String value = getGServiceValue(cr, name);
        if (value == null || value.length() == 0) {
            return def;
        }
        return value;
    }

    /**
     * Fetches a boolean from the google services table.
     * @param c The context to use.
     * @param name The name to look up.
     * @param def A default value to use.
     * @return The boolean value of the gservice row.
     */
    public static boolean getGServiceBool(Context c, String name, boolean def) {
        ContentResolver cr = c.getContentResolver();
        String valString = getGServiceValue(cr, name);
        boolean value;
        if (valString == null || valString.length() == 0) {
            value = def;
        } else {
            // The comparison ignores case. Any value other than "true", such as "1" or "yes",
            // reads as false rather than as def.
            value = "true".equals(valString.toLowerCase());
        }
        return value;
    }

    /**
     * Fetches a long from the google services table.
     * @param c The context to use.
     * @param name The name to look up.
     * @param def A default value to use.
     * @return The long value of the gservice row.
     */
    public static long getGServiceLong(Context c, String name, long def) {
        ContentResolver cr = c.getContentResolver();
        String valString = getGServiceValue(cr, name);
        long value;
        try {
            // Unparseable or out-of-range values fall back to def instead of throwing.
            value = (valString != null && valString.length() != 0)
                ? Long.parseLong(valString)
                : def;
        } catch (NumberFormatException nfe) {
            value = def;
        }
        return value;
    }

    /**
     * Fetches an int from the google services table.
     * @param c The context to use.
     * @param name The name to look up.
     * @param def A default value to use.
     * @return The int value of the gservice row.
     */
    public static int getGServiceInt(Context c, String name, int def) {
        ContentResolver cr = c.getContentResolver();
        String valString = getGServiceValue(cr, name);
        int value;
        try {
            // Same as the long variant: a value beyond int range or not a number gives def.
            value = (valString != null && valString.length() !=0)
                ? Integer.parseInt(valString)
                : def;
        } catch (NumberFormatException nfe) {
            value = def;
        }
        return value;
    }

    /**
     * Filter for card number fields. It accepts digits, and a space or hyphen only right after a
     * digit.
     */
    public static class CreditCardNumberFilter implements InputFilter {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                int dstart, int dend) {
            // '\0' stands for no preceding char. It is not a digit, so a separator at the very
            // start is rejected.
            char precedingChar = '\0';
            if (dstart > 0) {
                precedingChar = dest.charAt(dstart - 1);
            }
            int length = end - start;
            if (length == 1) {
                // optimize for one character input
                char c = source.charAt(start);
                if (isAllowed(c, precedingChar)) {
                    // Null tells the framework to accept the input as typed; "" drops it.
                    return null;
                } else {
                    return "";
                }
            } else if (length == 0) {
                return null;
            }
            // Check if input sequence contains invalid characters
            boolean hasInvalidChar = false;
            char[] newVal = new char[length];
            int off = 0;
            for (int i = start; i < end; ++i) {
                char c = source.charAt(i);
                if (isAllowed(c, precedingChar)) {
                    newVal[off] = c;
                    ++off;
                    // Only kept chars advance precedingChar. So pasting "1--2" gives "1-2",
                    // because the second hyphen follows a hyphen.
                    precedingChar = c;
                } else {
                    hasInvalidChar = true;
                }
            }
            if (hasInvalidChar) {
                return new String(newVal, 0, off);
            }

            // Returning null keeps the original input, including its spans, when every char
            // passed.
            return null;
        }

        private static boolean isNumber(char c) {
            return c >= '0' && c <= '9';
        }

        private static boolean isSeparator(char c) {
            return (c == ' ' || c == '-');
        }

        private static boolean isAllowed(char c, char precedingChar) {
            return isNumber(c) || (isSeparator(c) && isNumber(precedingChar));
        }

        /**
         * Keeps digits only, so "4111-1111 1111" gives "411111111111".
         */
        public static String getNumbers(CharSequence cc) {
            StringBuilder result = new StringBuilder();
            int length = cc.length();
            for (int i = 0; i < length; ++i) {
                char c = cc.charAt(i);
                if (isNumber(c)) {
                    result.append(c);
                }
            }
            return result.toString();
        }
    }
}
