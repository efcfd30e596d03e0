package com.android.vending.cache;

import android.content.Context;
import android.text.TextUtils;

import com.android.vending.api.UserCacheContext;
import com.android.vending.model.ApiDefsMessageTypesRegistry;
import com.android.vending.util.Base64;
import com.android.vending.util.Log;
import com.android.vending.util.Util;
import com.google.common.io.protocol.ProtoBuf;
import com.google.common.io.protocol.ProtoBufType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.ref.SoftReference;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

/**
 * Two levels: a soft-referenced map in memory over files in the app cache directory. Public
 * methods are synchronized, and the package-level helpers rely on the caller holding that lock.
 */
public class CacheManagerImpl implements CacheManager {

    public CacheManagerImpl(Context context, UserCacheContext userCacheContext) {
        this.mContext = context;
        this.mUserContext = userCacheContext;

    }

    /**
     * Entry describing a {@link Cacheable} entity that has been cached. Holds a
     * reference to the entity and value as well as its expiry timestamps.
     */
    static class CacheEntry {
        public ProtoBuf protoBuf;
        public Serializable serializable;
        /**
         * Times are wall-clock milliseconds. An expiryTime of 0 marks an invalidated entry that
         * still keeps its data and etag.
         */
        public long expiryTime;
        public String etag;
        public long postponeRefreshExpiryTime;
    }

    /**
     * Pruning and counting only ever see files with the cache prefix, so other files in the cache
     * directory are left alone.
     */
    private static class CacheFilenameFilter implements FilenameFilter {

        public boolean accept(File dir, String name) {
            return name.startsWith(DISK_CACHE_FILENAME_PREFIX);
        }

    }

    /**
     * Oldest first, so pruning removes the least recently used files. readFromDisk refreshes the
     * modification time on every successful read.
     */
    private static class CacheFileComparator implements Comparator<File> {

        /**
         * Compares the modification times of two cache files.
         *
         * @param file1 the first file
         * @param file2 the second file
         * @return -1 if the modification time of file1 is prior to the
         *         modification time of file2; 0 if their modification times are
         *         the same; +1 if the modification time of file1 is subsequent
         *         to file2 The semantics are designed to put the oldest cache
         *         files at the front of a sort.
         */
        public int compare(File file1, File file2) {
            long t1 = file1.lastModified();
            long t2 = file2.lastModified();
            if (t1 < t2) {
                return -1;
            }
            if (t1 == t2) {
                return 0;
            }
            return 1;
        }

    }

    /**
     * Disk cache filename prefix for all files that belong to the Market cache.
     */
    static final String DISK_CACHE_FILENAME_PREFIX = "AVMC_";

    /**
     * The current cache version. If the format or attributes of the cache
     * change, then this value must be incremented.
     */
    static final int DISK_CACHE_VERSION = 7;

    /**
     * Approximate capacity of the cache.
     */
    private static final int DISK_CACHE_CAPACITY = 400;

    /**
     * Target capacity of the cache when cleaning out old entries.
     */
    private static final int DISK_CACHE_TARGET_SIZE = 300;

    /**
     * The default value for the size in bytes of the buffer used to read data from an input stream.
     */
    private static final int DISK_INPUT_DEFAULT_BUFFER_SIZE = 512;

    /**
     * The default value for the size in bytes of the buffer used to write data to an output stream.
     */
    private static final int DISK_OUTPUT_DEFAULT_BUFFER_SIZE = 512;

    /**
     * -1 means not yet read. Once read, the value is kept for the process and shared by all
     * instances. A configured value of 0 turns buffering off.
     */
    private static int sCachedDiskInputBufferSize = -1;
    private static int sCachedDiskOutputBufferSize = -1;

    private static final boolean CACHE_ENABLED = true;
    private static final boolean LOG_CACHE = false;

    private static final FilenameFilter sCacheFilenameFilter = new CacheFilenameFilter();
    private static final Comparator<File> sCacheFileComparator = new CacheFileComparator();

    private final Map<String, SoftReference<CacheEntry>> mCache =
            new HashMap<String, SoftReference<CacheEntry>>();
    /**
     * -1 until the first count of files. After that, writes and deletes nudge it, so it only
     * approximates the real file count until the next recount.
     */
    private int mApproximateDiskCacheSize = -1;
    private final Context mContext;
    private UserCacheContext mUserContext;

