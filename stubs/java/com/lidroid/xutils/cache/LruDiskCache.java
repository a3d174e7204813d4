// Stand-in for xUtils (com.lidroid.xutils.cache.LruDiskCache): a size-bounded file cache in one
// directory; the least recently used entries go first when it grows past its maximum.
package com.lidroid.xutils.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * An entry has valueCount values, kept as files "key.0", "key.1" ...; an edit writes "key.i.tmp"
 * files and commit moves them in place. A different appVersion or valueCount empties the cache.
 */
public final class LruDiskCache {

    private static final String VERSION_FILE = "cache.version";
    private static final Pattern KEY = Pattern.compile("[a-z0-9_-]{1,120}");

    private final File directory;
    private final int valueCount;
    private final long maxSize;
    /** Entry sizes in bytes, least recently used first. */
    private final LinkedHashMap<String, Long> entries = new LinkedHashMap<String, Long>(16, 0.75f, true);
    private final Set<String> editing = new HashSet<String>();
    private long size;

    private LruDiskCache(File directory, int valueCount, long maxSize) {
        this.directory = directory;
        this.valueCount = valueCount;
        this.maxSize = maxSize;
    }

    public static LruDiskCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
        if (valueCount <= 0 || maxSize <= 0) {
            throw new IllegalArgumentException("valueCount and maxSize must be > 0");
        }
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        LruDiskCache cache = new LruDiskCache(directory, valueCount, maxSize);
        String version = appVersion + "," + valueCount;
        File versionFile = new File(directory, VERSION_FILE);
        if (!version.equals(readText(versionFile))) {
            cache.deleteContents();
            writeText(versionFile, version);
        }
        cache.load();
        return cache;
    }

    /** @return the entry, or null when it is not (completely) in the cache */
    public synchronized Snapshot get(String key) throws IOException {
        checkKey(key);
        if (!entries.containsKey(key)) {
            return null;
        }
        FileInputStream[] ins = new FileInputStream[valueCount];
        long now = System.currentTimeMillis();
        for (int i = 0; i < valueCount; i++) {
            File f = file(key, i);
            f.setLastModified(now);
            // A value file deleted from the directory behind the cache makes this throw
            // FileNotFoundException, where the library's get catches that and returns null.
            ins[i] = new FileInputStream(f);
        }
        return new Snapshot(ins);
    }

    /** @return an editor for the entry, or null while another edit of it is open */
    public synchronized Editor edit(String key) throws IOException {
        checkKey(key);
        if (!editing.add(key)) {
            return null;
        }
        return new Editor(key);
    }

    private synchronized void complete(Editor editor, boolean success) throws IOException {
        String key = editor.key;
        editing.remove(key);
        boolean written = success;
        for (int i = 0; i < valueCount && written; i++) {
            written = tmp(key, i).exists() || file(key, i).exists();
        }
        if (!written) {
            for (int i = 0; i < valueCount; i++) {
                tmp(key, i).delete();
            }
            if (success) {
                throw new IllegalStateException("edit of " + key + " did not write every value");
            }
            return;
        }
        long entrySize = 0;
        for (int i = 0; i < valueCount; i++) {
            File tmp = tmp(key, i);
            File dest = file(key, i);
            if (tmp.exists()) {
                dest.delete();
                if (!tmp.renameTo(dest)) {
                    throw new IOException("cannot write " + dest);
                }
            }
            entrySize += dest.length();
        }
        Long old = entries.put(key, entrySize);
        size += entrySize - (old == null ? 0 : old);
        // Eviction runs here, synchronously and under the cache's lock, while the library hands
        // trimming to a background executor after a commit.
        trimToSize();
    }

    private void trimToSize() {
        Iterator<Map.Entry<String, Long>> it = entries.entrySet().iterator();
        while (size > maxSize && it.hasNext()) {
            Map.Entry<String, Long> eldest = it.next();
            if (editing.contains(eldest.getKey())) {
                continue;
            }
            for (int i = 0; i < valueCount; i++) {
                file(eldest.getKey(), i).delete();
            }
            size -= eldest.getValue();
            it.remove();
        }
    }

    /** Reads the entries on disk, oldest use first; incomplete ones and leftovers are removed. */
    private void load() {
        File[] files = directory.listFiles();
        if (files == null) {
            return;
        }
        List<File> firstValues = new ArrayList<File>();
        for (File f : files) {
            if (f.getName().endsWith(".tmp")) {
                f.delete();
            } else if (f.getName().endsWith(".0")) {
                firstValues.add(f);
            }
        }
        // Recency comes from the modification time of each key's first value file, which get
        // refreshes on every read; the library rebuilds it instead by replaying a journal file,
        // which this stub neither reads nor writes.
        Collections.sort(firstValues, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File first : firstValues) {
            String key = first.getName().substring(0, first.getName().length() - 2);
            long entrySize = 0;
            boolean complete = true;
            for (int i = 0; i < valueCount; i++) {
                File f = file(key, i);
                complete &= f.isFile();
                entrySize += f.length();
            }
            if (complete) {
                entries.put(key, entrySize);
                size += entrySize;
            } else {
                for (int i = 0; i < valueCount; i++) {
                    file(key, i).delete();
                }
            }
        }
        trimToSize();
    }

    private void deleteContents() {
        File[] files = directory.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    private File file(String key, int index) {
        return new File(directory, key + "." + index);
    }

    private File tmp(String key, int index) {
        return new File(directory, key + "." + index + ".tmp");
    }

    private static void checkKey(String key) {
        if (key == null || !KEY.matcher(key).matches()) {
            throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,120}: \"" + key + "\"");
        }
    }

    private static String readText(File f) throws IOException {
        if (!f.isFile()) {
            return null;
        }
        FileInputStream in = new FileInputStream(f);
        try {
            byte[] bytes = new byte[(int) f.length()];
            int read = 0;
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            return new String(bytes, 0, read, "UTF-8");
        } finally {
            in.close();
        }
    }

    private static void writeText(File f, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    /** The values of one entry, open for reading. */
    public final class Snapshot {
        /**
         * Unlike the library's Snapshot, this one has no close method, so each stream is closed by
         * whoever reads it.
         */
        private final FileInputStream[] ins;

        private Snapshot(FileInputStream[] ins) {
            this.ins = ins;
        }

        public FileInputStream getInputStream(int index) {
            return ins[index];
        }
    }

    /** Writes the values of one entry; nothing is visible before commit. */
    public final class Editor {
        private final String key;
        private boolean done;

        private Editor(String key) {
            this.key = key;
        }

        public OutputStream newOutputStream(int index) throws IOException {
            if (index < 0 || index >= valueCount) {
                throw new IllegalArgumentException("index " + index + " of " + valueCount);
            }
            return new FileOutputStream(tmp(key, index));
        }

        public void commit() throws IOException {
            finish(true);
        }

        public void abort() throws IOException {
            finish(false);
        }

        private void finish(boolean success) throws IOException {
            if (done) {
                throw new IllegalStateException("edit of " + key + " already finished");
            }
            done = true;
            complete(this, success);
        }
    }
}
