package com.garteren.android.asynchttp;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedList;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.output.FileWriterWithEncoding;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LRU file cache that spreads entries over BUCKET_COUNT bucket dirs. Index 0 of mBucketDirs is
 * always the newest bucket: new writes and LRU hits move files into it. When it grows past
 * mMaxBucketSize, a fresh dir takes index 0, the others shift back one, and one bucket is dropped.
 * All file mutations run on the single writer thread. Callers only queue jobs.
 */
public class FileCache implements Cache {

    /*
     * File system structure:
     *
     * <parent cache dir>
     *   .nomedia
     *   <cache dir>
     *     meta.json  -- JSON meta data file (bucket sizes, bucket dir names)
     *     w -- waste dir (for atomic-ish delete op)
     *     b/ -- bucket dirs parent dir
     *       20/ -- initially the most recently used bucket
     *       19/
     *       ...
     *       1/ -- initially the least recently used bucket
     *
     * Main class responsibilities:
     *   - get() synchronously
     *   - Adding of write, delete and update LRU jobs (synchronize on mMemCacheLock object)
     *   - Background thread business logic
     *     - Delete waste
     *     - Process update LRU jobs (synchronize on mCacheLock)
     *     - Process write jobs
     *     - Process delete jobs (synchronize on mCacheLock)
     *     - Rotate buckets (synchronize on mCacheLock)
     */

    /**
     * Concurrent access to the memory cache (a simple hash table & queues) is synchronized on this object. It is
     * locked for only a short amount of time, the actual file I/O happens outside.
     */
    private Object mMemCacheLock = new Object();

    /**
     * Synchronizes file operations on the bucket dirs: reading, deleting and moving cache files as well as the
     * rather expensive rotate operation.
     */
    private Object mCacheLock = new Object();

    /**
     * Sum of the sizes of all buckets
     */
    private long mCacheSize;

    /**
     * The sums of the content.length properties of all byte[] objects currently in memory
     */
    private long mMemCacheSize;

    /**
     * No. of buckets. Hard-coded for now.
     */
    private static final int BUCKET_COUNT = 20;

    /**
     * size of each bucket (only approximately)
     */
    private long[] mBucketSizes = new long[BUCKET_COUNT];

    /**
     * the bucket dirs are not sorted in order!
     */
    private File[] mBucketDirs = new File[BUCKET_COUNT];

    private long mMaxCacheSize = 32 * 1000 * 1000;
    private long mMaxMemCacheSize = 500 * 1000;
    /**
     * 32,000,000 / 20 = 1,600,000 bytes per bucket before rotation.
     */
    private long mMaxBucketSize = mMaxCacheSize / BUCKET_COUNT;
    /**
     * Just a rough limit to throttle the number of pending LRU update jobs.
     */
    private int mMaxLruEntries = 500;

    private File mExternalCacheDir;
    private File mCacheDir;
    // meta file, buckets parent dir, waste dir are children of mCacheDir
    private File mMetaFile;
    private File mBucketParentDir;
    private File mWasteDir;

    // synchronize on mMemCacheLock to access the following objects
    private HashMap<String, Object> mJobMap;
    private LinkedList<WriteJob> mWriteJobList;
    private LinkedList<DeleteJob> mDeleteJobList;
    private LinkedList<UpdateLruJob> mUpdateLruJobList;

    /**
     * Is the file structure intact? If false writer thread needs to be able to (re-)create the file structure
     * from scratch. The file structure is rebuilt on startup - if necessary.
     */
    private boolean mCacheIsValid;

    /**
     * internal shutdown flag for writer thread
     *
     * synchronize on mWriterThreadShutdownLock object
     */
    private boolean mShutdownWriterThread = false;
    private Object mWriterThreadShutdownLock = new Object();

    private Thread mWriterThread;

    public FileCache(Context context) throws IOException {
        this(context, "web");
    }

    public FileCache(Context context, String dirName) throws IOException {
        this(getCacheDir(context), dirName);
    }