    /**
     * {@inheritDoc}
     */
    public synchronized CacheManager.CacheResult get(Cacheable cacheable) {
        CacheManager.CacheResult result = null;
        CacheEntry entry = null;

        if (CACHE_ENABLED) {
            entry = readFromMemory(cacheable);
            if (entry == null) {
                entry = readFromDisk(cacheable);
            }
            if (entry != null) {
                result = new CacheManager.CacheResult();
                long time = System.currentTimeMillis();
                result.protoBuf = entry.protoBuf;
                result.serializable = entry.serializable;
                // Expired only when strictly past expiryTime.
                result.isExpired = entry.expiryTime < time;
                result.etag = entry.etag;
                // Postponing is allowed only while its deadline has not passed and that deadline
                // lies beyond normal expiry. For example, maxAge 60 s with maxAgeConsumable 300 s
                // allows it from 60 s to 300 s. If maxAgeConsumable is no larger than maxAge, it
                // never applies.
                result.canPostponeRefresh =
                        entry.postponeRefreshExpiryTime >= time &&
                                entry.postponeRefreshExpiryTime > entry.expiryTime;
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void put(Cacheable cacheable, ProtoBuf protoBuf,
            Serializable serializable, String etag, int maxAgeSecs, int maxAgeConsumableSecs) {
        // With maxAgeSecs at 0 or below, an existing entry is left untouched as well.
        if (maxAgeSecs > 0) {
            CacheEntry entry = new CacheEntry();
            entry.protoBuf = protoBuf;
            entry.serializable = serializable;
            // writeUTF cannot take null, so a missing etag is stored and read back as an empty
            // string.
            entry.etag = etag == null ? "" : etag;
            long time = System.currentTimeMillis();
            // The 1000L forces long arithmetic. For example, 3600 s becomes 3,600,000 ms.
            entry.expiryTime = time + (maxAgeSecs * 1000L);
            entry.postponeRefreshExpiryTime = time + (maxAgeConsumableSecs * 1000L);

            writeToMemory(cacheable, entry);
            writeToDisk(cacheable, entry);
        }
    }

    /**
     * {@inheritDoc}
     */
    public synchronized boolean invalidate(Cacheable cacheable) {
        boolean result = invalidateFromMemory(cacheable);
        // The disk call is the left operand so it runs even when the memory entry was found.
        return invalidateFromDisk(cacheable) || result;
    }

    /**
     * {@inheritDoc}
     */
    public synchronized void delete(Cacheable cacheable) {
        deleteFromMemory(cacheable);
        deleteFromDisk(cacheable);
    }

    CacheEntry readFromMemory(Cacheable cacheable) {
        SoftReference<CacheEntry> entryRef = mCache.get(deriveCacheKey(cacheable));
        if (entryRef == null) {
            return null;
        }

        CacheEntry entry = entryRef.get();
        if (entry == null) {
            // Soft reference has been spun out by GC.
            deleteFromMemory(cacheable);
            return null;
        }
        return entry;
    }

    File getDiskCacheFile(Cacheable cacheable) {
        // The user-scoped key becomes the file name behind the cache prefix, so entries for
        // different users never share a file.
        String sanitizedFilename = sanitizeFilename(deriveCacheKey(cacheable));
        return new File(mContext.getCacheDir(), DISK_CACHE_FILENAME_PREFIX +
                sanitizedFilename);
    }

    /**
     * Checks to see if the given character is "valid" for a filename.
     * This is determined by examining whether or not the character is a
     * letter or digit. Some punctuation marks are accepted as well.
     */
    private static boolean isValidFilenameChar(char c) {
        if (Character.isLetterOrDigit(c)) {
            return true;
        }

        switch (c) {
            case '+':
            case ',':
            case '-':
            case '.':
            case '_':
            case '#':
            case '=':
            case '(':
            case ')':
            case '[':
            case ']':
            case '{':
            case '}':
            case '%':
            case '@':
                return true;
            default:
                return false;
        }
    }

    /**
     * Converts a given String name into a valid filename. Names made only of
     * valid characters are kept as they are behind a "U" prefix; any other
     * name is web-safe Base64 encoded behind an "S" prefix.
     *
     * @param src String name to be sanitized for use as a filename.
     * @return a filename associated with the given string.
     */
    static String sanitizeFilename(String src) {
        // "abc" gives "Uabc", while "a/b" gives "S" plus the web-safe Base64 of its bytes. The two
        // prefixes keep the plain and encoded forms apart. An empty name gives "U". getBytes uses
        // the platform default charset.
        for (int i = 0; i < src.length(); i++) {
            char c = src.charAt(i);
            if (!isValidFilenameChar(c)) {
                byte[] bytes = src.getBytes();
                return "S" + Base64.encodeWebSafe(bytes, false);
            }
        }
        return "U" + src;
    }

    CacheEntry readFromDisk(Cacheable cacheable) {
        File file = getDiskCacheFile(cacheable);
        if (!file.exists()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            int diskInputBufferSize = getDiskInputBufferSize(mContext);
            if (diskInputBufferSize > 0) {
                in = new BufferedInputStream(in, diskInputBufferSize);
            }
            ObjectInputStream ois = new ObjectInputStream(in);
            // Every field after the version must be read in exactly the order writeToDisk writes
            // it. An older version is deleted so the next put rewrites it.
            int version = ois.readInt();
            if (version != DISK_CACHE_VERSION) {
                Log.i("Invalid cache version: " + version);
                ois.close();
                file.delete();
                return null;
            }
            CacheEntry entry = new CacheEntry();
            entry.expiryTime = ois.readLong();
            entry.etag = ois.readUTF();
            entry.postponeRefreshExpiryTime = ois.readLong();

            boolean containsSerialzable = ois.readBoolean();
            if (containsSerialzable) {
                try {
                    entry.serializable = (Serializable) ois.readObject();
                } catch (IOException e) {
                    // Problem with the cached file. Ignore and delete.
                    ois.close();
                    file.delete();
                    return null;
                } catch (ClassNotFoundException e) {
                    Log.e("Couldn't read serializable object: " + cacheable.getCacheKey(), e);
                    ois.close();
                    file.delete();
                    return null;
                }
            }
            boolean containsProto = ois.readBoolean();
            if (containsProto) {
                String protoBufName = ois.readUTF();
                ProtoBufType type = ApiDefsMessageTypesRegistry.getProtoBufType(protoBufName);
                // A type name the registry no longer knows cannot be parsed, so the file is
                // dropped.
                if (type == null) {
                    ois.close();
                    file.delete();
                    return null;
                }
                entry.protoBuf = new ProtoBuf(type);
                entry.protoBuf.parse(ois);
            }
            ois.close();
            // Touching the file marks it recently used for pruning.
            file.setLastModified(System.currentTimeMillis());
            return entry;
        } catch (IOException e) {
            Log.e("Reading cache file: " + cacheable.getCacheKey(), e);
            // Any read failure removes the file, so later reads miss instead of failing again.
            file.delete();
        }
        return null;
    }

    void writeToDisk(Cacheable cacheable, CacheEntry entry) {
        // Makes room before the new file is created. The size count is increased only after a full
        // write.
        ensureDiskCapacity();

        File file = getDiskCacheFile(cacheable);
        try {
            OutputStream out = new FileOutputStream(file);
            int diskOutputBufferSize = getDiskOutputBufferSize(mContext);
            if (diskOutputBufferSize > 0) {
                out = new BufferedOutputStream(out, diskOutputBufferSize);
            }
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeInt(DISK_CACHE_VERSION);
            oos.writeLong(entry.expiryTime);
            oos.writeUTF(entry.etag);
            oos.writeLong(entry.postponeRefreshExpiryTime);
            boolean containsSerialzable = entry.serializable != null;
            oos.writeBoolean(containsSerialzable);
            if (containsSerialzable) {
                oos.writeObject(entry.serializable);
            }
            boolean containsProto = entry.protoBuf != null;
            String protoBufName = null;
            if (containsProto) {
                protoBufName = ApiDefsMessageTypesRegistry.getProtoBufName(entry.protoBuf.getType());
                if (protoBufName == null) {
                    // A protobuf whose type has no registered name is stored as absent, so the
                    // entry is read back without it.
                    containsProto = false;
                }
            }
            oos.writeBoolean(containsProto);
            if (containsProto) {
                oos.writeUTF(protoBufName);
                entry.protoBuf.outputTo(oos);
            }
            oos.close();
            // Also counted when an existing file is overwritten, so the count can run high until
            // the next recount.
            mApproximateDiskCacheSize++;
        } catch (FileNotFoundException e) {
            Log.e("Couldn't open cache file to write: " + cacheable.getCacheKey(), e);
        } catch (IOException e) {
            Log.e("Writing cache file: " + cacheable.getCacheKey(), e);
            // Removes the partly written file so it is not read back later.
            file.delete();
        }
    }

    void writeToMemory(Cacheable cacheable, CacheEntry entry) {
        mCache.put(deriveCacheKey(cacheable), new SoftReference<CacheEntry>(entry));
    }

    boolean invalidateFromMemory(Cacheable cacheable) {
        final CacheEntry entry = readFromMemory(cacheable);
        if (entry == null) {
            return false;
        }
        // Mutates the cached object itself, so anyone already holding this entry sees it expired
        // too.
        entry.expiryTime = 0;
        writeToMemory(cacheable, entry);
        return true;
    }

    boolean invalidateFromDisk(Cacheable cacheable) {
        final CacheEntry entry = readFromDisk(cacheable);
        if (entry == null) {
            return false;
        }
        entry.expiryTime = 0;
        // Rewriting goes through ensureDiskCapacity and raises the size count again.
        writeToDisk(cacheable, entry);
        return true;
    }

    void deleteFromDisk(Cacheable cacheable) {
        File file = getDiskCacheFile(cacheable);
        file.delete();
        // Decremented even when no file existed.
        mApproximateDiskCacheSize--;
    }

    void deleteFromMemory(Cacheable cacheable) {
        mCache.remove(deriveCacheKey(cacheable));
    }

    /**
     * Ensures that the disk cache can hold an additional entry. Removes older
     * entries as needed.
     */
    void ensureDiskCapacity() {
        // Lazy initialize approximate size (we only need it
        // if we get near capacity).
        if (mApproximateDiskCacheSize < 0 ||
                mApproximateDiskCacheSize > DISK_CACHE_CAPACITY) {
            // A recount happens only when the count is unknown or above capacity. Below capacity
            // it returns without sorting.
            File diskCacheDir = mContext.getCacheDir();
            File[] filesToPrune = diskCacheDir.listFiles(sCacheFilenameFilter);
            int size = filesToPrune.length;
            mApproximateDiskCacheSize = size;
            if (size < DISK_CACHE_CAPACITY) {
                return;
            }
            Arrays.sort(filesToPrune, sCacheFileComparator);
            // Deletes oldest first down to the target. For example, 410 files means 110 deletions.
            // Failed deletes are skipped, so more than the target may remain.
            for (int i = 0; i < size && mApproximateDiskCacheSize > DISK_CACHE_TARGET_SIZE; i++) {
                boolean success = filesToPrune[i].delete();
                if (success) {
                    mApproximateDiskCacheSize--;
                }
            }
        }
    }

    /**
     * Prefixes the key with a hex 32-bit hash of account, client, SIM operator and language.
     * Entries are then not shared when any of those change. The values are concatenated without
     * separators and upper-cased before hashing. Without a user context, the bare key is used.
     */
    String deriveCacheKey(Cacheable cacheable) {
        if (mUserContext == null) {
            return cacheable.getCacheKey();
        }

        String aid = mUserContext.getAid();
        String clientId = mUserContext.getClientId();
        String simOperatorNumericName = mUserContext.getSimOperatorNumericName();
        String language = mUserContext.getUserLocale().getLanguage();
        String deviceFingerprint = aid + clientId + simOperatorNumericName + language;

        String deviceHash = Integer.toHexString(deviceFingerprint.toUpperCase().hashCode());
        return deviceHash + "_" + cacheable.getCacheKey();
    }

    /**
     * Empty or unparsable settings fall back to 512 bytes.
     */
    private static int getDiskInputBufferSize(Context context) {
        if (sCachedDiskInputBufferSize > -1) {
            return sCachedDiskInputBufferSize;
        }
        String diskInputBufferSize =
                Util.getGServiceString(context, "vending_disk_input_buffer_bytes", null);
        if (TextUtils.isEmpty(diskInputBufferSize)) {
            sCachedDiskInputBufferSize = DISK_INPUT_DEFAULT_BUFFER_SIZE;
            return sCachedDiskInputBufferSize;
        }
        try {
            sCachedDiskInputBufferSize = Integer.parseInt(diskInputBufferSize);
        } catch (NumberFormatException e) {
            sCachedDiskInputBufferSize = DISK_INPUT_DEFAULT_BUFFER_SIZE;
        }
        return sCachedDiskInputBufferSize;
    }

    private static int getDiskOutputBufferSize(Context context) {
        if (sCachedDiskOutputBufferSize > -1) {
            return sCachedDiskOutputBufferSize;
        }
        String diskOutputBufferSize =
                Util.getGServiceString(context, "vending_disk_output_buffer_bytes", null);
        if (TextUtils.isEmpty(diskOutputBufferSize)) {
            sCachedDiskOutputBufferSize = DISK_OUTPUT_DEFAULT_BUFFER_SIZE;
            return sCachedDiskOutputBufferSize;
        }
        try {
            sCachedDiskOutputBufferSize = Integer.parseInt(diskOutputBufferSize);
        } catch (NumberFormatException e) {
            sCachedDiskOutputBufferSize = DISK_OUTPUT_DEFAULT_BUFFER_SIZE;
        }
        return sCachedDiskOutputBufferSize;
    }

}
