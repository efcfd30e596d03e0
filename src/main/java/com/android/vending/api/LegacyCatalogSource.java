/*
 * Serves a store catalog from a plain-text apps.txt file. The file is parsed into entries, and
 * those entries are wrapped in a CatalogSnapshot that answers asset queries, category listings,
 * image requests and install lookups. getSnapshot keeps one snapshot for five minutes under LOCK,
 * and it empties the shared LRU image cache whenever it swaps in a new snapshot, so cached
 * payloads keyed by old asset ids are dropped. Every catalog and image download goes through
 * buildAssetCandidateUrls, which expands one URL into mirror and protocol variants; these are
 * tried in order until one returns a 2xx response. Images are decoded with subsampling, resized
 * per usage and re-encoded as JPEG or PNG; a bundled placeholder is returned when an image cannot
 * be found or downloaded. MediaFire page links are followed to a direct file link before install
 * or download targets are handed out.
 */
package com.android.vending.api;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.android.vending.R;
import com.android.vending.ServiceLocator;
import com.android.vending.VendingApplication;
import com.android.vending.model.ApiDefsMessageTypes;
import com.android.vending.model.Asset;
import com.android.vending.model.AssetRequest;
import com.android.vending.model.GetImageRequest;
import com.android.vending.model.LocalAssetInfo;
import com.android.vending.util.Log;
import com.google.common.io.protocol.ProtoBuf;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class LegacyCatalogSource {
    /**
     * Prefix placed in front of a complete target URL to route it through a proxy. It is only
     * added for GitHub and mirror hosts, and prioritizeCandidateUrls recognises proxy candidates
     * by this exact prefix.
     */
    private static final String LEGACY_PROXY_BASE_URL = "https://cors.eu.org/";

    /**
     * Base for relative paths in apps.txt, such as icons, screenshots and packages, when the
     * catalog property is unset. It must end in "/" because resolveAssetUrl appends the encoded
     * path directly.
     */
    private static final String ASSET_BASE_URL =
            "https://raw.githubusercontent.com/example-owner/example-catalog/main/";
    /**
     * Default catalog location, written as a GitHub blob page URL. normalizeGithubRawUrl rewrites
     * it to the raw-content form before any request is made.
     */
    private static final String APPS_TXT_URL = "https://github.com/example-owner/example-catalog/blob/main/apps.txt";
    /**
     * System property read by getCatalogUrl. When it is set, it replaces both the apps.txt default
     * and the asset base above.
     */
    private static final String PREF_CATALOG_URL = "vending.catalog_url";
    /**
     * Five minutes in milliseconds. It is compared against elapsedRealtime, so wall-clock changes
     * do not move the expiry.
     */
    private static final long SNAPSHOT_TTL_MS = 5 * 60 * 1000L;
    /**
     * Longest edge an icon may have after scaling. It is also the subsample target in
     * calculateInSampleSize.
     */
    private static final int ICON_MAX_EDGE_PX = 96;
    private static final int SCREENSHOT_MAX_EDGE_PX = 1024;
    /**
     * The thumbnail box is portrait, 140 by 210. Its height is the subsample target for
     * thumbnails.
     */
    private static final int SCREENSHOT_THUMB_WIDTH_PX = 140;
    private static final int SCREENSHOT_THUMB_HEIGHT_PX = 210;
    /**
     * Promo badges are fitted inside this box. The larger side, 320, is the subsample target.
     */
    private static final int PROMO_BADGE_MAX_WIDTH_PX = 320;
    private static final int PROMO_BADGE_MAX_HEIGHT_PX = 214;
    /**
     * Number of payloads sImagePayloadCache holds before the least recently used one is evicted.
     */
    private static final int IMAGE_CACHE_MAX_ENTRIES = 96;
    /**
     * Prefix of the fallback package names that derivePackageName builds from a hash.
     * isConcretePackageName rejects names with this prefix, so they are never taken for real
     * packages.
     */
    private static final String SYNTHETIC_CATALOG_PACKAGE_PREFIX = "catalog.pkg.";
    /**
     * Captures owner, repository, branch and path from a blob page URL so it can be rewritten in
     * raw-content form.
     */
    private static final Pattern GITHUB_BLOB_PATTERN =
            Pattern.compile("^https?://github\\.com/([^/]+)/([^/]+)/blob/([^/]+)/(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Same four captures for the raw/refs/heads page form.
     */
    private static final Pattern GITHUB_RAW_HEADS_PATTERN =
            Pattern.compile("^https?://github\\.com/([^/]+)/([^/]+)/raw/refs/heads/([^/]+)/(.*)$", Pattern.CASE_INSENSITIVE);
    /**
     * Matches raw-content URLs so the mirror variants can be built from the same four parts. The
     * path group needs at least one character.
     */
    private static final Pattern GITHUB_RAW_PATTERN =
            Pattern.compile("^https?://raw\\.githubusercontent\\.com/([^/]+)/([^/]+)/([^/]+)/(.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Finds dotted identifiers such as com.example.app inside longer strings. A match still has to
     * pass isConcretePackageName.
     */
    private static final Pattern PACKAGE_NAME_HINT_PATTERN =
            Pattern.compile("([a-zA-Z][a-zA-Z0-9_]*(?:\\.[a-zA-Z0-9_]+)+)", Pattern.CASE_INSENSITIVE);
    /**
     * OBB files are named main.<n>.<package> or patch.<n>.<package>, and group 1 is the package
     * part. For example, main.12.com.example.game gives com.example.game.
     */
    private static final Pattern OBB_FILE_NAME_PATTERN =
            Pattern.compile("^(?:main|patch)\\.\\d+\\.(.+)$", Pattern.CASE_INSENSITIVE);
    /**
     * Two patterns cover both attribute orders of the same download anchor, because aria-label may
     * come before or after href.
     */
    private static final Pattern MEDIAFIRE_ARIA_HREF_PATTERN =
            Pattern.compile("aria-label=[\"']Download file[\"'][^>]*href=[\"']([^\"']+)[\"']", Pattern.CASE_INSENSITIVE);
    private static final Pattern MEDIAFIRE_HREF_ARIA_PATTERN =
            Pattern.compile("href=[\"']([^\"']+)[\"'][^>]*aria-label=[\"']Download file[\"']", Pattern.CASE_INSENSITIVE);
    /**
     * Last resort: any quoted link to a direct download host anywhere in the page.
     */
    private static final Pattern MEDIAFIRE_DIRECT_PATTERN =
            Pattern.compile("[\"'](https?://(?:download\\d+|dlinks)\\.mediafire\\.com/[^\"']+)[\"']", Pattern.CASE_INSENSITIVE);

    /**
     * Serialises snapshot reloads, so only one thread downloads and parses apps.txt at a time.
     */
    private static final Object LOCK = new Object();
    /**
     * Guards sImagePayloadCache, a LinkedHashMap that is not thread-safe, and also the lazy
     * placeholder build.
     */
    private static final Object IMAGE_CACHE_LOCK = new Object();
    /**
     * These fields are volatile so the lock-free check in getSnapshot reads the latest values
     * written under LOCK.
     */
    private static volatile CatalogSnapshot sSnapshot;
    private static volatile long sSnapshotLoadedAtMs;
    /**
     * Built on first need and then reused. It is not stored in the LRU cache, so clearing the
     * cache keeps it.
     */
    private static volatile ImagePayload sPlaceholderImagePayload;

    // Access-ordered map that evicts the least recently used payload once full.
    private static final Map<String, ImagePayload> sImagePayloadCache =
            new LinkedHashMap<String, ImagePayload>(64, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, ImagePayload> eldest) {
                    // Called after each put. Returning true drops the eldest entry, so the map
                    // never holds more than 96 payloads.
                    return size() > IMAGE_CACHE_MAX_ENTRIES;
                }
            };

    private LegacyCatalogSource() {
    }

    /**
     * Always returns true.
     */
    public static boolean isEnabled() {
        return true;
    }

    /**
     * Each public entry point below goes through getSnapshot. Any of them may therefore trigger a
     * catalog download and throw IOException when there is no snapshot yet or the current one is
     * older than five minutes.
     */
    public static QueryResult queryAssets(AssetRequest request) throws IOException {
        return getSnapshot().queryAssets(request);
    }

    public static List<CatalogCategory> getTopLevelCategories() throws IOException {
        return getSnapshot().getTopLevelCategories();
    }

    /**
     * Decodes the cached encoded bytes into a new Bitmap on every call. The result is null if
     * those bytes do not decode.
     */
    public static Bitmap loadImage(GetImageRequest request) throws IOException {
        return getSnapshot().loadImagePayload(request).toBitmap();
    }

    public static ImagePayload loadImagePayload(GetImageRequest request) throws IOException {
        return getSnapshot().loadImagePayload(request);
    }

    public static InstallSpec getInstallSpec(String assetId) throws IOException {
        return getSnapshot().getInstallSpec(assetId);
    }

    /**
     * Downloads apps.txt again instead of reading the snapshot, so the header is always current.
     * Returns null when the header has no complete version and package pair for this device.
     */
    public static MarketUpdateInfo getMarketUpdateInfo() throws IOException {
        String rawAppsTxt = downloadAppsTxt();
        if (TextUtils.isEmpty(rawAppsTxt)) {
            throw new IOException("Unable to download apps.txt");
        }

        return parseMarketUpdateInfo(rawAppsTxt);
    }

    /**
     * Double-checked caching. The first check runs without the lock. The second runs under LOCK
     * because another thread may have reloaded while this one waited. If loadSnapshot throws, the
     * old snapshot and timestamp stay as they were, so an expired snapshot is retried on the next
     * call rather than served.
     */
    public static CatalogSnapshot getSnapshot() throws IOException {
        CatalogSnapshot cached = sSnapshot;
        long now = SystemClock.elapsedRealtime();
        if (cached != null && now - sSnapshotLoadedAtMs < SNAPSHOT_TTL_MS) {
            return cached;
        }

        synchronized (LOCK) {
            cached = sSnapshot;
            // The timestamp is taken before loadSnapshot runs, so download and parse time count
            // toward the five minutes.
            now = SystemClock.elapsedRealtime();
            if (cached != null && now - sSnapshotLoadedAtMs < SNAPSHOT_TTL_MS) {
                return cached;
            }

            CatalogSnapshot snapshot = loadSnapshot();
            sSnapshot = snapshot;
            sSnapshotLoadedAtMs = now;
            // Cache keys contain asset ids, and the ids depend on row order. Clearing after the
            // swap drops payloads that belong to the replaced catalog.
            clearImagePayloadCache();
            return snapshot;
        }
    }

    /**
     * Parses the same text twice: once for the update header and once for the entry blocks. It
     * throws when no block yields an entry, so an empty catalog never replaces a cached one.
     */
    private static CatalogSnapshot loadSnapshot() throws IOException {
        String rawAppsTxt = downloadAppsTxt();
        if (TextUtils.isEmpty(rawAppsTxt)) {
            throw new IOException("Unable to download apps.txt");
        }

        MarketUpdateInfo marketUpdateInfo = parseMarketUpdateInfo(rawAppsTxt);
        List<CatalogEntry> entries = parseAppsTxt(rawAppsTxt);
        if (entries.isEmpty()) {
            throw new IOException("Catalog parsed without assets");
        }

        return new CatalogSnapshot(entries, marketUpdateInfo);
    }

    /**
     * Uses a 12 s connect timeout and a 15 s read timeout. Any IOException from the download, and
     * an empty body, surface as CatalogNetworkException. When the catalog property is set,
     * "apps.txt" is appended to it.
     */
    private static String downloadAppsTxt() throws IOException {
        String rawAppsTxt;
        try {
            rawAppsTxt = downloadTextAsset(getCatalogUrl(APPS_TXT_URL, "apps.txt"), 12000, 15000);
        } catch (IOException e) {
            throw new CatalogNetworkException(e);
        }
        if (TextUtils.isEmpty(rawAppsTxt)) {
            throw new CatalogNetworkException();
        }
        return rawAppsTxt;
    }

    /**
     * Tries each candidate URL in order and returns the first 2xx body, decoded as UTF-8. A
     * failing candidate is recorded and the next one is tried, and only after all fail is the last
     * error thrown. Returns null only when there were no candidates, for example for an empty URL.
     */
    private static String downloadTextAsset(String rawUrl, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        IOException lastError = null;
        for (String candidateUrl : buildAssetCandidateUrls(rawUrl)) {
            HttpURLConnection connection = null;
            try {
                connection = openGet(candidateUrl, connectTimeoutMs, readTimeoutMs, true);
                int responseCode = connection.getResponseCode();
                // openGet enables redirects, so the code checked here belongs to the response
                // after any redirects.
                if (responseCode < 200 || responseCode > 299) {
                    throw new IOException("Unexpected HTTP " + responseCode + " for " + candidateUrl);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[4096];
                    int read;
                    while ((read = reader.read(buffer)) >= 0) {
                        sb.append(buffer, 0, read);
                    }
                    return sb.toString();
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                lastError = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        if (lastError != null) {
            throw lastError;
        }
        return null;
    }

    /**
     * Configures a GET without connecting; the request is sent at the first getResponseCode or
     * getInputStream call. disableCache turns off the platform response cache and adds no-cache
     * headers. Text downloads pass true and image downloads pass false.
     */
    private static HttpURLConnection openGet(String rawUrl, int connectTimeoutMs, int readTimeoutMs, boolean disableCache)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(rawUrl).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(connectTimeoutMs);
        connection.setReadTimeout(readTimeoutMs);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(!disableCache);
        connection.setRequestProperty("User-Agent", "Android-Market/2 Catalog");
        connection.setRequestProperty("Accept", "*/*");

        // Forces TLS 1.2 on HTTPS connections. If the TLS context cannot be built, the platform
        // default factory stays in place and the request still goes ahead.
        if (connection instanceof HttpsURLConnection) {
            try {
                HttpsURLConnection httpsConnection = (HttpsURLConnection) connection;
                httpsConnection.setSSLSocketFactory(new Tls12SocketFactory());
            } catch (Exception e) {
                Log.w("Unable to enable TLS 1.2 for catalog request, using platform default.", e);
            }
        }

        if (disableCache) {
            connection.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Expires", "0");
        }

        return connection;
    }

    /**
     * The order of the returned list is the order in which URLs are tried. Example: a raw-content
     * URL for owner o, repo r, branch main and path apps.txt yields the URL itself, then the
     * jsDelivr, githack and GitHub raw/refs/heads variants, then the proxy-prefixed original. The
     * LinkedHashSet drops repeats and keeps first-seen order.
     */
    private static List<String> buildAssetCandidateUrls(String rawUrl) {
        LinkedHashSet<String> candidates = new LinkedHashSet<String>();
        String normalized = normalizeGithubRawUrl(rawUrl);
        // An empty input gives an empty list, which makes the download loops return null without
        // trying anything.
        if (TextUtils.isEmpty(normalized)) {
            return prioritizeCandidateUrls(new ArrayList<String>(candidates));
        }

        addUrlAndProtocolVariants(candidates, normalized);

        // Raw GitHub files are also reachable through CDN mirrors.
        Matcher match = GITHUB_RAW_PATTERN.matcher(substringBefore(normalized, "?"));
        // The query is cut off before matching; otherwise the path group would carry it into every
        // mirror URL.
        if (match.matches()) {
            String owner = match.group(1);
            String repo = match.group(2);
            String branch = match.group(3);
            String path = match.group(4);

            addUrlAndProtocolVariants(candidates,
                    "https://cdn.jsdelivr.net/gh/" + owner + "/" + repo + "@" + branch + "/" + path);
            addUrlAndProtocolVariants(candidates,
                    "https://raw.githack.com/" + owner + "/" + repo + "/" + branch + "/" + path);
            addUrlAndProtocolVariants(candidates,
                    "https://github.com/" + owner + "/" + repo + "/raw/refs/heads/" + branch + "/" + path);
        }

        // The proxy wraps the full normalized URL, query included.
        if (shouldUseLegacyProxy(normalized)) {
            candidates.add(LEGACY_PROXY_BASE_URL + normalized);
        }

        return prioritizeCandidateUrls(new ArrayList<String>(candidates));
    }

    // On old platforms, tries the proxy first, then plain HTTP, then HTTPS.
    private static List<String> prioritizeCandidateUrls(List<String> candidates) {
        // Newer platforms keep the set's order, and so do lists with fewer than two entries.
        if (!shouldPreferLegacyNetworkFallbacks() || candidates.size() < 2) {
            return candidates;
        }

        ArrayList<String> ordered = new ArrayList<String>(candidates.size());
        for (String candidate : candidates) {
            if (candidate != null && candidate.startsWith(LEGACY_PROXY_BASE_URL)) {
                addCandidateIfAbsent(ordered, candidate);
            }
        }
        for (String candidate : candidates) {
            if (candidate != null
                    && candidate.startsWith("http://")
                    && !candidate.startsWith(LEGACY_PROXY_BASE_URL)) {
                addCandidateIfAbsent(ordered, candidate);
            }
        }
        for (String candidate : candidates) {
            if (candidate != null && candidate.startsWith("https://")) {
                addCandidateIfAbsent(ordered, candidate);
            }
        }
        // The final pass picks up anything the three filters missed, such as other schemes, so no
        // candidate is lost.
        for (String candidate : candidates) {
            addCandidateIfAbsent(ordered, candidate);
        }
        return ordered;
    }

    /**
     * Skips empty and already present values. This stops the proxy URL, which also starts with
     * https, from being added a second time by the https pass.
     */
    private static void addCandidateIfAbsent(List<String> ordered, String candidate) {
        if (!TextUtils.isEmpty(candidate) && !ordered.contains(candidate)) {
            ordered.add(candidate);
        }
    }

    /**
     * True on API level 10 and below.
     */
    private static boolean shouldPreferLegacyNetworkFallbacks() {
        return Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1;
    }

    /**
     * Adds the URL and, for http URLs only, its https twin. An https URL gets no http variant.
     */
    private static void addUrlAndProtocolVariants(LinkedHashSet<String> candidates, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        candidates.add(url);
        if (url.startsWith("http://")) {
            candidates.add("https://" + url.substring("http://".length()));
        }
    }

    /**
     * A null URL is treated as empty and gives false.
     */
    private static boolean shouldUseLegacyProxy(String url) {
        String lower = url == null ? "" : url.toLowerCase(Locale.US);
        return lower.contains("github.com")
                || lower.contains("githubusercontent.com")
                || lower.contains("jsdelivr.net")
                || lower.contains("githack.com");
    }

    /**
     * Rewrites blob and raw/refs/heads page URLs to raw-content form. Other inputs are only
     * trimmed, and null or empty inputs come back unchanged. The path is cut at '?' and
     * percent-encoded with '/' kept. For example, a blob URL for o/r on branch main with path
     * dir/my app.apk becomes the raw-content URL ending in o/r/main/dir/my%20app.apk.
     */
    private static String normalizeGithubRawUrl(String rawUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return rawUrl;
        }

        String trimmed = rawUrl.trim();
        Matcher blobMatcher = GITHUB_BLOB_PATTERN.matcher(trimmed);
        if (blobMatcher.matches()) {
            return "https://raw.githubusercontent.com/"
                    + blobMatcher.group(1) + "/"
                    + blobMatcher.group(2) + "/"
                    + blobMatcher.group(3) + "/"
                    + Uri.encode(substringBefore(blobMatcher.group(4), "?"), "/");
        }

        Matcher rawHeadsMatcher = GITHUB_RAW_HEADS_PATTERN.matcher(trimmed);
        if (rawHeadsMatcher.matches()) {
            return "https://raw.githubusercontent.com/"
                    + rawHeadsMatcher.group(1) + "/"
                    + rawHeadsMatcher.group(2) + "/"
                    + rawHeadsMatcher.group(3) + "/"
                    + Uri.encode(substringBefore(rawHeadsMatcher.group(4), "?"), "/");
        }

        return trimmed;
    }

    // Reads the market self-update entries from the header block before the first blank line.
    private static MarketUpdateInfo parseMarketUpdateInfo(String rawAppsTxt) {
        // Null or empty text gives null, and so does a header with no usable pair for this device.
        if (TextUtils.isEmpty(rawAppsTxt)) {
            return null;
        }

        // Windows line endings are converted first so that "\n\n" finds the blank line. Here a
        // line holding only spaces does not end the header, unlike the block split in
        // parseAppsTxt.
        String normalized = rawAppsTxt.replace("\r\n", "\n");
        int headerEnd = normalized.indexOf("\n\n");
        String header = headerEnd >= 0 ? normalized.substring(0, headerEnd) : normalized;

        String genericVersion = null;
        String genericPackage = null;
        String gingerbreadVersion = null;
        String gingerbreadPackage = null;
        String legacyVersion = null;
        String legacyPackage = null;

        String pendingTarget = null;
        for (String line : header.split("\n")) {
            if (line == null) {
                continue;
            }
            String trimmed = line.trim();
            if (TextUtils.isEmpty(trimmed) || trimmed.startsWith("#")) {
                continue;
            }

            // '=' is searched first, so a value that contains ':' after '=' still splits
            // correctly. Without '=', the first ':' splits, so "package: dir/x.apk" gives key
            // "package". Lines whose separator is the first or last character are skipped.
            int separatorIndex = trimmed.indexOf('=');
            if (separatorIndex < 0) {
                separatorIndex = trimmed.indexOf(':');
            }
            if (separatorIndex <= 0 || separatorIndex >= trimmed.length() - 1) {
                continue;
            }

            // Keys lose case, spaces, underscores and hyphens, so "Market 2.3 Version" becomes
            // "market2.3version".
            String key = normalizeKey(trimmed.substring(0, separatorIndex));
            String value = trimmed.substring(separatorIndex + 1).trim();
            if (TextUtils.isEmpty(value)) {
                continue;
            }

            // Only the first occurrence of each version key counts. A later duplicate falls
            // through the remaining checks and is ignored, because its key is not "package".
            if ("marketversion".equals(key) && TextUtils.isEmpty(genericVersion)) {
                genericVersion = value;
                pendingTarget = "primary";
                continue;
            }

            if (("market2.3version".equals(key) || "market23version".equals(key)) && TextUtils.isEmpty(gingerbreadVersion)) {
                gingerbreadVersion = value;
                pendingTarget = "gingerbread";
                continue;
            }

            if (("market2.0version".equals(key) || "market20version".equals(key)) && TextUtils.isEmpty(legacyVersion)) {
                legacyVersion = value;
                pendingTarget = "legacy";
                continue;
            }

            // A package line belongs to the version line just before it.
            if ("package".equals(key) && !TextUtils.isEmpty(pendingTarget)) {
                if ("primary".equals(pendingTarget) && TextUtils.isEmpty(genericPackage)) {
                    genericPackage = value;
                } else if ("gingerbread".equals(pendingTarget) && TextUtils.isEmpty(gingerbreadPackage)) {
                    gingerbreadPackage = value;
                } else if ("legacy".equals(pendingTarget) && TextUtils.isEmpty(legacyPackage)) {
                    legacyPackage = value;
                }
                // The target is cleared after one package line. A second package line is then
                // ignored until another version line sets a new target.
                pendingTarget = null;
            }
        }

        // Device choice: API 7 and below try the 2.0 pair first and then the 2.3 pair, while API 8
        // to 10 try only the 2.3 pair. A pair is used only when both its version and package are
        // present; otherwise the primary pair stays. For example, an API 9 device whose header has
        // only marketversion and its package gets target "primary".
        String targetName = "primary";
        String requiredVersion = genericVersion;
        String packagePath = genericPackage;

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ECLAIR_MR1
                && !TextUtils.isEmpty(legacyVersion)
                && !TextUtils.isEmpty(legacyPackage)) {
            targetName = "legacy";
            requiredVersion = legacyVersion;
            packagePath = legacyPackage;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1
                && !TextUtils.isEmpty(gingerbreadVersion)
                && !TextUtils.isEmpty(gingerbreadPackage)) {
            targetName = "gingerbread";
            requiredVersion = gingerbreadVersion;
            packagePath = gingerbreadPackage;
        }

        // Null when the chosen pair lacks either part, for example a primary version with no
        // package line after it.
        if (TextUtils.isEmpty(requiredVersion) || TextUtils.isEmpty(packagePath)) {
            return null;
        }

        // A relative package path is resolved against the catalog folder, like any other catalog
        // asset.
        String packageUrl = resolveAssetUrl(packagePath);
        if (TextUtils.isEmpty(packageUrl)) {
            return null;
        }

        return new MarketUpdateInfo(targetName, requiredVersion, packagePath, packageUrl);
    }

    /**
     * Public wrapper that returns null instead of an empty resolution.
     */
    public static String resolveCatalogAssetUrl(String raw) {
        String resolved = resolveAssetUrl(raw);
        return TextUtils.isEmpty(resolved) ? null : resolved;
    }

    /**
     * Returns the first candidate from resolveDownloadTargets, or null when there is none.
     */
    public static ResolvedDownloadTarget resolveDownloadTarget(String rawTarget) throws IOException {
        List<ResolvedDownloadTarget> targets = resolveDownloadTargets(rawTarget);
        return targets.isEmpty() ? null : targets.get(0);
    }

    /**
     * Package names, which are store installs, and empty input yield no targets. A MediaFire page
     * link is resolved to a direct link and the page is kept as the referer; if no direct link is
     * found, the page URL itself is used. Every MediaFire target, page or direct, asks for
     * browser-style headers. Each mirror and protocol variant becomes its own target, in try
     * order.
     */
    public static List<ResolvedDownloadTarget> resolveDownloadTargets(String rawTarget) throws IOException {
        if (TextUtils.isEmpty(rawTarget) || isLikelyPackageName(rawTarget)) {
            return Collections.emptyList();
        }

        String resolved = resolveAssetUrl(rawTarget);
        if (TextUtils.isEmpty(resolved)) {
            return Collections.emptyList();
        }

        String referer = null;
        boolean useBrowserHeaders = false;

        if (isMediaFireUrl(resolved)) {
            useBrowserHeaders = true;
            if (!isDirectMediaFireDownloadUrl(resolved)) {
                referer = resolved;
                String directUrl = resolveMediaFireDirectUrl(resolved);
                if (!TextUtils.isEmpty(directUrl)) {
                    resolved = directUrl;
                }
            }
        }

        List<String> candidates = buildAssetCandidateUrls(resolved);
        if (candidates.isEmpty()) {
            return Collections.emptyList();
        }

        ArrayList<ResolvedDownloadTarget> targets = new ArrayList<ResolvedDownloadTarget>(candidates.size());
        for (String candidate : candidates) {
            targets.add(new ResolvedDownloadTarget(candidate, referer, useBrowserHeaders));
        }
        return targets;
    }

    /**
     * True when the resolved URL contains one of the listed host names. Relative paths qualify
     * only while they resolve onto the default raw-content base. Package names and empty input
     * give false.
     */
    public static boolean shouldUseDirectDownload(String rawTarget) {
        if (TextUtils.isEmpty(rawTarget) || isLikelyPackageName(rawTarget)) {
            return false;
        }

        String resolved = resolveAssetUrl(rawTarget);
        if (TextUtils.isEmpty(resolved)) {
            return false;
        }

        String lower = resolved.toLowerCase(Locale.US);
        return lower.contains("github.com")
                || lower.contains("githubusercontent.com")
                || lower.contains("jsdelivr.net")
                || lower.contains("githack.com")
                || lower.contains("cors.eu.org")
                || lower.contains("mediafire.com");
    }

    // Blocks are separated by blank lines; each is either one comma-separated row or key/value lines.
    private static List<CatalogEntry> parseAppsTxt(String rawAppsTxt) {
        if (TextUtils.isEmpty(rawAppsTxt)) {
            return Collections.emptyList();
        }

        String normalized = rawAppsTxt.replace("\r\n", "\n");
        // A blank line ends a block, even one holding only whitespace. A header block without a
        // name key is skipped further down.
        String[] blocks = normalized.split("\n\\s*\n");

        ArrayList<ParsedRow> parsedRows = new ArrayList<ParsedRow>();
        // Becomes true once any row carries a recognised type. It switches featured selection from
        // "first four rows" to "recommended rows".
        boolean hasExplicitType = false;
        // Running position over accepted rows only. It feeds asset ids and the default sort order.
        int order = 0;

        for (String block : blocks) {
            String[] rawLines = block.split("\n");
            ArrayList<String> lines = new ArrayList<String>();
            for (String rawLine : rawLines) {
                if (rawLine == null) continue;
                String trimmed = rawLine.trim();
                if (TextUtils.isEmpty(trimmed) || trimmed.startsWith("#")) {
                    continue;
                }
                lines.add(trimmed);
            }

            if (lines.isEmpty()) {
                continue;
            }

            // A one-line block containing a comma is read as a CSV row: name, developer, stars,
            // icon and install target, then optional extras. This also applies to a one-line
            // key/value block whose value contains a comma. Rows with fewer than five fields are
            // dropped and do not use up an order number.
            if (lines.size() == 1 && lines.get(0).contains(",")) {
                String[] parts = lines.get(0).split(",");
                if (parts.length >= 5) {
                    ArrayList<String> cleanParts = new ArrayList<String>(parts.length);
                    for (String part : parts) {
                        cleanParts.add(part.trim());
                    }

                    String inferredType = null;
                    String extraDescription = "";
                    // Extras start at index 5. The first one that normalizeType recognises sets
                    // the type, and the first other non-empty one becomes the description. For
                    // example, "App,Dev,4,icon.png,app.apk,recommended,Great app" gives type
                    // recommended and description "Great app".
                    for (int i = 5; i < cleanParts.size(); i++) {
                        String candidateType = normalizeType(cleanParts.get(i));
                        if (candidateType != null && inferredType == null) {
                            inferredType = candidateType;
                        } else if (TextUtils.isEmpty(extraDescription)) {
                            extraDescription = cleanParts.get(i);
                        }
                    }

                    // CSV rows have no screenshots, OBB, version or minimum Android. Their
                    // category is always "apps" because normalizeCategoryKey(null) falls through,
                    // and verified is false.
                    CatalogEntry entry = new CatalogEntry(
                            order++,
                            cleanParts.get(0),
                            cleanParts.get(1),
                            cleanParts.get(2),
                            cleanParts.get(3),
                            "",
                            "",
                            "",
                            normalizeCategoryKey(null),
                            "",
                            "",
                            cleanParts.get(4),
                            "",
                            extraDescription,
                            inferredType,
                            false
                    );
                    if (inferredType != null) {
                        hasExplicitType = true;
                    }
                    parsedRows.add(new ParsedRow(entry, inferredType));
                }
                continue;
            }

            // A key/value block. A later duplicate key overwrites an earlier one, and lines with
            // no separator, or with nothing after it, are skipped.
            Map<String, String> values = new HashMap<String, String>();
            for (String line : lines) {
                int separatorIndex = line.indexOf('=');
                if (separatorIndex < 0) {
                    separatorIndex = line.indexOf(':');
                }
                if (separatorIndex <= 0 || separatorIndex >= line.length() - 1) {
                    continue;
                }

                String key = normalizeKey(line.substring(0, separatorIndex));
                String value = line.substring(separatorIndex + 1).trim();
                values.put(key, value);
            }

            // Blocks without a name are skipped and take no order number.
            String name = values.get("name");
            if (TextUtils.isEmpty(name)) {
                continue;
            }

            // Type is null when none of the four keys has a value or when the word is not
            // recognised. For example, "recommended=yes" gives "recommended".
            String type = normalizeType(firstNonEmpty(
                    values.get("type"),
                    values.get("section"),
                    values.get("group"),
                    values.get("recommended"),
                    null));
            // "verify=si" gives true. A missing key falls back to "", which gives false.
            boolean verify = parseBooleanFlag(firstNonEmpty(
                    values.get("verify"),
                    values.get("verified"),
                    ""));
            if (type != null) {
                hasExplicitType = true;
            }

            // Alias keys are tried from left to right, and the final literal is the default, such
            // as developer "Unknown" and stars "0".
            CatalogEntry entry = new CatalogEntry(
                    order++,
                    name,
                    firstNonEmpty(values.get("developer"), values.get("dev"), "Unknown"),
                    firstNonEmpty(values.get("stars"), values.get("starts"), "0"),
                    firstNonEmpty(values.get("iconname"), values.get("icon"), ""),
                    firstNonEmpty(values.get("screenshot1"), values.get("screen1"), values.get("capture1"), ""),
                    firstNonEmpty(values.get("screenshot2"), values.get("screen2"), values.get("capture2"), ""),
                    firstNonEmpty(values.get("screenshot3"), values.get("screen3"), values.get("capture3"), ""),
                    normalizeCategoryKey(firstNonEmpty(values.get("category"), values.get("categoria"), values.get("cat"), null)),
                    firstNonEmpty(values.get("minandroid"), values.get("androidmin"), values.get("androidversion"),
                            values.get("minsdk"), values.get("versionandroid"), ""),
                    firstNonEmpty(values.get("appversion"), values.get("appver"), values.get("version"),
                            values.get("versionname"), ""),
                    firstNonEmpty(values.get("package"), values.get("packagename"), ""),
                    firstNonEmpty(values.get("obb"), values.get("dataobb"), ""),
                    firstNonEmpty(values.get("description"), values.get("desc"), values.get("descripcion"), values.get("descripccion"), ""),
                    type,
                    verify
            );
            parsedRows.add(new ParsedRow(entry, type));
        }

        if (parsedRows.isEmpty()) {
            return Collections.emptyList();
        }

        ArrayList<CatalogEntry> featured = new ArrayList<CatalogEntry>();
        ArrayList<CatalogEntry> normal = new ArrayList<CatalogEntry>();

        // Exactly four entries are featured: the first four, or the recommended ones padded/trimmed to four.
        if (!hasExplicitType) {
            // When no row has a type, the first four rows in file order are featured.
            for (int i = 0; i < parsedRows.size(); i++) {
                if (i < 4) {
                    featured.add(parsedRows.get(i).entry);
                } else {
                    normal.add(parsedRows.get(i).entry);
                }
            }
        } else {
            for (ParsedRow row : parsedRows) {
                if ("recommended".equals(row.type)) {
                    featured.add(row.entry);
                } else {
                    normal.add(row.entry);
                }
            }

            // With fewer than four recommended rows, the earliest normal rows fill the gap. For
            // example, two recommended and five normal rows give four featured (both recommended,
            // then the first two normal) and three normal.
            while (featured.size() < 4 && !normal.isEmpty()) {
                featured.add(normal.remove(0));
            }

            // Recommended rows beyond the fourth go back to the front of the normal list.
            // Inserting each at index 0 reverses them: with R1 to R6 recommended, R1 to R4 stay
            // featured and the normal list starts R6, R5. This order matters because category
            // promotion walks entries in list order.
            while (featured.size() > 4) {
                normal.add(0, featured.remove(4));
            }
        }

        // Featured entries come first and are marked featured here, the only place the flag is
        // set. The snapshot keeps this order.
        ArrayList<CatalogEntry> ordered = new ArrayList<CatalogEntry>(featured.size() + normal.size());
        for (CatalogEntry entry : featured) {
            entry.featured = true;
            ordered.add(entry);
        }
        ordered.addAll(normal);
        return ordered;
    }

    /**
     * Ignores case, spaces, underscores and hyphens. Null and any unlisted word give false.
     */
    private static boolean parseBooleanFlag(String value) {
        String normalized = normalizeKey(value);
        return "on".equals(normalized)
                || "true".equals(normalized)
                || "1".equals(normalized)
                || "yes".equals(normalized)
                || "si".equals(normalized);
    }

    // Returns the first non-empty value, or else the last argument as the fallback.
    private static String firstNonEmpty(String... values) {
        // The last argument is checked in the loop too, so a fallback of "" or null is returned as
        // is when everything is empty. For example, (null, "", "Unknown") returns "Unknown".
        for (String value : values) {
            if (!TextUtils.isEmpty(value)) {
                return value;
            }
        }
        return values.length == 0 ? null : values[values.length - 1];
    }

    /**
     * Null gives "". For example, " Icon Name" becomes "iconname" and "min_sdk" becomes "minsdk".
     */
    private static String normalizeKey(String raw) {
        if (raw == null) {
            return "";
        }
        return raw.trim().toLowerCase(Locale.US).replace(" ", "").replace("_", "").replace("-", "");
    }

    /**
     * Returns "recommended", "normal" or null. Unknown words give null, so they never set
     * hasExplicitType.
     */
    private static String normalizeType(String rawType) {
        if (TextUtils.isEmpty(rawType)) {
            return null;
        }
        String normalized = normalizeKey(rawType);
        if ("recommended".equals(normalized)
                || "recomendada".equals(normalized)
                || "recomendado".equals(normalized)
                || "featured".equals(normalized)
                || "true".equals(normalized)
                || "1".equals(normalized)
                || "yes".equals(normalized)
                || "si".equals(normalized)) {
            return "recommended";
        }
        if ("normal".equals(normalized)
                || "app".equals(normalized)
                || "apps".equals(normalized)
                || "false".equals(normalized)
                || "0".equals(normalized)
                || "no".equals(normalized)) {
            return "normal";
        }
        return null;
    }

    /**
     * Null, empty and unknown values all become "apps". English and Spanish singular and plural
     * forms are accepted.
     */
    private static String normalizeCategoryKey(String rawCategory) {
        String normalized = normalizeKey(rawCategory);

        if ("game".equals(normalized)
                || "games".equals(normalized)
                || "juego".equals(normalized)
                || "juegos".equals(normalized)) {
            return "games";
        }

        if ("book".equals(normalized)
                || "books".equals(normalized)
                || "libro".equals(normalized)
                || "libros".equals(normalized)) {
            return "books";
        }

        if ("movie".equals(normalized)
                || "movies".equals(normalized)
                || "pelicula".equals(normalized)
                || "peliculas".equals(normalized)) {
            return "movies";
        }

        return "apps";
    }

    /**
     * Turns a normalized key into its label for display. Any key not listed shows as "Apps".
     */
    private static String categoryDisplay(String categoryKey) {
        if ("games".equals(categoryKey)) {
            return "Games";
        }
        if ("books".equals(categoryKey)) {
            return "Books";
        }
        if ("movies".equals(categoryKey)) {
            return "Movies";
        }
        return "Apps";
    }

    /**
     * Reads to the end of the stream and closes it. The caller still disconnects the connection.
     */
    private static byte[] readBytes(InputStream inputStream) throws IOException {
        BufferedInputStream in = new BufferedInputStream(inputStream);
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * Same candidate loop as downloadTextAsset, but with a 20 s read timeout and caching allowed.
     * A 2xx response that does not decode as an image moves on to the next candidate without
     * recording an error. If no candidate threw, the result is then null rather than an exception.
     */
    private static ImagePayload downloadImagePayload(String rawUrl, Asset.AppImageUsage imageUsage) throws IOException {
        IOException lastError = null;
        for (String candidateUrl : buildAssetCandidateUrls(rawUrl)) {
            HttpURLConnection connection = null;
            try {
                connection = openGet(candidateUrl, 12000, 20000, false);
                if (connection.getResponseCode() < 200 || connection.getResponseCode() > 299) {
                    throw new IOException("Unexpected HTTP " + connection.getResponseCode() + " for " + candidateUrl);
                }

                byte[] responseBytes = readBytes(connection.getInputStream());
                ImagePayload payload = buildImagePayload(responseBytes, imageUsage);
                if (payload != null) {
                    return payload;
                }
            } catch (IOException e) {
                lastError = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        if (lastError != null) {
            throw lastError;
        }
        return null;
    }

    /**
     * A bitmap without a density gets the default of 160 dpi, which toBitmap later restores. The
     * transformed bitmap may be the decoded object itself when no resize was needed.
     */
    private static ImagePayload buildImagePayload(byte[] responseBytes, Asset.AppImageUsage imageUsage) throws IOException {
        Bitmap decoded = decodeBitmap(responseBytes, imageUsage);
        if (decoded == null) {
            return null;
        }

        Bitmap transformed = transformBitmapForUsage(decoded, imageUsage);
        if (transformed.getDensity() == Bitmap.DENSITY_NONE) {
            transformed.setDensity(DisplayMetrics.DENSITY_DEFAULT);
        }
        return new ImagePayload(bitmapToEncodedBytes(transformed, imageUsage), transformed.getDensity());
    }

    /**
     * Decodes in two passes: the first reads only the dimensions, the second decodes with
     * subsampling. Icons keep alpha in ARGB_8888, while other usages decode to dithered RGB_565 at
     * half the memory per pixel. Bytes that are not an image leave the bounds at -1, so the sample
     * size stays 1 and the second decode returns null.
     */
    private static Bitmap decodeBitmap(byte[] responseBytes, Asset.AppImageUsage imageUsage) {
        if (responseBytes == null || responseBytes.length == 0) {
            return null;
        }

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(responseBytes, 0, responseBytes.length, bounds);

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig =
                imageUsage == Asset.AppImageUsage.ICON ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        options.inDither = imageUsage != Asset.AppImageUsage.ICON;
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, imageUsage);
        return BitmapFactory.decodeByteArray(responseBytes, 0, responseBytes.length, options);
    }

    /**
     * Finds the smallest power of two that brings the longest edge to the target or below;
     * screenshots and any other usage use 1024. Example: 3000x2000 gives 3000, then 1500 at 2,
     * then 750 at 4, so the sample size is 4 and the decode is about 750x500.
     */
    private static int calculateInSampleSize(int width, int height, Asset.AppImageUsage imageUsage) {
        int longestEdge = Math.max(width, height);
        int targetEdge = SCREENSHOT_MAX_EDGE_PX;
        if (imageUsage == Asset.AppImageUsage.ICON) {
            targetEdge = ICON_MAX_EDGE_PX;
        } else if (imageUsage == Asset.AppImageUsage.SCREENSHOT_THUMBNAIL) {
            targetEdge = SCREENSHOT_THUMB_HEIGHT_PX;
        } else if (imageUsage == Asset.AppImageUsage.PROMO_BADGE) {
            targetEdge = Math.max(PROMO_BADGE_MAX_WIDTH_PX, PROMO_BADGE_MAX_HEIGHT_PX);
        }

        int sampleSize = 1;
        while (longestEdge / sampleSize > targetEdge) {
            sampleSize *= 2;
        }
        return Math.max(1, sampleSize);
    }

    /**
     * Any other usage passes the decoded bitmap through unchanged.
     */
    private static Bitmap transformBitmapForUsage(Bitmap bitmap, Asset.AppImageUsage imageUsage) {
        switch (imageUsage) {
            case ICON:
                return scaleDown(bitmap, ICON_MAX_EDGE_PX, ICON_MAX_EDGE_PX, true);
            case PROMO_BADGE:
                return scaleDown(bitmap, PROMO_BADGE_MAX_WIDTH_PX, PROMO_BADGE_MAX_HEIGHT_PX, true);
            case SCREENSHOT_THUMBNAIL:
                return createScreenshotThumbnail(bitmap);
            case SCREENSHOT:
                return scaleDown(bitmap, SCREENSHOT_MAX_EDGE_PX, SCREENSHOT_MAX_EDGE_PX, true);
            default:
                return bitmap;
        }
    }

    /**
     * Keeps the aspect ratio by using the smaller of the two scale factors, and never enlarges. An
     * image already inside the box is returned as the same object. Example: 400x200 into 96x96
     * gives min(0.24, 0.48) = 0.24, so 96x48.
     */
    private static Bitmap scaleDown(Bitmap bitmap, int maxWidth, int maxHeight, boolean filter) {
        if (bitmap == null) {
            return null;
        }

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (width <= maxWidth && height <= maxHeight) {
            return bitmap;
        }

        float scale = Math.min((float) maxWidth / (float) width, (float) maxHeight / (float) height);
        int targetWidth = Math.max(1, Math.round(width * scale));
        int targetHeight = Math.max(1, Math.round(height * scale));

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, filter);
        scaled.setDensity(bitmap.getDensity());
        return scaled;
    }

    // Landscape screenshots are center-cropped to the portrait thumbnail shape before scaling.
    private static Bitmap createScreenshotThumbnail(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        // Landscape images are cropped and then forced to exactly 140x210, which can enlarge a
        // small crop. Portrait and square images are only shrunk to fit.
        if (bitmap.getWidth() > bitmap.getHeight()) {
            Bitmap cropped = cropCenterToAspect(bitmap, SCREENSHOT_THUMB_WIDTH_PX, SCREENSHOT_THUMB_HEIGHT_PX);
            Bitmap scaled = Bitmap.createScaledBitmap(
                    cropped,
                    SCREENSHOT_THUMB_WIDTH_PX,
                    SCREENSHOT_THUMB_HEIGHT_PX,
                    true);
            scaled.setDensity(bitmap.getDensity());
            return scaled;
        }

        return scaleDown(bitmap, SCREENSHOT_THUMB_WIDTH_PX, SCREENSHOT_THUMB_HEIGHT_PX, true);
    }

    /**
     * When the source is wider than the target ratio, the full height is kept and the width
     * trimmed; otherwise the width is kept and the height trimmed. The crop is centred. Example:
     * 1280x720 against 140:210 (about 0.667) gives a width of round(720 * 0.667) = 480 and an x
     * offset of 400, so 480x720.
     */
    private static Bitmap cropCenterToAspect(Bitmap bitmap, int targetWidth, int targetHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float targetRatio = (float) targetWidth / (float) targetHeight;
        float sourceRatio = (float) width / (float) height;

        int cropWidth = width;
        int cropHeight = height;
        if (sourceRatio > targetRatio) {
            cropWidth = Math.max(1, Math.round(height * targetRatio));
        } else {
            cropHeight = Math.max(1, Math.round(width / targetRatio));
        }

        int offsetX = Math.max(0, (width - cropWidth) / 2);
        int offsetY = Math.max(0, (height - cropHeight) / 2);
        return Bitmap.createBitmap(bitmap, offsetX, offsetY, cropWidth, cropHeight);
    }

    /**
     * Decodes the bundled drawable on every call. getPlaceholderImagePayload calls it only once.
     */
    private static Bitmap getPlaceholderBitmap() {
        return BitmapFactory.decodeResource(
                VendingApplication.getVendingApplication().getResources(),
                R.drawable.ic_vm_thumbnail_big);
    }

    /**
     * Lazy initialisation with a double check. The volatile read skips the lock once the payload
     * is built. The placeholder is PNG-encoded at its own size and is never resized for the
     * requested usage.
     */
    private static ImagePayload getPlaceholderImagePayload() throws IOException {
        ImagePayload payload = sPlaceholderImagePayload;
        if (payload != null) {
            return payload;
        }

        synchronized (IMAGE_CACHE_LOCK) {
            if (sPlaceholderImagePayload == null) {
                Bitmap bitmap = getPlaceholderBitmap();
                sPlaceholderImagePayload = new ImagePayload(
                        bitmapToPngBytes(bitmap),
                        bitmap.getDensity() == Bitmap.DENSITY_NONE
                                ? DisplayMetrics.DENSITY_DEFAULT
                                : bitmap.getDensity());
            }
            return sPlaceholderImagePayload;
        }
    }

    /**
     * Joins asset id, usage value and image id with '|', as in "<asset id>|<usage value>|0".
     * Requests without an asset id all share the id "placeholder".
     */
    private static String buildImageCacheKey(GetImageRequest request) {
        String assetId = request.hasAssetId() ? request.getAssetId() : "placeholder";
        return assetId + "|" + request.getImageUsage().getValue() + "|" + request.getImageId();
    }

    /**
     * The lookup also counts as an access, so it moves the entry to the newest end of the LRU
     * order; this is why it needs the lock too.
     */
    private static ImagePayload getCachedImagePayload(String key) {
        synchronized (IMAGE_CACHE_LOCK) {
            return sImagePayloadCache.get(key);
        }
    }

    private static void putCachedImagePayload(String key, ImagePayload payload) {
        synchronized (IMAGE_CACHE_LOCK) {
            sImagePayloadCache.put(key, payload);
        }
    }

    private static void clearImagePayloadCache() {
        synchronized (IMAGE_CACHE_LOCK) {
            sImagePayloadCache.clear();
        }
    }

    /**
     * Builds a VIEW intent for the market details URI of the target, with the web store details
     * URL in the "fallback_web_url" extra. The target is trimmed, and rewritten if it is a GitHub
     * page URL, but it is not URL-encoded. FLAG_ACTIVITY_NEW_TASK lets the intent start from a
     * context that is not an activity.
     */
    public static Intent buildStoreIntent(String installTarget) {
        String packageName = normalizeGithubRawUrl(installTarget);
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);

        Intent intent = new Intent(Intent.ACTION_VIEW, marketUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fallback_web_url", webUri.toString());
        return intent;
    }

    // Clamps the star rating to 0..5, accepting a comma as decimal separator.
    private static String normalizeRating(String stars) {
        // Examples: " 4,5 " gives "4.5", "7" gives "5.0" and "abc" gives "0". Output uses
        // Double.toString, so "4" becomes "4.0".
        if (TextUtils.isEmpty(stars)) {
            return "0";
        }

        String normalized = stars.trim().replace(',', '.');
        try {
            double rating = Double.parseDouble(normalized);
            if (rating < 0.0) {
                rating = 0.0;
            }
            if (rating > 5.0) {
                rating = 5.0;
            }
            return Double.toString(rating);
        } catch (NumberFormatException ignored) {
            return "0";
        }
    }

    /**
     * Non-numeric input gives 0.0.
     */
    private static double parseRating(String value) {
        try {
            return Double.parseDouble(value);
        } catch (NumberFormatException ignored) {
            return 0.0;
        }
    }

    // Relative paths are resolved against the catalog repository.
    private static String resolveAssetUrl(String raw) {
        // Absolute http(s) URLs only get GitHub normalization. Anything else is a path under the
        // catalog folder, percent-encoded except for '/'; for example, "icons/My App.png" becomes
        // the base plus "icons/My%20App.png". Null or empty input gives null.
        if (TextUtils.isEmpty(raw)) {
            return null;
        }

        String trimmed = raw.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return normalizeGithubRawUrl(trimmed);
        }

        return getCatalogUrl(ASSET_BASE_URL, "") + Uri.encode(trimmed, "/");
    }

    // The catalog folder URL (ending in "/") from the vending.catalog_url property replaces the default.
    private static String getCatalogUrl(String defaultUrl, String path) {
        // The property is read on every call, so a change takes effect at the next request. An
        // unset property reads as empty and selects the default.
        String catalogUrl = SystemProperties.get(PREF_CATALOG_URL);
        return TextUtils.isEmpty(catalogUrl) ? defaultUrl : catalogUrl + path;
    }

    private static String safeText(String value) {
        return value == null ? "" : value;
    }

    /**
     * A null value on either side counts as no match. Case is folded with Locale.US.
     */
    private static boolean containsIgnoreCase(String haystack, String needle) {
        if (haystack == null || needle == null) {
            return false;
        }
        return haystack.toLowerCase(Locale.US).contains(needle.toLowerCase(Locale.US));
    }

    // Falls back to a synthetic package name derived from the asset id.
    private static String derivePackageName(String installTarget, String obbUrl, String stableKey) {
        // Tries the install target, then the OBB URL, then falls back to "catalog.pkg." plus the
        // hex hash of stableKey, the asset id. For example, a target "com.example.app" is returned
        // as is, and an https link whose last segment is com.example.app.apk gives
        // "com.example.app".
        String targetPackage = extractLikelyPackageName(installTarget);
        if (isConcretePackageName(targetPackage)) {
            return targetPackage;
        }

        String packageFromObb = extractLikelyPackageName(obbUrl);
        if (isConcretePackageName(packageFromObb)) {
            return packageFromObb;
        }

        return SYNTHETIC_CATALOG_PACKAGE_PREFIX + Integer.toHexString(stableKey.hashCode());
    }

    /**
     * Percent escapes are decoded first. For http(s) values the candidates are each path segment,
     * the last segment again, the query, then the whole string, in that order. Each candidate is
     * first normalized whole and then scanned for dotted names. Returns null when nothing passes.
     */
    private static String extractLikelyPackageName(String rawValue) {
        if (TextUtils.isEmpty(rawValue)) {
            return null;
        }

        String trimmed = Uri.decode(rawValue.trim());
        if (isConcretePackageName(trimmed)) {
            return trimmed;
        }

        ArrayList<String> candidates = new ArrayList<String>();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            Uri uri = Uri.parse(trimmed);
            List<String> pathSegments = uri.getPathSegments();
            if (pathSegments != null) {
                candidates.addAll(pathSegments);
            }
            String lastPathSegment = uri.getLastPathSegment();
            if (!TextUtils.isEmpty(lastPathSegment)) {
                candidates.add(lastPathSegment);
            }
            String query = uri.getQuery();
            if (!TextUtils.isEmpty(query)) {
                candidates.add(query);
            }
        }
        candidates.add(trimmed);

        for (String candidate : candidates) {
            String normalizedCandidate = normalizePackageHint(candidate);
            if (isConcretePackageName(normalizedCandidate)) {
                return normalizedCandidate;
            }

            // The hint pattern can match inside a longer token. For example, a query
            // "id=com.example.app&x=1" yields "com.example.app" once "id" is passed over for
            // having no dot.
            Matcher matcher = PACKAGE_NAME_HINT_PATTERN.matcher(normalizedCandidate == null ? "" : normalizedCandidate);
            while (matcher.find()) {
                String match = normalizePackageHint(matcher.group(1));
                if (isConcretePackageName(match)) {
                    return match;
                }
            }
        }

        return null;
    }

    // Strips query, fragment, slashes, archive suffixes and OBB "main.N."/"patch.N." prefixes.
    private static String normalizePackageHint(String rawHint) {
        if (TextUtils.isEmpty(rawHint)) {
            return null;
        }

        // Example: "/main.3.com.example.game.obb?dl=1" is cut at '?', loses the leading '/', drops
        // ".obb" and loses the OBB prefix, giving "com.example.game". Only the first matching
        // suffix is removed.
        String normalized = substringBefore(substringBefore(Uri.decode(rawHint.trim()), "?"), "#");
        while (!TextUtils.isEmpty(normalized) && normalized.startsWith("/")) {
            normalized = normalized.substring(1);
        }
        while (!TextUtils.isEmpty(normalized) && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        if (TextUtils.isEmpty(normalized)) {
            return null;
        }

        String lower = normalized.toLowerCase(Locale.US);
        String[] removableSuffixes = new String[]{".apk", ".zip", ".obb", ".xapk"};
        for (String suffix : removableSuffixes) {
            if (lower.endsWith(suffix)) {
                normalized = normalized.substring(0, normalized.length() - suffix.length());
                break;
            }
        }

        Matcher matcher = OBB_FILE_NAME_PATTERN.matcher(normalized);
        if (matcher.matches()) {
            normalized = matcher.group(1);
        }

        return normalized;
    }

    /**
     * A real package name must have the dotted identifier form and must not be a synthetic
     * catalog.pkg. name.
     */
    private static boolean isConcretePackageName(String value) {
        return isLikelyPackageName(value) && !isSyntheticCatalogPackageName(value);
    }

    private static boolean isSyntheticCatalogPackageName(String value) {
        return !TextUtils.isEmpty(value) && value.startsWith(SYNTHETIC_CATALOG_PACKAGE_PREFIX);
    }

    /**
     * Needs at least two dot-separated parts made of letters, digits and underscores; URLs are
     * rejected first. Parts may start with a digit here, unlike the hint pattern. This test
     * decides whether an install target goes to the store or is downloaded.
     */
    private static boolean isLikelyPackageName(String value) {
        if (TextUtils.isEmpty(value)) {
            return false;
        }

        String trimmed = value.trim();
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) {
            return false;
        }

        return Pattern.compile("^[a-zA-Z0-9_]+(?:\\.[a-zA-Z0-9_]+)+$").matcher(trimmed).matches();
    }

    /**
     * Lower-cases the text, turns each run of characters other than a-z and 0-9 into one '_', and
     * trims '_' from both ends; an empty result becomes "unknown". For example, "  My Cool App! "
     * becomes "my_cool_app".
     */
    private static String slugify(String value) {
        if (TextUtils.isEmpty(value)) {
            return "unknown";
        }
        String normalized = value.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", "_");
        while (normalized.startsWith("_")) {
            normalized = normalized.substring(1);
        }
        while (normalized.endsWith("_")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return TextUtils.isEmpty(normalized) ? "unknown" : normalized;
    }

    /**
     * A substring test, so any URL containing the domain name anywhere counts.
     */
    private static boolean isMediaFireUrl(String url) {
        return !TextUtils.isEmpty(url) && url.toLowerCase(Locale.US).contains("mediafire.com");
    }

    /**
     * Only the numbered download hosts and the dlinks host count as direct links; the regular web
     * pages do not.
     */
    private static boolean isDirectMediaFireDownloadUrl(String url) {
        return !TextUtils.isEmpty(url)
                && Pattern.compile("^https?://(?:download\\d+|dlinks)\\.mediafire\\.com/", Pattern.CASE_INSENSITIVE)
                        .matcher(url.toLowerCase(Locale.US))
                        .find();
    }

    // Follows MediaFire pages up to four times until a direct or non-MediaFire link is found.
    private static String resolveMediaFireDirectUrl(String mediaFireUrl) throws IOException {
        // The input is normalized too, so only absolute, "//" and "/" forms go ahead; any other
        // input returns null at once.
        String currentUrl = normalizeMediaFireExtractedUrl(mediaFireUrl, mediaFireUrl);
        if (currentUrl == null) {
            return null;
        }

        // Each pass downloads a page and extracts one link. A direct host ends the search, a link
        // to another site is returned as found, and another MediaFire page is followed. Null comes
        // back when a page is empty, has no link, or four pages pass without a result. Download
        // failures throw.
        for (int attempt = 0; attempt < 4; attempt++) {
            String html = downloadMediaFireHtml(currentUrl);
            if (TextUtils.isEmpty(html)) {
                return null;
            }

            String extractedHref = extractMediaFireDownloadHref(html);
            String normalizedHref = normalizeMediaFireExtractedUrl(extractedHref, currentUrl);
            if (TextUtils.isEmpty(normalizedHref)) {
                return null;
            }

            if (isDirectMediaFireDownloadUrl(normalizedHref)) {
                return normalizedHref;
            }

            if (!isMediaFireUrl(normalizedHref)) {
                return normalizedHref;
            }

            currentUrl = normalizedHref;
        }

        return null;
    }

    /**
     * Tries the URL and its https twin, without mirrors or proxy. The browser-like headers are set
     * after openGet and replace its catalog User-Agent and Accept values. Both timeouts are 20 s.
     */
    private static String downloadMediaFireHtml(String rawUrl) throws IOException {
        IOException lastError = null;
        LinkedHashSet<String> candidates = new LinkedHashSet<String>();
        addUrlAndProtocolVariants(candidates, rawUrl.trim());

        for (String candidateUrl : candidates) {
            HttpURLConnection connection = null;
            try {
                connection = openGet(candidateUrl, 20000, 20000, true);
                connection.setRequestProperty("User-Agent",
                        "Mozilla/5.0 (Android 9; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36");
                connection.setRequestProperty("Accept",
                        "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
                connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");

                int responseCode = connection.getResponseCode();
                if (responseCode < 200 || responseCode > 299) {
                    throw new IOException("Unexpected HTTP " + responseCode + " for " + candidateUrl);
                }

                BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
                try {
                    StringBuilder sb = new StringBuilder();
                    char[] buffer = new char[4096];
                    int read;
                    while ((read = reader.read(buffer)) >= 0) {
                        sb.append(buffer, 0, read);
                    }
                    return sb.toString();
                } finally {
                    reader.close();
                }
            } catch (IOException e) {
                lastError = e;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        if (lastError != null) {
            throw lastError;
        }
        return null;
    }

    /**
     * Tries the two aria-label anchor forms first, then any quoted direct-host link. The first
     * match wins.
     */
    private static String extractMediaFireDownloadHref(String html) {
        if (TextUtils.isEmpty(html)) {
            return null;
        }

        Matcher matcher = MEDIAFIRE_ARIA_HREF_PATTERN.matcher(html);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }

        matcher = MEDIAFIRE_HREF_ARIA_PATTERN.matcher(html);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }

        matcher = MEDIAFIRE_DIRECT_PATTERN.matcher(html);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }

        return null;
    }

    /**
     * Turns HTML "&amp;" and JSON-escaped "\/" back into plain characters before classifying the
     * link. Absolute URLs are returned as is and "//" links get "https:". Paths starting with '/'
     * take scheme and host from currentUrl, with https and the MediaFire web host used when either
     * is missing. Any other relative form gives null.
     */
    private static String normalizeMediaFireExtractedUrl(String rawUrl, String currentUrl) {
        if (TextUtils.isEmpty(rawUrl)) {
            return null;
        }

        String normalized = rawUrl.trim()
                .replace("&amp;", "&")
                .replace("\\/", "/");

        if (normalized.startsWith("http://") || normalized.startsWith("https://")) {
            return normalized;
        }

        if (normalized.startsWith("//")) {
            return "https:" + normalized;
        }

        if (normalized.startsWith("/")) {
            Uri currentUri = Uri.parse(currentUrl);
            String scheme = currentUri.getScheme() == null ? "https" : currentUri.getScheme();
            String host = currentUri.getHost() == null ? "www.mediafire.com" : currentUri.getHost();
            return scheme + "://" + host + normalized;
        }

        return null;
    }

    /**
     * Screenshots and thumbnails are encoded as JPEG. Promo badges use JPEG only when either side
     * is 160 px or more. Icons, smaller badges and any other usage use PNG, which keeps icon
     * alpha. PNG ignores the quality value.
     */
    private static byte[] bitmapToEncodedBytes(Bitmap bitmap, Asset.AppImageUsage imageUsage) throws IOException {
        if (bitmap == null) {
            return new byte[0];
        }

        Bitmap.CompressFormat format = shouldUseJpegEncoding(bitmap, imageUsage)
                ? Bitmap.CompressFormat.JPEG
                : Bitmap.CompressFormat.PNG;
        int quality = format == Bitmap.CompressFormat.JPEG ? getJpegQuality(imageUsage) : 100;
        return bitmapToCompressedBytes(bitmap, format, quality);
    }

    private static boolean shouldUseJpegEncoding(Bitmap bitmap, Asset.AppImageUsage imageUsage) {
        switch (imageUsage) {
            case SCREENSHOT_THUMBNAIL:
            case SCREENSHOT:
                return true;
            case PROMO_BADGE:
                return bitmap.getWidth() >= 160 || bitmap.getHeight() >= 160;
            default:
                return false;
        }
    }

    /**
     * Thumbnails use quality 80; every other JPEG usage uses 85.
     */
    private static int getJpegQuality(Asset.AppImageUsage imageUsage) {
        return imageUsage == Asset.AppImageUsage.SCREENSHOT_THUMBNAIL ? 80 : 85;
    }

    /**
     * Throws when Bitmap.compress reports failure. A null bitmap gives an empty array.
     */
    private static byte[] bitmapToCompressedBytes(Bitmap bitmap, Bitmap.CompressFormat format, int quality)
            throws IOException {
        if (bitmap == null) {
            return new byte[0];
        }

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        if (!bitmap.compress(format, quality, output)) {
            throw new IOException("Unable to encode bitmap");
        }
        return output.toByteArray();
    }

    /**
     * Public lossless encoder, also used for the placeholder payload.
     */
    public static byte[] bitmapToPngBytes(Bitmap bitmap) throws IOException {
        return bitmapToCompressedBytes(bitmap, Bitmap.CompressFormat.PNG, 100);
    }

    /**
     * Returns the whole string when the separator is absent; null stays null.
     */
    private static String substringBefore(String value, String separator) {
        if (value == null) {
            return null;
        }
        int idx = value.indexOf(separator);
        return idx >= 0 ? value.substring(0, idx) : value;
    }

    private static String substringBefore(String value, char separator) {
        if (value == null) {
            return null;
        }
        int idx = value.indexOf(separator);
        return idx >= 0 ? value.substring(0, idx) : value;
    }

    /**
     * Unlike substringBefore, a missing separator gives "" rather than the input.
     */
    private static String substringAfter(String value, String separator) {
        if (value == null) {
            return null;
        }
        int idx = value.indexOf(separator);
        return idx >= 0 ? value.substring(idx + separator.length()) : "";
    }

    /**
     * Splits at the last occurrence of the separator. The whole string is returned when there is
     * none.
     */
    private static String substringBeforeLast(String value, char separator) {
        if (value == null) {
            return null;
        }
        int idx = value.lastIndexOf(separator);
        return idx >= 0 ? value.substring(0, idx) : value;
    }

    /**
     * Pairs an entry with its normalized type so the featured split can read it. The type is null
     * when none was given or recognised.
     */
    private static final class ParsedRow {
        final CatalogEntry entry;
        final String type;

        ParsedRow(CatalogEntry entry, String type) {
            this.entry = entry;
            this.type = type;
        }
    }

    /**
     * One catalog row. The fields ending in Raw, and obbUrl and installTarget, hold the file's
     * text as written; they are resolved only when used. Every field except featured is fixed in
     * the constructor.
     */
    private static final class CatalogEntry {
        /**
         * Set only by parseAppsTxt, before the snapshot is built.
         */
        boolean featured;
        final int order;
        final String assetId;
        final String packageName;
        final String name;
        final String developer;
        final String stars;
        final String iconRaw;
        final String screenshot1Raw;
        final String screenshot2Raw;
        final String screenshot3Raw;
        final String categoryKey;
        final String minAndroid;
        final String appVersion;
        final String installTarget;
        final String obbUrl;
        final String description;
        final String type;
        final boolean verified;

        CatalogEntry(int order,
                     String name,
                     String developer,
                     String stars,
                     String iconRaw,
                     String screenshot1Raw,
                     String screenshot2Raw,
                     String screenshot3Raw,
                     String categoryKey,
                     String minAndroid,
                     String appVersion,
                     String installTarget,
                     String obbUrl,
                     String description,
                     String type,
                     boolean verified) {
            this.order = order;
            this.name = name;
            this.developer = developer;
            this.stars = stars;
            this.iconRaw = iconRaw;
            this.screenshot1Raw = screenshot1Raw;
            this.screenshot2Raw = screenshot2Raw;
            this.screenshot3Raw = screenshot3Raw;
            this.categoryKey = categoryKey;
            this.minAndroid = minAndroid;
            this.appVersion = appVersion;
            this.installTarget = installTarget;
            this.obbUrl = obbUrl;
            this.description = description;
            this.type = type;
            this.verified = verified;
            // assetId must be computed before packageName, because the synthetic package fallback
            // hashes it.
            this.assetId = buildAssetId(name, installTarget, order);
            this.packageName = derivePackageName(installTarget, obbUrl, this.assetId);
        }

        /**
         * Name, target and order all feed the hash, so two rows with the same name and target
         * still get different ids, and moving a row within apps.txt changes its id. The form is
         * "catalog_", the name slug, "_", then the hash in hex.
         */
        private static String buildAssetId(String name, String installTarget, int order) {
            String stable = name + "|" + installTarget + "|" + order;
            return "catalog_" + slugify(name) + "_" + Integer.toHexString(stable.hashCode());
        }
    }

    /**
     * totalAssets counts every match before paging, while assets holds only the requested page.
     */
    public static final class QueryResult {
        private final List<Asset> assets;
        private final long totalAssets;

        QueryResult(List<Asset> assets, long totalAssets) {
            this.assets = assets;
            this.totalAssets = totalAssets;
        }

        public List<Asset> getAssets() {
            return assets;
        }

        public long getTotalAssets() {
            return totalAssets;
        }
    }

    /**
     * For a store install, storePackage is true, both URLs are null and packageName equals the
     * target. Otherwise the URLs hold the resolved links, which can be null when MediaFire
     * resolution found none.
     */
    public static final class InstallSpec {
        private final String assetId;
        private final String installTarget;
        private final String resolvedDownloadUrl;
        private final String resolvedObbUrl;
        private final String packageName;
        private final boolean storePackage;

        InstallSpec(String assetId, String installTarget, String resolvedDownloadUrl, String resolvedObbUrl,
                    String packageName, boolean storePackage) {
            this.assetId = assetId;
            this.installTarget = installTarget;
            this.resolvedDownloadUrl = resolvedDownloadUrl;
            this.resolvedObbUrl = resolvedObbUrl;
            this.packageName = packageName;
            this.storePackage = storePackage;
        }

        public String getAssetId() {
            return assetId;
        }

        public String getInstallTarget() {
            return installTarget;
        }

        public String getResolvedDownloadUrl() {
            return resolvedDownloadUrl;
        }

        public String getResolvedObbUrl() {
            return resolvedObbUrl;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isStorePackage() {
            return storePackage;
        }
    }

    /**
     * Self-update details chosen for the running API level. packagePath is the text from apps.txt
     * and packageUrl is its resolved form.
     */
    public static final class MarketUpdateInfo {
        private final String targetName;
        private final String requiredVersion;
        private final String packagePath;
        private final String packageUrl;

        MarketUpdateInfo(String targetName, String requiredVersion, String packagePath, String packageUrl) {
            this.targetName = targetName;
            this.requiredVersion = requiredVersion;
            this.packagePath = packagePath;
            this.packageUrl = packageUrl;
        }

        public String getTargetName() {
            return targetName;
        }

        public String getRequiredVersion() {
            return requiredVersion;
        }

        public String getPackagePath() {
            return packagePath;
        }

        public String getPackageUrl() {
            return packageUrl;
        }
    }

    /**
     * One download attempt: a URL, the page to send as Referer (null when there is none), and
     * whether to send browser-style headers.
     */
    public static final class ResolvedDownloadTarget {
        private final String url;
        private final String referer;
        private final boolean browserHeaders;

        ResolvedDownloadTarget(String url, String referer, boolean browserHeaders) {
            this.url = url;
            this.referer = referer;
            this.browserHeaders = browserHeaders;
        }

        public String getUrl() {
            return url;
        }

        public String getReferer() {
            return referer;
        }

        public boolean useBrowserHeaders() {
            return browserHeaders;
        }
    }

    /**
     * Encoded image bytes plus the density to restore on decode. Instances are shared through the
     * cache, so the array from getBytes must not be changed.
     */
    public static final class ImagePayload {
        private final byte[] bytes;
        private final int density;

        ImagePayload(byte[] bytes, int density) {
            this.bytes = bytes;
            this.density = density;
        }

        public byte[] getBytes() {
            return bytes;
        }

        public int getDensity() {
            return density;
        }

        /**
         * Decodes a new Bitmap on each call. A null result from undecodable bytes is returned
         * without setting the density.
         */
        public Bitmap toBitmap() {
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap != null) {
                bitmap.setDensity(density);
            }
            return bitmap;
        }
    }

    /**
     * Category tree node. toProto writes it to a ProtoBuf, nesting subcategories recursively.
     */
    public static final class CatalogCategory {
        private final int assetTypeValue;
        private final String categoryId;
        private final String displayName;
        private final String subtitle;
        private final List<String> promotedNew;
        private final List<String> promotedFree;
        private final List<String> promotedPaid;
        private final List<String> promotedHome;
        private final List<CatalogCategory> subCategories;

        CatalogCategory(int assetTypeValue, String categoryId, String displayName, String subtitle,
                        List<String> promotedNew, List<String> promotedFree,
                        List<String> promotedPaid, List<String> promotedHome,
                        List<CatalogCategory> subCategories) {
            this.assetTypeValue = assetTypeValue;
            this.categoryId = categoryId;
            this.displayName = displayName;
            this.subtitle = subtitle;
            this.promotedNew = promotedNew;
            this.promotedFree = promotedFree;
            this.promotedPaid = promotedPaid;
            this.promotedHome = promotedHome;
            this.subCategories = subCategories;
        }

        /**
         * Field numbers must stay in step with ApiDefsMessageTypes.CATEGORY_PROTO. The promoted
         * lists go to fields 6, 10, 9 and 7, and subcategories go to repeated field 8.
         */
        public ProtoBuf toProto() {
            ProtoBuf proto = new ProtoBuf(ApiDefsMessageTypes.CATEGORY_PROTO);
            proto.setInt(2, assetTypeValue);
            proto.setString(3, categoryId);
            proto.setString(4, displayName);
            proto.setString(5, subtitle);
            addStrings(proto, 6, promotedNew);
            addStrings(proto, 10, promotedFree);
            addStrings(proto, 9, promotedPaid);
            addStrings(proto, 7, promotedHome);
            for (CatalogCategory category : subCategories) {
                proto.addProtoBuf(8, category.toProto());
            }
            return proto;
        }

        private static void addStrings(ProtoBuf proto, int fieldNumber, List<String> values) {
            for (String value : values) {
                proto.addString(fieldNumber, value);
            }
        }

        public int getAssetTypeValue() {
            return assetTypeValue;
        }

        public String getCategoryId() {
            return categoryId;
        }

        public String getDisplayName() {
            return displayName;
        }

        public List<CatalogCategory> getSubCategories() {
            return subCategories;
        }

        public List<String> getPromotedHome() {
            return promotedHome;
        }
    }

    /**
     * Read-only view of one parsed apps.txt: entries in featured-first order, lookups by asset id
     * and by lower-cased package name, the prebuilt top-level categories and the update header.
     */
    public static final class CatalogSnapshot {
        private final List<CatalogEntry> entries;
        private final Map<String, CatalogEntry> entriesById;
        private final Map<String, CatalogEntry> entriesByPackageName;
        private final List<CatalogCategory> topLevelCategories;
        private final MarketUpdateInfo marketUpdateInfo;

        CatalogSnapshot(List<CatalogEntry> entries, MarketUpdateInfo marketUpdateInfo) {
            this.entries = Collections.unmodifiableList(new ArrayList<CatalogEntry>(entries));

            HashMap<String, CatalogEntry> map = new HashMap<String, CatalogEntry>();
            HashMap<String, CatalogEntry> packageMap = new HashMap<String, CatalogEntry>();
            for (CatalogEntry entry : entries) {
                // A repeated asset id keeps the later entry. A repeated package name keeps the
                // first, compared case-insensitively.
                map.put(entry.assetId, entry);
                if (!TextUtils.isEmpty(entry.packageName)) {
                    String key = entry.packageName.toLowerCase(Locale.US);
                    if (!packageMap.containsKey(key)) {
                        packageMap.put(key, entry);
                    }
                }
            }
            this.entriesById = Collections.unmodifiableMap(map);
            this.entriesByPackageName = Collections.unmodifiableMap(packageMap);
            this.marketUpdateInfo = marketUpdateInfo;
            this.topLevelCategories = buildTopLevelCategories(entries);
        }

        List<CatalogCategory> getTopLevelCategories() {
            return topLevelCategories;
        }

        MarketUpdateInfo getMarketUpdateInfo() {
            return marketUpdateInfo;
        }

        /**
         * Three modes, checked in order: explicit asset ids, history, and a filtered scan of the
         * whole catalog. Id lookups keep request order, skip unknown ids, ignore every filter as
         * well as sort and paging, and report the found count as the total.
         */
        QueryResult queryAssets(AssetRequest request) throws IOException {
            ArrayList<CatalogEntry> selected = new ArrayList<CatalogEntry>();

            if (request.numAssetId() > 0) {
                for (String assetId : request.getAssetIdRequests()) {
                    CatalogEntry entry = entriesById.get(assetId);
                    if (entry != null) {
                        selected.add(entry);
                    }
                }
                return new QueryResult(buildAssets(selected), selected.size());
            }

            // History mode starts from local ids rather than the catalog. Ids with no catalog
            // entry are dropped by the lookup, and the remaining ones still pass the type,
            // category and query filters.
            if (request.getRetrieveVendingHistory() || request.getReconstructVendingHistory()) {
                LinkedHashSet<String> assetIds = getLocalHistoryAssetIds(request.getReconstructVendingHistory());
                for (String assetId : assetIds) {
                    CatalogEntry entry = entriesById.get(assetId);
                    if (entry != null && matchesAssetType(entry, request) && matchesCategory(entry, request) && matchesQuery(entry, request)) {
                        selected.add(entry);
                    }
                }
                sortEntries(selected, request);
                return buildPagedQueryResult(selected, request);
            }

            for (CatalogEntry entry : entries) {
                // Always true here, because history requests have already returned above.
                boolean historyOk = matchesHistoryFilter(entry, request);
                boolean assetTypeOk = matchesAssetType(entry, request);
                boolean categoryOk = matchesCategory(entry, request);
                boolean queryOk = matchesQuery(entry, request);

                if (historyOk && assetTypeOk && categoryOk && queryOk) {
                    selected.add(entry);
                }
            }

            sortEntries(selected, request);
            return buildPagedQueryResult(selected, request);
        }

        /**
         * Clamps the start into 0..total; the end is computed from the start before clamping.
         * Example: 10 matches, start 4 and 3 entries give items 4 to 6 with total 10. A start past
         * the end gives an empty page, and with no entry count the page runs to the end.
         */
        private QueryResult buildPagedQueryResult(List<CatalogEntry> selected, AssetRequest request) {
            int totalCount = selected.size();
            int start = request.hasStartIndex() ? (int) request.getStartIndex() : 0;
            int end = request.hasNumEntries() ? Math.min(totalCount, start + (int) request.getNumEntries()) : totalCount;
            if (start < 0) {
                start = 0;
            }
            if (start > totalCount) {
                start = totalCount;
            }

            ArrayList<CatalogEntry> page = new ArrayList<CatalogEntry>(selected.subList(start, end));
            return new QueryResult(buildAssets(page), totalCount);
        }

        // Combines the local asset database with installed packages that match catalog entries.
        private LinkedHashSet<String> getLocalHistoryAssetIds(boolean includeDeleted) {
            // The LinkedHashSet keeps database ids first, then installed matches, and drops
            // repeats. Without a database, only installed packages that map to catalog entries are
            // returned. Reconstruct requests also include deleted local assets.
            LinkedHashSet<String> assetIds = new LinkedHashSet<String>();
            LocalAssetDatabase localAssetDatabase = ServiceLocator.getLocalAssetDatabase();
            if (localAssetDatabase == null) {
                return collectInstalledCatalogAssetIds(assetIds);
            }

            List<LocalAssetInfo> localAssets = localAssetDatabase.getLocalAssets(null, null, includeDeleted);
            for (LocalAssetInfo asset : localAssets) {
                if (asset == null || TextUtils.isEmpty(asset.getServerId())) {
                    continue;
                }
                assetIds.add(asset.getServerId());
            }
            return collectInstalledCatalogAssetIds(assetIds);
        }

        private LinkedHashSet<String> collectInstalledCatalogAssetIds(LinkedHashSet<String> assetIds) {
            VendingApplication application = VendingApplication.getVendingApplication();
            if (application == null) {
                return assetIds;
            }

            // Flag 0 asks only for basic package info. A RuntimeException from the package manager
            // is logged, and the ids collected so far are returned.
            try {
                PackageManager packageManager = application.getPackageManager();
                List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);
                for (PackageInfo packageInfo : installedPackages) {
                    if (packageInfo == null || TextUtils.isEmpty(packageInfo.packageName)) {
                        continue;
                    }

                    CatalogEntry entry = entriesByPackageName.get(packageInfo.packageName.toLowerCase(Locale.US));
                    if (entry != null && !TextUtils.isEmpty(entry.assetId)) {
                        assetIds.add(entry.assetId);
                    }
                }
            } catch (RuntimeException e) {
                Log.w("Unable to inspect installed packages for legacy history.", e);
            }

            return assetIds;
        }

        private boolean matchesHistoryFilter(CatalogEntry entry, AssetRequest request) {
            return !request.getRetrieveVendingHistory() && !request.getReconstructVendingHistory();
        }

        /**
         * GAME keeps only "games" entries. APPLICATION keeps everything else, including the books
         * and movies keys. Any other type does not filter.
         */
        private boolean matchesAssetType(CatalogEntry entry, AssetRequest request) {
            if (!request.hasAssetType()) {
                return true;
            }
            Asset.AssetType assetType = request.getAssetType();
            if (assetType == Asset.AssetType.GAME) {
                return "games".equals(entry.categoryKey);
            }
            if (assetType == Asset.AssetType.APPLICATION) {
                return !"games".equals(entry.categoryKey);
            }
            return true;
        }

        /**
         * An exact, case-sensitive match against the normalized key, such as "games". A request
         * for "Games" matches nothing.
         */
        private boolean matchesCategory(CatalogEntry entry, AssetRequest request) {
            if (!request.hasCategoryId()) {
                return true;
            }
            return request.getCategoryId().equals(entry.categoryKey);
        }

        // Supports "pub:<developer>" and "pname:<package>" prefixes besides plain text search.
        private boolean matchesQuery(CatalogEntry entry, AssetRequest request) {
            // A missing or empty query matches everything, and so does a query of only spaces,
            // since it trims to "". The prefixes are case-insensitive: "pub:My Dev" matches a
            // developer whose slug is "my_dev", and "pname:example" matches any package name
            // containing it.
            if (!request.hasQuery()) {
                return true;
            }

            String query = request.getQuery();
            if (TextUtils.isEmpty(query)) {
                return true;
            }

            String trimmedQuery = query.trim();
            String lowerQuery = trimmedQuery.toLowerCase(Locale.US);
            if (lowerQuery.startsWith("pub:")) {
                return slugify(entry.developer).equals(slugify(trimmedQuery.substring(4)));
            }
            if (lowerQuery.startsWith("pname:")) {
                return entry.packageName.toLowerCase(Locale.US).contains(trimmedQuery.substring(6).toLowerCase(Locale.US));
            }

            return containsIgnoreCase(entry.name, trimmedQuery)
                    || containsIgnoreCase(entry.developer, trimmedQuery)
                    || containsIgnoreCase(entry.description, trimmedQuery)
                    || containsIgnoreCase(entry.installTarget, trimmedQuery);
        }

        /**
         * NEWEST reverses file order. Every other order, including NONE, sorts by file order, and
         * FEATURED also puts featured entries first. Orders are unique, so ties never occur.
         */
        private void sortEntries(List<CatalogEntry> selected, AssetRequest request) {
            AssetRequest.SortOrderType sortOrder = request.hasSortOrder()
                    ? request.getSortOrder()
                    : AssetRequest.SortOrderType.NONE;

            if (sortOrder == AssetRequest.SortOrderType.NEWEST) {
                Collections.sort(selected, new Comparator<CatalogEntry>() {
                    @Override
                    public int compare(CatalogEntry left, CatalogEntry right) {
                        return right.order - left.order;
                    }
                });
                return;
            }

            final AssetRequest.SortOrderType type = sortOrder;
            Collections.sort(selected, new Comparator<CatalogEntry>() {
                @Override
                public int compare(CatalogEntry left, CatalogEntry right) {
                    if (type == AssetRequest.SortOrderType.FEATURED && left.featured != right.featured) {
                        return left.featured ? -1 : 1;
                    }
                    return left.order - right.order;
                }
            });
        }

        private List<Asset> buildAssets(List<CatalogEntry> selected) {
            ArrayList<Asset> result = new ArrayList<Asset>(selected.size());
            for (CatalogEntry entry : selected) {
                result.add(buildAsset(entry));
            }
            return result;
        }

        /**
         * Builds an Asset through its constructor, then edits the underlying ProtoBuf directly.
         * Field 6 is removed; type, version, developer slug and package name are set; and the
         * catalog details go into the nested message at field 12.
         */
        private Asset buildAsset(CatalogEntry entry) {
            String categoryName = categoryDisplay(entry.categoryKey);
            int screenshotCount = getScreenshotCount(entry);
            // Only the "games" key becomes GAME; books and movies appear as APPLICATION.
            Asset.AssetType assetType = "games".equals(entry.categoryKey)
                    ? Asset.AssetType.GAME
                    : Asset.AssetType.APPLICATION;

            Asset asset = new Asset(
                    entry.assetId,
                    entry.developer,
                    entry.name,
                    safeText(entry.description),
                    categoryName,
                    "",
                    0L,
                    false,
                    Math.min(2, screenshotCount),
                    buildPromotionalDescription(entry)
            );

            ProtoBuf base = asset.getProtoBuf();
            base.remove(6, 0);
            base.setInt(3, assetType.getValue());
            base.setString(5, safeText(entry.appVersion));
            base.setString(22, slugify(entry.developer));
            base.setString(24, entry.packageName);

            // normalizeRating returns at least "0", so field 7 is always written. Field 8 is set
            // only for a positive rating, such as "4.5" but not "0.0".
            String stars = normalizeRating(entry.stars);
            if (!TextUtils.isEmpty(stars)) {
                base.setString(7, stars);
                if (parseRating(stars) > 0.0d) {
                    base.setInt(8, 1);
                }
            }

            ProtoBuf assetExtension = base.getProtoBuf(12);
            assetExtension.setString(13, safeText(entry.description));
            assetExtension.setString(18, categoryName);
            assetExtension.setString(23, "1+");
            assetExtension.setInt(30, Math.min(2, screenshotCount));
            assetExtension.setString(31, buildPromotionalDescription(entry));
            assetExtension.setString(32, safeText(entry.minAndroid));
            assetExtension.setString(33, safeText(entry.type));
            assetExtension.setString(34, safeText(entry.installTarget));
            assetExtension.setString(35, safeText(entry.obbUrl));
            assetExtension.setBool(36, entry.verified);
            return asset;
        }

        /**
         * Counts only screenshot1Raw and screenshot2Raw, because loadImagePayload serves
         * screenshots only for image ids 0 and 1.
         */
        private int getScreenshotCount(CatalogEntry entry) {
            int count = 0;
            if (!TextUtils.isEmpty(resolveAssetUrl(entry.screenshot1Raw))) {
                count += 1;
            }
            if (!TextUtils.isEmpty(resolveAssetUrl(entry.screenshot2Raw))) {
                count += 1;
            }
            return count;
        }

        private String buildPromotionalDescription(CatalogEntry entry) {
            if (!TextUtils.isEmpty(entry.description)) {
                return entry.description;
            }
            return entry.name;
        }

        /**
         * Looks in the cache first, then picks the source by usage. Icons use the icon; promo
         * badges use screenshot 1, else the icon; screenshots and thumbnails use screenshot 1 or 2
         * by image id, else the icon. Only successful downloads are cached. Placeholders are
         * returned for missing entries, missing URLs, null results and IOExceptions, and are not
         * cached, so a failed image is retried on the next request.
         */
        ImagePayload loadImagePayload(GetImageRequest request) throws IOException {
            String cacheKey = buildImageCacheKey(request);
            ImagePayload cached = getCachedImagePayload(cacheKey);
            if (cached != null) {
                return cached;
            }

            if (!request.hasAssetId()) {
                return getPlaceholderImagePayload();
            }

            CatalogEntry entry = entriesById.get(request.getAssetId());
            if (entry == null) {
                return getPlaceholderImagePayload();
            }

            String rawUrl = null;
            switch (request.getImageUsage()) {
                case ICON:
                    rawUrl = resolveAssetUrl(entry.iconRaw);
                    break;
                case PROMO_BADGE:
                    rawUrl = resolveAssetUrl(entry.screenshot1Raw);
                    if (TextUtils.isEmpty(rawUrl)) {
                        rawUrl = resolveAssetUrl(entry.iconRaw);
                    }
                    break;
                case SCREENSHOT_THUMBNAIL:
                case SCREENSHOT:
                    // Image ids other than 0 and 1 select no screenshot and fall back to the icon.
                    int imageId = request.getImageIdAsInt();
                    if (imageId == 0) {
                        rawUrl = resolveAssetUrl(entry.screenshot1Raw);
                    } else if (imageId == 1) {
                        rawUrl = resolveAssetUrl(entry.screenshot2Raw);
                    }
                    if (TextUtils.isEmpty(rawUrl)) {
                        rawUrl = resolveAssetUrl(entry.iconRaw);
                    }
                    break;
            }

            if (TextUtils.isEmpty(rawUrl)) {
                return getPlaceholderImagePayload();
            }

            try {
                ImagePayload payload = downloadImagePayload(rawUrl, request.getImageUsage());
                if (payload == null) {
                    return getPlaceholderImagePayload();
                }
                putCachedImagePayload(cacheKey, payload);
                return payload;
            } catch (IOException e) {
                return getPlaceholderImagePayload();
            }
        }

        /**
         * Returns null for an unknown id or an entry with no target. A package-name target becomes
         * a store install with no URLs. Otherwise the target and the optional OBB are resolved,
         * and MediaFire pages are turned into direct links; that step can throw IOException or
         * give null when no link is found.
         */
        InstallSpec getInstallSpec(String assetId) throws IOException {
            CatalogEntry entry = entriesById.get(assetId);
            if (entry == null || TextUtils.isEmpty(entry.installTarget)) {
                return null;
            }

            String installTarget = normalizeGithubRawUrl(entry.installTarget.trim());
            if (isLikelyPackageName(installTarget)) {
                return new InstallSpec(assetId, installTarget, null, null, installTarget, true);
            }

            String resolvedDownloadUrl = resolveAssetUrl(installTarget);
            if (isMediaFireUrl(installTarget) && !isDirectMediaFireDownloadUrl(installTarget)) {
                resolvedDownloadUrl = resolveMediaFireDirectUrl(installTarget);
            }

            String resolvedObbUrl = null;
            if (!TextUtils.isEmpty(entry.obbUrl)) {
                resolvedObbUrl = resolveAssetUrl(entry.obbUrl);
                if (!TextUtils.isEmpty(resolvedObbUrl)
                        && isMediaFireUrl(resolvedObbUrl)
                        && !isDirectMediaFireDownloadUrl(resolvedObbUrl)) {
                    resolvedObbUrl = resolveMediaFireDirectUrl(resolvedObbUrl);
                }
            }

            return new InstallSpec(assetId, installTarget, resolvedDownloadUrl, resolvedObbUrl, entry.packageName, false);
        }

        /**
         * Only the apps and games groups are built. A group is shown only when it has at least one
         * entry, because its promoted list is empty only for an empty group. Books and movies
         * entries appear under apps.
         */
        private List<CatalogCategory> buildTopLevelCategories(List<CatalogEntry> selected) {
            ArrayList<CatalogCategory> categories = new ArrayList<CatalogCategory>();

            categories.add(buildTopLevelCategory(selected, "apps", Asset.AssetType.APPLICATION.getValue()));
            categories.add(buildTopLevelCategory(selected, "games", Asset.AssetType.GAME.getValue()));

            ArrayList<CatalogCategory> visible = new ArrayList<CatalogCategory>();
            for (CatalogCategory category : categories) {
                if (!category.promotedHome.isEmpty()) {
                    visible.add(category);
                }
            }

            return Collections.unmodifiableList(visible);
        }

        /**
         * The apps group collects every entry that is not a game. The category and its single "All
         * ..." subcategory share one list object of three promoted ids, so that list must not
         * change after construction. The subcategory has no home list.
         */
        private CatalogCategory buildTopLevelCategory(List<CatalogEntry> selected, String categoryKey, int assetTypeValue) {
            ArrayList<CatalogEntry> group = new ArrayList<CatalogEntry>();
            for (CatalogEntry entry : selected) {
                boolean matches = categoryKey.equals(entry.categoryKey);
                // The "apps" group takes every entry that is not a game.
                if (!matches && "apps".equals(categoryKey)) {
                    matches = !"games".equals(entry.categoryKey);
                }
                if (matches) {
                    group.add(entry);
                }
            }

            ArrayList<String> promotedIds = buildPromotedIds(group, 3);
            CatalogCategory allCategory = new CatalogCategory(
                    assetTypeValue,
                    categoryKey,
                    "All " + categoryDisplay(categoryKey),
                    "Catalog",
                    promotedIds,
                    promotedIds,
                    promotedIds,
                    Collections.<String>emptyList(),
                    Collections.<CatalogCategory>emptyList()
            );

            return new CatalogCategory(
                    assetTypeValue,
                    categoryKey,
                    categoryDisplay(categoryKey),
                    "Catalog",
                    promotedIds,
                    promotedIds,
                    promotedIds,
                    promotedIds,
                    Collections.singletonList(allCategory)
            );
        }

        // Pads the list by repeating the last id until it reaches the desired count.
        private ArrayList<String> buildPromotedIds(List<CatalogEntry> group, int desiredCount) {
            // Takes the first desiredCount asset ids in list order, so featured entries come
            // first. For example, a group with one entry A gives [A, A, A], and an empty group
            // stays empty.
            ArrayList<String> ids = new ArrayList<String>(desiredCount);
            for (CatalogEntry entry : group) {
                if (ids.size() >= desiredCount) {
                    break;
                }
                ids.add(entry.assetId);
            }
            if (ids.isEmpty()) {
                return ids;
            }
            while (ids.size() < desiredCount) {
                ids.add(ids.get(ids.size() - 1));
            }
            return ids;
        }
    }

    // Socket factory that enables only TLS 1.2 on the sockets it creates.
    private static class Tls12SocketFactory extends SSLSocketFactory {
        private final SSLSocketFactory mDelegate;

        /**
         * Creates a fresh TLSv1.2 context with the default key and trust managers. The constructor
         * throws if the platform lacks that protocol, and openGet catches this and keeps the
         * default factory.
         */
        Tls12SocketFactory() throws Exception {
            SSLContext context = SSLContext.getInstance("TLSv1.2");
            context.init(null, null, new SecureRandom());
            mDelegate = context.getSocketFactory();
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return mDelegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return mDelegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return patchSocket(mDelegate.createSocket());
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return patchSocket(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return patchSocket(mDelegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return patchSocket(mDelegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return patchSocket(mDelegate.createSocket(address, port, localAddress, localPort));
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            return patchSocket(mDelegate.createSocket(socket, host, port, autoClose));
        }

        /**
         * Limits each new SSL socket to TLSv1.2; sockets that are not SSL pass through unchanged.
         * All six createSocket overloads route through here.
         */
        private Socket patchSocket(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                sslSocket.setEnabledProtocols(new String[] { "TLSv1.2" });
            }
            return socket;
        }
    }
}