    /**
     * @param cacheDir Cache dir, typically obtained by call to context.getCacheDir()
     * @param dirName Name of cache subdir
     */
    public FileCache(File cacheDir, String dirName) {
        mExternalCacheDir = cacheDir;
        mCacheDir = new File(mExternalCacheDir, dirName);
        mMetaFile = new File(mCacheDir, "meta.json");
        mBucketParentDir = new File(mCacheDir, "b");
        // Initially index 0 is named "20" and index 19 is named "1".
        for (int i = 0; i < BUCKET_COUNT; i++) {
            // no leading zeros -- this would mess up the order when sorted by file name!
            mBucketDirs[i] = new File(mBucketParentDir, "" + (BUCKET_COUNT - i));
        }
        mWasteDir = new File(mCacheDir, "w");

        mJobMap = new HashMap<String, Object>();
        mWriteJobList = new LinkedList<WriteJob>();
        mDeleteJobList = new LinkedList<DeleteJob>();
        mUpdateLruJobList = new LinkedList<UpdateLruJob>();

        // When false, the writer thread rebuilds the file structure in initCacheDir() before
        // processing any jobs.
        mCacheIsValid = readMetaData();

        mWriterThread = new Thread() {
            @Override
            public void run() {
                writerThreadRun();
            }
        };
        mWriterThread.setPriority(Thread.MIN_PRIORITY);
        mWriterThread.start();
    }

    /**
     * Creates the app's cache dir if it is missing. Throws if that fails.
     */
    private static File getCacheDir(Context context) throws IOException {
        File cacheDir = context.getCacheDir();
        if (!cacheDir.exists()) {
            if (!cacheDir.mkdirs()) {
                throw new IOException("Creating cache directory failed: " + cacheDir.getAbsolutePath());
            }
        }

        return cacheDir;
    }

