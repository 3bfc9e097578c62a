/*
 * Keeps each download as a database row and drives DownloadEngine tasks from it. Every public
 * operation runs its database and file work in a background Task on SerialScheduler or
 * ParallelScheduler, then in onPostExecute starts or cancels engine tasks, calls
 * notifyUpdateStatus and reports to the caller's callback. Adding first goes through
 * checkDownloadEnvironment, which can stop on network, storage, URL or duplicate-URL checks, and
 * then stores the row with a unique path ending in the tmp suffix. The engine reports back through
 * mDownloadTaskListener, whose callbacks post to mWorkHandler, where the row is re-read, given new
 * sizes and a status code, written back and announced. Queries first run processData once; it
 * moves rows with status 1 or 2 to 3 and takes downloaded bytes from the files on disk.
 */
package com.zalsavik.download.okdownload;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.zalsavik.download.okdownload.async.ParallelScheduler;
import com.zalsavik.download.okdownload.async.SerialScheduler;
import com.zalsavik.download.okdownload.async.Task;
import com.zalsavik.download.okdownload.database.DownloadDBHelper;
import com.zalsavik.download.okdownload.database.operator.Condition;
import com.zalsavik.download.okdownload.database.operator.OperatorFactory;
import com.zalsavik.download.okdownload.database.operator.QueryParameter;
import com.zalsavik.download.okdownload.interfaces.DownloadTaskListener;
import com.zalsavik.download.okdownload.model.DownloadInfo;
import com.zalsavik.download.okdownload.utils.FileUtils;
import com.zalsavik.download.okdownload.utils.Logger;
import com.zalsavik.download.okdownload.utils.MD5Checksum;
import com.zalsavik.download.okdownload.utils.StorageUtils;
import com.zalsavik.download.okdownload.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadManager extends AbsDownloadManager<DownloadInfo> {

    /**
     * Added after a dot to in-progress paths by genUniqueDownloadPath; onFinished strips this
     * suffix plus one character for the dot, so changing it changes both the paths written and the
     * rename.
     */
    public static final String DOWNLOAD_SUFFIX = "tmp";

    private static DownloadManager sInstance;

    private Context mContext;
    private DownloadDBHelper mDownloadDBHelper;
    private DownloadEngine mDownloadEngine;
    /**
     * Used only by md5Check when onCanceled or onFinished sees completedSize equal to totalSize.
     */
    private MD5Checksum mMD5Check = MD5Checksum.getDefault();
    /**
     * One-shot flag for processData; once set, later queries skip the status reset and the
     * file-size resync.
     */
    private boolean mIsProcessed = false;

    private DownloadManager(Context context) {
        mContext = context;
        mDownloadDBHelper = new DownloadDBHelper(context, DownloadConfiguration.getDatabaseName());
        mDownloadEngine = new DownloadEngine();
    }

    /**
     * Double-checked creation of the single manager; it keeps the application context, so the
     * context passed on later calls is ignored.
     */
    public static DownloadManager instance(Context context) {
        if (sInstance == null) {
            synchronized (DownloadManager.class) {
                if (sInstance == null) {
                    sInstance = new DownloadManager(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public void setMaxRunningTask(int runningTaskCount) {
        mDownloadEngine.setMaxRunningTasks(runningTaskCount);
    }

    public void add(String url, String tag, String path, String taskName, AddCallback<DownloadInfo> addCallback) {
        DownloadInfo downloadInfo = new DownloadInfo();
        downloadInfo.setUrl(url);
        downloadInfo.setTag(tag);
        downloadInfo.setPath(path);
        downloadInfo.setTaskName(taskName);
        add(downloadInfo, addCallback);
    }

    @Override
    public void add(final DownloadInfo downloadInfo, final AddCallback<DownloadInfo> addCallback) {
        // The add only happens if checkDownloadEnvironment calls onCheckFinished(true); the
        // callback then gets code 0 with the stored row, or with null when the helper returned no
        // row.
        checkDownloadEnvironment(new OnCheckListener() {
            @Override
            public void onCheckFinished(boolean isCanDownload) {
                if (isCanDownload) {
                    SerialScheduler.execute(new Task<DownloadInfo, DownloadInfo>(downloadInfo) {

                        @Override
                        public DownloadInfo doInBackground(DownloadInfo request) {
                            // The stored path is the tmp path, not the one given; onFinished
                            // renames the file to drop the suffix after a successful check.
                            downloadInfo.setPath(genUniqueDownloadPath(downloadInfo.getPath(), DOWNLOAD_SUFFIX));
                            downloadInfo.setStatus(1);
                            return mDownloadDBHelper.add(downloadInfo);
                        }

                        @Override
                        public void onPostExecute(DownloadInfo data) {
                            if (data != null) {
                                // The engine gets the id of the row as stored, so its later
                                // listener callbacks can find the row by that id.
                                mDownloadEngine.addTask(data.getId(), data.getUrl(),
                                        data.getPath(), data.getDownloadedBytes(), mDownloadTaskListener);
                            }
                            if (addCallback != null) {
                                addCallback.onAddFinished(0,
                                        data == null ? null : new DownloadInfo[]{data});
                            }
                        }
                    });
                }
            }
        }, addCallback, downloadInfo);
    }

    @Override
    public void add(final AddCallback<DownloadInfo> addCallback, final DownloadInfo... downloadInfo) {
        // An empty or null batch returns without calling the callback.
        if (downloadInfo == null || downloadInfo.length == 0) {
            return;
        }
        checkDownloadEnvironment(new OnCheckListener() {
            @Override
            public void onCheckFinished(boolean isCanDownload) {
                if (isCanDownload) {
                    SerialScheduler.execute(new Task<DownloadInfo[], DownloadInfo[]>(downloadInfo) {
                        @Override
                        public DownloadInfo[] doInBackground(DownloadInfo[] request) {
                            for (DownloadInfo info : request) {
                                info.setPath(genUniqueDownloadPath(info.getPath(), DOWNLOAD_SUFFIX));
                                info.setStatus(1);
                            }
                            // The whole batch goes to the helper in one call after every path and
                            // status has been set.
                            return mDownloadDBHelper.add(request);
                        }

                        @Override
                        public void onPostExecute(DownloadInfo[] data) {
                            if (data != null) {
                                for (DownloadInfo info : data) {
                                    mDownloadEngine.addTask(info.getId(), info.getUrl(),
                                            info.getPath(), info.getDownloadedBytes(), mDownloadTaskListener);
                                }
                            }
                            if (addCallback != null) {
                                addCallback.onAddFinished(0, data);
                            }
                        }
                    });
                }
            }
        }, addCallback, downloadInfo);
    }

    @Override
    public void pause(final long id) {
        // Pause runs on ParallelScheduler, while add, resume and delete use SerialScheduler.
        ParallelScheduler.execute(new Task<Long, DownloadInfo>(id) {
            @Override
            public DownloadInfo doInBackground(Long request) {
                DownloadInfo downloadInfo = mDownloadDBHelper.query(id);
                if (downloadInfo != null) {
                    downloadInfo.setStatus(3);
                }
                // The update is called even when no row matched the id; only onPostExecute checks
                // for null.
                mDownloadDBHelper.update(downloadInfo);
                return downloadInfo;
            }

            @Override
            public void onPostExecute(DownloadInfo data) {
                if (data != null) {
                    // Status 3 is already in the database here, so if the engine later reports a
                    // partial cancel, onCanceled sees 3 before and after and does not notify a
                    // second time.
                    mDownloadEngine.cancelTask(data.getId());
                    notifyUpdateStatus(data);
                }
            }
        });
    }

    @Override
    public void pauseAll() {
        ParallelScheduler.execute(new Task<Object, DownloadInfo[]>(null) {
            @Override
            public DownloadInfo[] doInBackground(Object request) {
                QueryParameter parameter = new QueryParameter();
                // Statuses 1 and 2 are the values that add/resume and onStart write; those rows
                // become 3.
                String inCondition[] = new String[2];
                inCondition[0] = String.valueOf(1);
                inCondition[1] = String.valueOf(2);
                parameter.setCondition(new Condition<>().add("task_status",
                        OperatorFactory.in(inCondition.length), inCondition));
                DownloadInfo[] downloadInfo = mDownloadDBHelper.query(parameter);
                if (downloadInfo != null) {
                    for (DownloadInfo info : downloadInfo) {
                        info.setStatus(3);
                    }
                    mDownloadDBHelper.update(downloadInfo);
                }
                return downloadInfo;
            }

            @Override
            public void onPostExecute(DownloadInfo[] data) {
                if (data != null) {
                    for (DownloadInfo info : data) {
                        mDownloadEngine.cancelTask(info.getId());
                        notifyUpdateStatus(info);
                    }
                }
            }
        });
    }

    @Override
    public void resume(final long id) {
        SerialScheduler.execute(new Task<Long, DownloadInfo>(id) {
            @Override
            public DownloadInfo doInBackground(Long request) {
                DownloadInfo downloadInfo = mDownloadDBHelper.query(id);
                if (downloadInfo != null) {
                    // The file length on disk replaces the stored byte count; if the file is
                    // missing, the stored count is kept for the completeness test.
                    File file = new File(downloadInfo.getPath());
                    if (file.exists()) {
                        downloadInfo.setDownloadedBytes(file.length());
                    }
                    // With totalSize 100 and a 100-byte file the row becomes 5 and no engine task
                    // is started; with a 40-byte file it becomes 1.
                    downloadInfo.setStatus(isDownloadComplete(downloadInfo) ? 5 : 1);
                    mDownloadDBHelper.update(downloadInfo);
                }
                return downloadInfo;
            }

            @Override
            public void onPostExecute(DownloadInfo data) {
                if (data != null) {
                    if (data.getStatus() != 5) {
                        // The resume offset is taken again here: 0 if the file has gone since
                        // doInBackground, otherwise the byte count from the row.
                        long downloadedBytes = 0;
                        File file = new File(data.getPath());
                        if (file.exists()) {
                            downloadedBytes = data.getDownloadedBytes();
                        }
                        mDownloadEngine.addTask(data.getId(), data.getUrl(), data.getPath(),
                                downloadedBytes, mDownloadTaskListener);
                    }
                    notifyUpdateStatus(data);
                }
            }
        });
    }

    @Override
    public void resumeAll() {
        SerialScheduler.execute(new Task<Object, DownloadInfo[]>(null) {
            @Override
            public DownloadInfo[] doInBackground(Object request) {
                // Works on the rows the helper returns from queryUnComplete, with the same per-row
                // rules as resume.
                DownloadInfo[] downloadInfos = mDownloadDBHelper.queryUnComplete();
                if (downloadInfos != null) {
                    for (DownloadInfo info : downloadInfos) {
                        File file = new File(info.getPath());
                        if (file.exists()) {
                            info.setDownloadedBytes(file.length());
                        }
                        info.setStatus(isDownloadComplete(info) ? 5 : 1);
                    }
                    mDownloadDBHelper.update(downloadInfos);
                }
                return downloadInfos;
            }

            @Override
            public void onPostExecute(DownloadInfo[] data) {
                if (data != null) {
                    for (DownloadInfo info : data) {
                        if (info.getStatus() != 5) {
                            long downloadedBytes = 0;
                            File file = new File(info.getPath());
                            if (file.exists()) {
                                downloadedBytes = info.getDownloadedBytes();
                            }
                            mDownloadEngine.addTask(info.getId(), info.getUrl(),
                                    info.getPath(), downloadedBytes, mDownloadTaskListener);
                        }
                        notifyUpdateStatus(info);
                    }
                }
            }
        });
    }

    private boolean isDownloadComplete(DownloadInfo data) {
        // Needs a known positive total: total 100 with 100 bytes is complete, while total 0 with 0
        // bytes is not.
        return !(data == null) && data.getTotalSize() > 0 && data.getDownloadedBytes() == data.getTotalSize();
    }

    @Override
    public void delete(final boolean onlyDB, final long id, final DeleteCallback<DownloadInfo> deleteCallback) {
        SerialScheduler.execute(new Task<Long, DownloadInfo>(id) {
            @Override
            public DownloadInfo doInBackground(Long request) {
                DownloadInfo downloadInfo = mDownloadDBHelper.query(id);
                if (downloadInfo != null) {
                    // The row is removed first; the file at the stored path is removed only when
                    // onlyDB is false.
                    mDownloadDBHelper.delete(id);
                    if (!onlyDB) {
                        new File(downloadInfo.getPath()).delete();
                    }
                }
                return downloadInfo;
            }

            @Override
            public void onPostExecute(DownloadInfo data) {
                // The engine task is cancelled even if no row was found, and the callback then
                // gets a one-element array holding null.
                mDownloadEngine.cancelTask(id);
                if (deleteCallback != null) {
                    deleteCallback.onDeleteFinished(0, new DownloadInfo[]{data});
                }
            }
        });
    }

    @Override
    public void delete(final boolean onlyDB, final DeleteCallback<DownloadInfo> deleteCallback, final long... id) {
        if (id == null || id.length == 0) {
            return;
        }

        SerialScheduler.execute(new Task<Object, DownloadInfo[]>(null) {
            @Override
            public DownloadInfo[] doInBackground(Object request) {
                // Each id becomes a string argument, and OperatorFactory.in gets the same count,
                // so the IN clause has one placeholder per id.
                String[] inCondition = new String[id.length];
                for (int i = 0; i < id.length; i++) {
                    inCondition[i] = String.valueOf(id[i]);
                }
                QueryParameter parameter = new QueryParameter();
                parameter.setCondition(new Condition<>().add("_id",
                        OperatorFactory.in(inCondition.length), inCondition));
                // The rows are read before the delete so their paths are still known for removing
                // files.
                DownloadInfo[] downloadInfo = mDownloadDBHelper.query(parameter);
                mDownloadDBHelper.delete(id);
                if (downloadInfo != null && !onlyDB) {
                    for (DownloadInfo info : downloadInfo) {
                        new File(info.getPath()).delete();
                    }
                }
                return downloadInfo;
            }

            @Override
            public void onPostExecute(DownloadInfo[] data) {
                for (long downId : id) {
                    mDownloadEngine.cancelTask(downId);
                }
                if (deleteCallback != null) {
                    deleteCallback.onDeleteFinished(0, data);
                }
            }
        });
    }

    @Override
    public void deleteAll(final DeleteCallback<DownloadInfo> deleteCallback) {
        SerialScheduler.execute(new Task<Object, DownloadInfo[]>(null) {
            @Override
            public DownloadInfo[] doInBackground(Object request) {
                // Unlike the delete methods, this always removes the files of every row it read.
                DownloadInfo[] downloadInfo = mDownloadDBHelper.queryAll();
                mDownloadDBHelper.deleteAll();
                if (downloadInfo != null) {
                    for (DownloadInfo info : downloadInfo) {
                        new File(info.getPath()).delete();
                    }
                }
                return downloadInfo;
            }

            @Override
            public void onPostExecute(DownloadInfo[] data) {
                if (data != null) {
                    for (DownloadInfo downloadInfo : data) {
                        mDownloadEngine.cancelTask(downloadInfo.getId());
                    }
                }
                if (deleteCallback != null) {
                    deleteCallback.onDeleteFinished(0, data);
                }
            }
        });
    }

    @Override
    public void queryAll(final QueryCallback<DownloadInfo> queryCallback) {
        ParallelScheduler.execute(new Task<Object, DownloadInfo[]>(null) {
            @Override
            public DownloadInfo[] doInBackground(Object request) {
                // processData runs before the read, so the first query after start-up sees no rows
                // left at status 1 or 2.
                DownloadManager.this.processData();
                return mDownloadDBHelper.queryAll();
            }

            @Override
            public void onPostExecute(DownloadInfo[] data) {
                if (queryCallback != null) {
                    queryCallback.onQueryFinished(0, data);
                }
            }
        });
    }

    @Override
    public void query(final QueryParameter query, final QueryCallback<DownloadInfo> queryCallback) {
        ParallelScheduler.execute(new Task<QueryParameter, DownloadInfo[]>(query) {
            @Override
            public DownloadInfo[] doInBackground(QueryParameter request) {
                DownloadManager.this.processData();
                return mDownloadDBHelper.query(request);
            }

            @Override
            public void onPostExecute(DownloadInfo[] data) {
                if (queryCallback != null) {
                    queryCallback.onQueryFinished(0, data);
                }
            }
        });
    }

    private void processData() {
        // The first call resets statuses and file sizes; every later call does nothing.
        if (!mIsProcessed) {
            // set running and waiting to pause at first
            QueryParameter queryParameter = new QueryParameter();
            queryParameter.setCondition(
                    new Condition<>().add("task_status", OperatorFactory.equal(), 2)
                            .or().add("task_status", OperatorFactory.equal(), 1));
            ContentValues cv = new ContentValues();
            cv.put("task_status", 3);
            // One bulk update for all rows matching status 2 or 1.
            mDownloadDBHelper.update(cv, queryParameter);

            // check downloads
            DownloadInfo[] downloadInfo = mDownloadDBHelper.queryAll();
            if (downloadInfo != null && downloadInfo.length > 0) {
                for (DownloadInfo info : downloadInfo) {
                    File file = new File(info.getPath());
                    // A row whose file is gone gets 0 bytes and status 3; otherwise the file
                    // length becomes its byte count.
                    if (file.exists()) {
                        info.setDownloadedBytes(file.length());
                    } else {
                        info.setDownloadedBytes(0);
                        info.setStatus(3);
                    }
                }
                mDownloadDBHelper.update(downloadInfo);
            }
        }
        mIsProcessed = true;
    }


    private void checkDownloadEnvironment(final OnCheckListener checkListener,
                                          final AddCallback<DownloadInfo> addCallback,
                                          final DownloadInfo... downloadInfo) {
        // Each check stops the add only if a callback exists and its onAddFinished returns true;
        // with no callback, or a false return, the next check runs.
        if (!Utils.isNetWorkAvailable(mContext)) {
            // network status
            if (addCallback != null) {
                if (addCallback.onAddFinished(2, downloadInfo)) {
                    return;
                }
            }
        }

        if (!StorageUtils.isSdCardWritable()) {
            // sdcard writable
            if (addCallback != null) {
                if (addCallback.onAddFinished(7, downloadInfo)) {
                    return;
                }
            }
        }

        // The free-space check uses only the parent folder of the first item, so the array must
        // hold at least one element.
        File file = new File(downloadInfo[0].getPath());
        String parent = file.getParent();
        // free space
        if (StorageUtils.hasNoMoreFreeSpace(parent)) {
            if (addCallback != null) {
                if (addCallback.onAddFinished(8, downloadInfo)) {
                    return;
                }
            }
        }

        List<DownloadInfo> errorInfo = new ArrayList<>();
        for (DownloadInfo info : downloadInfo) {
            if (!Utils.isHttpUrl(info.getUrl())) {
                errorInfo.add(info);
            }
            // This runs on every pass once one URL has failed, passing all failures so far: for A
            // invalid, B valid and C invalid, the callback gets [A], then [A] again, then [A, C].
            if (!errorInfo.isEmpty() && addCallback != null) {
                DownloadInfo[] errorDownload = new DownloadInfo[errorInfo.size()];
                errorInfo.toArray(errorDownload);
                if (addCallback.onAddFinished(9, errorDownload)) {
                    return;
                }
            }
        }

        // The duplicate-URL check goes on the serial queue ahead of the insert task that
        // onCheckFinished queues there.
        SerialScheduler.execute(new Task<DownloadInfo[], DownloadInfo[]>(downloadInfo) {
            @Override
            public DownloadInfo[] doInBackground(DownloadInfo[] request) {
                List<DownloadInfo> tasks = new ArrayList<DownloadInfo>();
                for (DownloadInfo info : request) {
                    QueryParameter queryParameter = new QueryParameter();
                    queryParameter.setCondition(new Condition<>().add("task_url",
                            OperatorFactory.equal(), info.getUrl()));
                    DownloadInfo[] downloadInfo = mDownloadDBHelper.query(queryParameter);
                    // A URL that already has a row counts as a duplicate; for a new URL, any old
                    // file at the path and at the path plus ".tmp" is deleted first.
                    if (downloadInfo != null && downloadInfo.length > 0) {
                        tasks.add(info);
                    } else {
                        File file = new File(info.getPath());
                        if (file.exists()) {
                            file.delete();
                        }
                        // The ".tmp" name matches what genUniqueDownloadPath builds when the path
                        // has an extension, so leftover partial files do not push the new task to
                        // a numbered name.
                        file = new File(info.getPath() + ".tmp");
                        if (file.exists()) {
                            file.delete();
                        }
                    }
                }
                DownloadInfo[] data = new DownloadInfo[tasks.size()];
                tasks.toArray(data);
                return data;
            }

            @Override
            public void onPostExecute(DownloadInfo[] data) {
                // With duplicates, the add goes on only if a callback exists and returns false for
                // code 5; without a callback, the listener is never called and nothing is added.
                if (data != null && data.length > 0) {
                    if (addCallback != null && !addCallback.onAddFinished(5, data)) {
                        if (checkListener != null) {
                            checkListener.onCheckFinished(true);
                        }
                    }
                } else {
                    if (checkListener != null) {
                        checkListener.onCheckFinished(true);
                    }
                }
            }
        });
    }

    /**
     * When the folder, short name and extension come back as /sdcard/Android, test and txt, the
     * first candidate is /sdcard/Android/test.txt.tmp.
     */
    private static String genUniqueDownloadPath(String path, String suffix) {
        String suffixPath = suffix;
        String folder = FileUtils.getFilePathDir(path);
        String fileName = FileUtils.getFileShortName(path);
        String extension = FileUtils.getFileExtension(path);
        if (!TextUtils.isEmpty(extension)) {
            suffixPath = extension + "." + suffixPath;
        }

        String newPath = folder + File.separator + fileName + "." + suffixPath;
        File file = new File(path);
        File newFile = new File(newPath);
        int count = 0;
        // A candidate is skipped if either the plain name or its tmp form exists, so if test.txt
        // exists, test_1.txt and test_1.txt.tmp are tried next, and the count goes up until both
        // are free.
        while (file.exists() || newFile.exists()) {
            count++;
            // /sdcard/Android/test_1.txt
            // /sdcard/Android/test_1.txt.tmp
            path = folder + File.separator + fileName + "_" + count + "." + extension;
            file = new File(path);
            newPath = folder + File.separator + fileName + "_" + count + "." + suffixPath;
            newFile = new File(newPath);
        }
        return newPath;
    }

    private boolean md5Check(String md5, String filePath) {
        // A row with no MD5 passes the check without reading the file.
        if (TextUtils.isEmpty(md5)) {
            return true;
        }
        return mMD5Check.check(md5, new File(filePath));
    }

    /**
     * The engine calls these callbacks; apart from onProgress's direct write, each posts its
     * database read-modify-write to mWorkHandler.
     */
    private DownloadTaskListener mDownloadTaskListener = new DownloadTaskListener() {

        @Override
        public void onStart(final long id, final long completedSize, final long totalSize) {
            Logger.d("onStart");
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The row is re-read by id, so a row deleted in the meantime is skipped
                    // silently.
                    DownloadInfo downloadInfo = mDownloadDBHelper.query(id);
                    if (downloadInfo != null) {
                        downloadInfo.setStatus(2);
                        downloadInfo.setErrorCode(0);
                        downloadInfo.setDownloadedBytes(completedSize);
                        downloadInfo.setTotalSize(totalSize);
                        downloadInfo.setModifyTime(System.currentTimeMillis());
                        mDownloadDBHelper.update(downloadInfo);
                        notifyUpdateStatus(downloadInfo);
                    }
                }
            });
        }

        @Override
        public void onProgress(final long id, final long completedSize, final long totalSize) {
            Logger.d("onProgress");
            // Only these columns and the status are set; the row is matched through the _id entry
            // passed to the helper.
            ContentValues cv = new ContentValues();
            cv.put("_id", id);
            cv.put("downloaded_bytes", completedSize);
            cv.put("total_bytes", totalSize);
            cv.put("task_modify_time", System.currentTimeMillis());
            cv.put("error_code", 0);

            // A row is marked 5 as soon as completedSize is not below a known totalSize; with an
            // unknown total (0 or less) it stays 2. The database is written here, on the caller's
            // thread; only the re-read and notification go to the work handler.
            int status = completedSize < totalSize || totalSize <= 0 ? 2 : 5;
            cv.put("task_status", status);
            mDownloadDBHelper.update(cv);

            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The full row is re-read after the write so notifyProgress gets its stored
                    // path, tag and other fields, not just the sizes.
                    DownloadInfo downloadInfo = mDownloadDBHelper.query(id);
                    if (downloadInfo != null) {
                        notifyProgress(downloadInfo);
                    }
                }
            });
        }

        @Override
        public void onCanceled(final long id, final long completedSize, final long totalSize) {
            Logger.d("onCanceled");
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadInfo downloadInfo = mDownloadDBHelper.query(id);
                    if (downloadInfo != null) {
                        // A cancel with totalSize of 0 or less changes nothing and sends no
                        // notification.
                        if (totalSize > 0) {
                            int oriStatus = downloadInfo.getStatus();
                            // A cancel that arrives with every byte present is handled like a
                            // finish: 5 if MD5 passes, otherwise 4 with error code 10.
                            if (completedSize == totalSize) {
                                if (md5Check(downloadInfo.getMD5(), downloadInfo.getPath())) {
                                    downloadInfo.setStatus(5);
                                    downloadInfo.setErrorCode(0);
                                } else {
                                    downloadInfo.setStatus(4);
                                    downloadInfo.setErrorCode(10);
                                }
                            } else {
                                downloadInfo.setStatus(3);
                            }
                            downloadInfo.setDownloadedBytes(completedSize);
                            downloadInfo.setTotalSize(totalSize);
                            mDownloadDBHelper.update(downloadInfo);

                            // No notification when the status did not change, for example a row
                            // already set to 3 by pause, so listeners are not told twice.
                            if (oriStatus == 3 && downloadInfo.getStatus() == 3) {
                                return;
                            }
                            if (oriStatus == 4 && downloadInfo.getStatus() == 4) {
                                return;
                            }
                            if (oriStatus == 5 && downloadInfo.getStatus() == 5) {
                                return;
                            }

                            notifyUpdateStatus(downloadInfo);
                        }
                    }
                }
            });
        }

        @Override
        public void onError(final long id, final int responseCode, final int errorCode, final String message) {
            Logger.d("onError");
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadInfo downloadInfo = mDownloadDBHelper.query(id);
                    if (downloadInfo != null) {
                        int oriStatus = downloadInfo.getStatus();
                        // Any error sets 4 and stores the engine's error code; a row that was
                        // already 4 is updated without another notification.
                        downloadInfo.setStatus(4);
                        downloadInfo.setErrorCode(errorCode);
                        mDownloadDBHelper.update(downloadInfo);

                        if (oriStatus == 4 && downloadInfo.getStatus() == 4) {
                            return;
                        }
                        notifyUpdateStatus(downloadInfo);
                    }
                }
            });
        }

        @Override
        public void onFinished(final long id, final long completedSize, final long totalSize) {
            Logger.d("onFinished");
            mWorkHandler.post(new Runnable() {
                @Override
                public void run() {
                    DownloadInfo downloadInfo = mDownloadDBHelper.query(id);
                    if (downloadInfo != null) {
                        downloadInfo.setDownloadedBytes(completedSize);
                        downloadInfo.setTotalSize(totalSize);

                        // Rows at 3 or 4, such as a paused row, keep their status here; only their
                        // sizes change.
                        if (downloadInfo.getStatus() == 2 || downloadInfo.getStatus() == 5) {
                            if (completedSize == totalSize) {
                                if (md5Check(downloadInfo.getMD5(), downloadInfo.getPath())) {
                                    downloadInfo.setStatus(5);
                                    String path = downloadInfo.getPath();
                                    // Example: /sdcard/Android/test_1.txt.tmp becomes
                                    // /sdcard/Android/test_1.txt, removing the suffix and the dot
                                    // before it.
                                    if (downloadInfo.getPath().endsWith(DOWNLOAD_SUFFIX)) {
                                        path = downloadInfo.getPath()
                                                .substring(0, downloadInfo.getPath().length() - DOWNLOAD_SUFFIX.length() - 1);
                                        // The stored path changes only if the rename succeeds;
                                        // otherwise the row keeps pointing at the tmp file.
                                        if (new File(downloadInfo.getPath()).renameTo(new File(path))) {
                                            downloadInfo.setPath(path);
                                        }
                                    }
                                } else {
                                    downloadInfo.setStatus(4);
                                    downloadInfo.setErrorCode(10);
                                }
                            } else {
                                // A finish with fewer bytes than the total leaves the row at 3.
                                downloadInfo.setStatus(3);
                            }
                        }
                        // The row is written and announced whatever status it ended with.
                        mDownloadDBHelper.update(downloadInfo);
                        notifyUpdateStatus(downloadInfo);
                    }
                }
            });
        }
    };
}