    private boolean readMetaData() {
        if (!mBucketParentDir.exists() || !mBucketParentDir.isDirectory()) {
            return false;
        }

        if (!mWasteDir.exists() || !mWasteDir.isDirectory()) {
            return false;
        }

        boolean result = false;
        FileInputStream inputStream = null;
        if (mMetaFile.exists()) {
            try {
                inputStream = new FileInputStream(mMetaFile);
                String data = IOUtils.toString(inputStream, "utf-8");
                JSONObject json = new JSONObject(data);
                JSONArray jsonBucketSizes = json.getJSONArray("bucketSizes");
                if (jsonBucketSizes.length() != BUCKET_COUNT) {
                    throw new IllegalStateException("Number of bucket sizes in meta data is wrong: " + jsonBucketSizes.length() + " (expected " + BUCKET_COUNT + ")");
                }
                mCacheSize = 0;
                for (int i = 0; i < BUCKET_COUNT; i++) {
                    long bucketSize = jsonBucketSizes.getLong(i);
                    mBucketSizes[i] = bucketSize;
                    mCacheSize += bucketSize;
                }
                JSONArray jsonBucketNames = json.getJSONArray("bucketNames");
                if (jsonBucketNames.length() != BUCKET_COUNT) {
                    throw new IllegalStateException("Number of bucket names in meta data is wrong: " + jsonBucketNames.length() + " (expected " + BUCKET_COUNT + ")");
                }
                for (int i = 0; i < BUCKET_COUNT; i++) {
                    mBucketDirs[i] = new File(mBucketParentDir, jsonBucketNames.getString(i));
                    if (!mBucketDirs[i].exists() || !mBucketDirs[i].isDirectory()) {
                        throw new IllegalStateException("Bucket dir doesn't exist or is not a directory");
                    }
                }

                // Enumerate the files in mBucketParentDir and check that none of the unknown ones has
                // an all-digit name, i.e. a name of the bucket dir naming scheme.
                File[] bucketSubFiles = mBucketParentDir.listFiles();
                if (bucketSubFiles != null && bucketSubFiles.length != 0) {
                    for (int i = 0; i < bucketSubFiles.length; i++) {
                        String bucketFileName = bucketSubFiles[i].getName();
                        boolean found = false;
                        for (int j = 0; j < BUCKET_COUNT; j++) {
                            if (mBucketDirs[j].getName().equals(bucketFileName)) {
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            boolean allDigits = true;
                            int nameLength = bucketFileName.length();
                            for (int j = 0; j < nameLength; j++) {
                                char c = bucketFileName.charAt(j);
                                if (c < '0' || c > '9') {
                                    allDigits = false;
                                    break;
                                }
                            }

                            if (allDigits) {
                                throw new IllegalStateException("Existing file or dir is in the way: " + bucketFileName);
                            }
                        }
                    }
                }

                result = true;
            } catch (Throwable e) {
                Log.e("map", "Reading cache meta data failed", e);
            } finally {
                IOUtils.closeQuietly(inputStream);
            }
        }
        return result;
    }

    // must be called from writer thread in order to avoid race conditions with writing and meta data writing
    private void writeMetaData() {
        assertInWriterThread();
        FileWriterWithEncoding fileWriter = null;
        try {
            JSONObject json = new JSONObject();

            JSONArray bucketSizes = new JSONArray();
            for (int i = 0; i < BUCKET_COUNT; i++) {
                bucketSizes.put(mBucketSizes[i]);
            }
            json.put("bucketSizes", bucketSizes);

            JSONArray bucketNames = new JSONArray();
            for (int i = 0; i < BUCKET_COUNT; i++) {
                bucketNames.put(mBucketDirs[i].getName());
            }
            json.put("bucketNames", bucketNames);

            fileWriter = new FileWriterWithEncoding(mMetaFile, "utf-8");
            fileWriter.append(json.toString());
        } catch (Throwable e) {
            Log.e("map", "Writing cache meta data failed", e);
            IOUtils.closeQuietly(fileWriter);

            // If writing the meta data files fails we delete it. Next startup will rebuild the file structure from scratch
            mMetaFile.delete();
        } finally {
            IOUtils.closeQuietly(fileWriter);
        }
    }

    /**
     * Blocks until the writer thread has stopped. Do not call from UI thread.
     */
    @Override
    public void shutDown() {
        // The shutdown lock is held while setting the flag and waiting. wait() releases it so the
        // writer thread can take it and notify.
        synchronized (mWriterThreadShutdownLock) {
            mShutdownWriterThread = true;

            // Wakes the writer thread if it is blocked waiting for jobs, so it sees the flag.
            synchronized (mMemCacheLock) {
                mMemCacheLock.notifyAll();
            }

            try {
                mWriterThreadShutdownLock.wait();
            } catch (InterruptedException e) {
            }
        }
    }

    /**
     * If more than this no. of chars, only the last will be taken for generating the file name
     */
    private static final int USE_LAST_CHARS_LIMIT = 255;

    private String getFileNameForUrl(String url) {
        int length = url.length();
        if (length > USE_LAST_CHARS_LIMIT) {
            url = url.substring(length - USE_LAST_CHARS_LIMIT);
        }

        url = url.replaceAll("[^a-zA-Z0-9\\.-]", "_");
        return url;
    }

    @Override
    public byte[] get(String url, long maxAge) throws Exception {
        long startTime = System.currentTimeMillis();

        byte[] content = null;
        boolean readFromMem = false;
        synchronized (mMemCacheLock) {
            // Only a WriteJob carries content. Delete and LRU jobs fall through to the file
            // lookup.
            Object job = mJobMap.get(url);
            if (job != null && job instanceof WriteJob) {
                content = ((WriteJob) job).content;
                readFromMem = (content != null);
            }
        }
        long duration1 = System.currentTimeMillis() - startTime;

        long duration2 = 0;
        long duration3 = 0;
        long duration4 = 0;
        long duration5 = 0;
        if (content == null) {
            long startTime2 = System.currentTimeMillis();
            boolean needsLruUpdate = false;
            synchronized (mCacheLock) {
                duration5 = System.currentTimeMillis() - startTime2;

                long startTime3 = System.currentTimeMillis();
                File cacheFile = null;
                int foundInBucketNo = -1;
                String fileName = getFileNameForUrl(url);
                // Buckets are searched newest first, and the first match wins.
                for (int i = 0; i < BUCKET_COUNT; i++) {
                    cacheFile = new File(mBucketDirs[i], fileName);
                    if (cacheFile.exists()) {
                        foundInBucketNo = i;
                        break;
                    }
                }
                if (foundInBucketNo < 0) {
                    cacheFile = null;
                }
                duration2 = System.currentTimeMillis() - startTime3;

                // maxAge <= 0 means no age limit. Age is taken from the file's modification time,
                // which the LRU rename leaves unchanged, so it reflects when the entry was
                // written.
                if (cacheFile != null && (maxAge <= 0 || System.currentTimeMillis() - cacheFile.lastModified() <= maxAge)) {
                    long startTime1 = System.currentTimeMillis();
                    FileInputStream inputStream = null;
                    try {
                        inputStream = new FileInputStream(cacheFile);
                        content = IOUtils.toByteArray(inputStream);

                        inputStream.close();
                        duration3 = System.currentTimeMillis() - startTime1;

                        // A hit in bucket 0 is already newest, so no LRU move is needed.
                        if (foundInBucketNo != 0) {
                            needsLruUpdate = true;
                        }
                    } catch (IOException e) {
                        Log.e("map", "Reading cached file failed: " + cacheFile.getAbsolutePath(), e);
                    } finally {
                        IOUtils.closeQuietly(inputStream);
                    }
                }
            }

            if (needsLruUpdate) {
                long startTime4 = System.currentTimeMillis();
                synchronized (mMemCacheLock) {
                    // Only schedule LRU update if url is not scheduled yet and if there isn't a big backlog of such
                    // LRU update jobs.
                    if (mJobMap.get(url) == null && mUpdateLruJobList.size() < mMaxLruEntries) {
                        UpdateLruJob lruJob = new UpdateLruJob();
                        lruJob.url = url;
                        mUpdateLruJobList.add(lruJob);

                        mJobMap.put(url, lruJob);

                        mMemCacheLock.notifyAll();
                    }
                }
                duration4 = System.currentTimeMillis() - startTime4;
            }
        }

        long duration6 = duration1 + duration5 + duration2 + duration3 + duration4;
        logDebug(duration6 + " ms - Cache " + (content == null ? "miss" : (readFromMem ? "hit (mem)" : "hit (file)")) + " (" + duration1 + "+" + duration5 + "+" + duration2 + "+" + duration3 + "+" + duration4 + "): " + url);

        return content;
    }

    @Override
    public void put(String url, byte[] content) throws Exception {
        long startTime = System.currentTimeMillis();
        WriteJob job = new WriteJob();
        job.url = url;
        job.content = content;
        synchronized (mMemCacheLock) {
            // ignored if a job for this url is already scheduled
            if (mJobMap.get(url) == null) {
                mMemCacheSize += content.length;

                // Oldest pending writes are dropped unwritten until the memory total fits. For
                // example, 450,000 bytes pending plus a 100,000-byte put gives 550,000 > 500,000,
                // so the first queued job is removed. The new job is always queued, even when it
                // alone exceeds the limit.
                while (mMemCacheSize > mMaxMemCacheSize && !mWriteJobList.isEmpty()) {
                    WriteJob removedEntry = mWriteJobList.removeFirst();
                    mJobMap.remove(removedEntry.url);
                    mMemCacheSize -= removedEntry.content.length;
                }

                mWriteJobList.add(job);
                mJobMap.put(url, job);
                mMemCacheLock.notifyAll();
            }
        }
        logDebug((System.currentTimeMillis() - startTime) + " ms - Added writer job to queue (mem cache size: " + mMemCacheSize + "): " + url);
    }

    @Override
    public void delete(String url) throws Exception {
        long startTime = System.currentTimeMillis();
        DeleteJob job = new DeleteJob();
        job.url = url;
        synchronized (mMemCacheLock) {
            // ignored if a delete for this url is already scheduled
            Object existing = mJobMap.get(url);
            if (!(existing instanceof DeleteJob)) {
                if (existing instanceof WriteJob && mWriteJobList.remove(existing)) {
                    mMemCacheSize -= ((WriteJob) existing).content.length;
                } else if (existing instanceof UpdateLruJob) {
                    mUpdateLruJobList.remove(existing);
                }
                mDeleteJobList.add(job);
                mJobMap.put(url, job);
                mMemCacheLock.notifyAll();
            }
        }
        logDebug((System.currentTimeMillis() - startTime) + " ms - Added delete job to queue: " + url);
    }

    private void writerThreadRun() {
        initCacheDir();

        boolean writeWasteDirWasVerifiedToExist = mWasteDir.exists() && mWasteDir.isDirectory();
        while (true) {

            synchronized (mWriterThreadShutdownLock) {
                if (mShutdownWriterThread) {
                    synchronized (mWriterThreadShutdownLock) {
                        mWriterThreadShutdownLock.notifyAll();
                    }
                    break;
                }
            }

            // Without a waste dir only wait for wake-ups (e.g. shutdown)
            if (!writeWasteDirWasVerifiedToExist) {
                synchronized (mMemCacheLock) {
                    try {
                        if (!mShutdownWriterThread) {
                            mMemCacheLock.wait();
                        }
                    } catch (InterruptedException e) {
                        // just continue this loop and check if shutdown flag is set or check other queues for jobs
                    }
                }
                continue;
            }

            // delete all files in waste folder (across launches)
            deleteContents(mWasteDir, 0);

            // Find a job to process. Wait if none exist
            Object jobObject = null;
            synchronized (mMemCacheLock) {
                // Order of priority: LRU moves, then writes, then deletes. The job is only peeked
                // here, not removed. It stays in its list and in mJobMap while it executes, so
                // get() can still serve a pending write's content from memory and duplicates stay
                // blocked.
                if (!mUpdateLruJobList.isEmpty()) {
                    jobObject = mUpdateLruJobList.getFirst();
                } else if (!mWriteJobList.isEmpty()) {
                    jobObject = mWriteJobList.getFirst();
                } else if (!mDeleteJobList.isEmpty()) {
                    jobObject = mDeleteJobList.getFirst();
                } else if (!mShutdownWriterThread) {
                    try {
                        logDebug("BG: Cache writer thread goes to sleep");
                        mMemCacheLock.wait();
                    } catch (InterruptedException e) {
                        // just continue this loop and check if shutdown flag is set or check other queues for jobs
                    }
                    logDebug("BG: Cache writer thread woke up");
                }
            }

            if (jobObject != null) {
                if (jobObject instanceof UpdateLruJob) {
                    UpdateLruJob job = (UpdateLruJob) jobObject;
                    executeUpdateLruJob(job);

                    // Removed only after execution, so mJobMap keeps blocking duplicate jobs for
                    // this URL until the file is in place.
                    synchronized (mMemCacheLock) {
                        if (mUpdateLruJobList.remove(job)) {
                            mJobMap.remove(job.url);
                        }
                    }
                } else if (jobObject instanceof WriteJob) {
                    WriteJob job = (WriteJob) jobObject;
                    executeWriteJob(job);

                    synchronized (mMemCacheLock) {
                        if (mWriteJobList.remove(job)) {
                            mJobMap.remove(job.url);
                            // Pairs with the += in put(). It releases this job's share of the memory
                            // budget.
                            mMemCacheSize -= job.content.length;
                        }
                    }
                } else if (jobObject instanceof DeleteJob) {
                    DeleteJob job = (DeleteJob) jobObject;
                    executeDeleteJob(job);

                    synchronized (mMemCacheLock) {
                        mDeleteJobList.remove(job);
                        mJobMap.remove(job.url);
                    }
                }
            }
        }
    }

    private void initCacheDir() {
        if (mCacheIsValid) {
            return;
        }

        // Plain files occupying these names are deleted so the mkdir calls below can succeed.
        if (mBucketParentDir.exists() && !mBucketParentDir.isDirectory()) {
            mBucketParentDir.delete();
        }
        if (mWasteDir.exists() && !mWasteDir.isDirectory()) {
            mWasteDir.delete();
        }
        if (mCacheDir.exists() && !mCacheDir.isDirectory()) {
            mCacheDir.delete();
        }

        // keeps the media scanner out of the cache dir
        File noMediaFile = new File(mExternalCacheDir, ".nomedia");
        try {
            noMediaFile.createNewFile();
        } catch (IOException e) {
            // ignored
        }

        mCacheDir.mkdir();
        mWasteDir.mkdir();

        // The old bucket tree is moved aside rather than deleted here. The waste cleanup removes
        // it later.
        if (mBucketParentDir.exists()) {
            deleteInBackground(mBucketParentDir);
        }
        // The rebuilt structure starts empty, with all names reset to the initial "20".."1"
        // scheme.
        mCacheSize = 0;
        mBucketParentDir.mkdir();
        for (int i = 0; i < BUCKET_COUNT; i++) {
            mBucketDirs[i] = new File(mBucketParentDir, "" + (BUCKET_COUNT - i));
            mBucketDirs[i].mkdir();
            mBucketSizes[i] = 0;
        }

        mCacheIsValid = true;
    }

    /**
     * Moves dir to waste dir so that it can be deleted in the background while the directory
     * can be used again immediately.
     *
     * @param dir
     */
    private void deleteInBackground(File dir) {
        // Takes the first free numeric name in the waste dir. Numbers are reused once the cleanup
        // has emptied it.
        synchronized (mWasteDir) {
            int i = 1;
            while (true) {
                File file = new File(mWasteDir, "" + i);
                if (!file.exists()) {
                    if (!dir.renameTo(file)) {
                        Log.e("map", "Moving file to delete dir failed: " + dir.getAbsolutePath() + " -> " + file.getAbsolutePath());
                    }
                    break;
                }
                i++;
            }
        }

        // wake up the writer thread
        synchronized (mMemCacheLock) {
            mMemCacheLock.notifyAll();
        }
    }

    // delete files and folders recursively
    private void deleteContents(File dir, int level) {
        // listFiles() returns null when dir isn't a directory or can't be read.
        File[] files = dir.listFiles();
        if (files != null && files.length != 0) {
            long startTime = System.currentTimeMillis();
            for (int i = 0; i < files.length; i++) {
                // Children go first because File.delete() only removes empty directories.
                if (files[i].isDirectory()) {
                    deleteContents(files[i], level + 1);
                }
                deleteFile(files[i]);
            }
            long duration = System.currentTimeMillis() - startTime;

            if (level == 0) {
                logDebug(duration + " ms - BG: Deleted some waste");
            }
        }
    }

    private void deleteFile(File file) {
        if (!file.delete()) {
            Log.e("map", "Deleting file failed: " + file.getAbsolutePath());
        }
    }

    private void executeWriteJob(WriteJob job) {
        long startTime = System.currentTimeMillis();
        assertInWriterThread();
        boolean success = false;
        // The content is written to a temp file in the waste dir and then renamed into bucket 0,
        // so a reader never opens a half-written cache file. A temp file left behind by a failure
        // is swept by the waste cleanup.
        mWasteDir.mkdir();
        File tempFile = new File(mWasteDir, "new-item");
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(tempFile);
            fileOutputStream.write(job.content);
            success = true;
        } catch (IOException e) {
            Log.e("map", "Writing new cache item into temp file failed: " + tempFile.getAbsolutePath(), e);
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
        }

        if (success) {
            // Sizes and meta data are updated before the rename. A failed rename still counts the
            // bytes.
            mBucketSizes[0] += job.content.length;
            mCacheSize += job.content.length;
            writeMetaData();

            if (!tempFile.renameTo(new File(mBucketDirs[0], getFileNameForUrl(job.url)))) {
                Log.e("map", "Renaming cache file failed!");
            }
        }

        rotateBucketsIfNeeded();

        logDebug("BG: " + (System.currentTimeMillis() - startTime) + " ms - Wrote cache entry (cache size: " + mCacheSize + "): " + job.url);
    }

    private void executeUpdateLruJob(UpdateLruJob job) {
        long startTime = System.currentTimeMillis();
        assertInWriterThread();

        String fileName = getFileNameForUrl(job.url);
        File file = null;

        // find cache file
        int i;
        for (i = 0; i < BUCKET_COUNT; i++) {
            file = new File(mBucketDirs[i], fileName);
            if (file.exists()) {
                break;
            }
        }
        if (i == BUCKET_COUNT) {
            file = null;
        }

        long blockedTime = 0;
        // Only files in older buckets are moved. A file already in bucket 0 is left alone.
        if (file != null && i != 0) {
            long fileSize = file.length();
            mBucketSizes[i] -= fileSize;
            mBucketSizes[0] += fileSize;
            writeMetaData();

            // Readers in get() hold mCacheLock while looking up and reading, so they never see the
            // file between buckets.
            synchronized (mCacheLock) { // blocks reads and deletes while the file is moved into the newest bucket
                long startTime1 = System.currentTimeMillis();
                file.renameTo(new File(mBucketDirs[0], fileName));
                blockedTime = System.currentTimeMillis() - startTime1;
            }
        }

        rotateBucketsIfNeeded();

        logDebug("BG: " + (System.currentTimeMillis() - startTime) + " ms - Updated LRU (blocked " + blockedTime + " ms): " + job.url);
    }

    private void executeDeleteJob(DeleteJob job) {
        long startTime = System.currentTimeMillis();
        assertInWriterThread();

        String fileName = getFileNameForUrl(job.url);
        File file = null;

        // find cache file
        int i;
        for (i = 0; i < BUCKET_COUNT; i++) {
            file = new File(mBucketDirs[i], fileName);
            if (file.exists()) {
                break;
            }
        }
        if (i == BUCKET_COUNT) {
            file = null;
        }

        long blockedTime = 0;
        if (file != null) {
            long fileSize = file.length();

            boolean successfullyDeleted;
            synchronized (mCacheLock) {
                long startTime1 = System.currentTimeMillis();
                successfullyDeleted = file.delete();
                blockedTime = System.currentTimeMillis() - startTime1;
            }
            if (successfullyDeleted) {
                System.out.println("***** Deleted file for url: " + job.url);

                // Only the size of the bucket the file was found in is reduced.
                mBucketSizes[i] -= fileSize;
                writeMetaData();
            }
        }

        logDebug("BG: " + (System.currentTimeMillis() - startTime) + " ms - Deleted cache entry (blocked " + blockedTime + " ms): " + job.url);
    }

    /**
     * Bucket arrays and sizes are mutated without mMemCacheLock, so mutations must stay on this
     * one thread.
     */
    private void assertInWriterThread() {
        if (Thread.currentThread() != mWriterThread) {
            throw new IllegalStateException("Not in writer thread!");
        }
    }

    private void rotateBucketsIfNeeded() {
        assertInWriterThread();

        boolean rotateNeeded;
        synchronized (mCacheLock) {
            // Rotation starts once bucket 0 exceeds 1,600,000 bytes with the default limits.
            rotateNeeded = mBucketSizes[0] > mMaxBucketSize;
        }

        if (rotateNeeded) {
            long startTime = System.currentTimeMillis();
            // Deleting the meta file first means a crash mid-rotation leaves no meta data.
            // readMetaData() then returns false and the next start rebuilds the cache from
            // scratch.
            mMetaFile.delete();

            // Serial bucket No. example: ...98, 99, 1, 2,...
            int newBucketNo = Integer.parseInt(mBucketDirs[0].getName());
            File newBucket;
            do {
                newBucketNo++;
                if (newBucketNo >= 100) { // must not come up with 3-digit dir names
                    newBucketNo = 1;
                }

                newBucket = new File(mBucketParentDir, "" + newBucketNo);
            } while (newBucket.exists());
            newBucket.mkdir();

            // Picks the highest-indexed (oldest) empty bucket among 1..BUCKET_COUNT-1, or the last
            // bucket if none is empty. Only the slots up to it shift back. For example, if only
            // bucket 7 is empty, buckets 1..6 move to 2..7, dir 7 is dropped, and 8..19 keep their
            // places.
            int lastBucketNo = BUCKET_COUNT - 1;
            for (int i = BUCKET_COUNT - 1; i > 0; i--) {
                if (mBucketSizes[i] == 0) {
                    lastBucketNo = i;
                    break;
                }
            }
            File recycleBucket = mBucketDirs[lastBucketNo]; // oldest empty bucket, or the oldest bucket if none is empty
            long blockedTime = 0;
            synchronized (mCacheLock) {
                long startTime1 = System.currentTimeMillis();
                // The dropped bucket's size leaves the total. It is 0 when an empty bucket was
                // chosen.
                mCacheSize -= mBucketSizes[lastBucketNo];
                for (int i = lastBucketNo; i > 0; i--) {
                    mBucketDirs[i] = mBucketDirs[i - 1];
                    mBucketSizes[i] = mBucketSizes[i - 1];
                }
                mBucketDirs[0] = newBucket;
                mBucketSizes[0] = 0;
                blockedTime += System.currentTimeMillis() - startTime1;
            }
            // The dropped bucket's files are removed later by the writer loop's waste cleanup, so
            // the rotation itself only renames.
            deleteInBackground(recycleBucket);
            writeMetaData();

            logDebug("BG: " + (System.currentTimeMillis() - startTime) + " ms - Rotated buckets (blocked: " + blockedTime + " ms)");
            logDebugCacheInfo();
        }
    }


    private static final boolean LOG_DEBUG = false;

    private void logDebug(String message) {
        if (LOG_DEBUG)
            Log.d("map", message);
    }

    private void logDebugCacheInfo() {
        if (LOG_DEBUG) {
            StringBuilder info = new StringBuilder();
            info.append("CACHE CONTENTS after bucket rotation: \n");
            for (int i = BUCKET_COUNT - 1; i >= 0; i--) {
                info.append(mBucketDirs[i].getName()).append("     ").append(mBucketSizes[i]).append("\n");
            }
            Log.d("map", info.toString());
        }
    }

    /**
     * The content stays in memory and counts toward mMemCacheSize until the job has been written
     * or dropped.
     */
    private static class WriteJob {
        String url;
        byte[] content;
    }

    private static class DeleteJob {
        String url;
    }

    private static class UpdateLruJob {
        String url;
    }
}
