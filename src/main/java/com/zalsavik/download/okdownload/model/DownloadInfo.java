/*
 * Holds one download task's record and moves it between three forms: an Android Parcel for passing
 * between components, ContentValues for writing, and a database Cursor row for reading. The Parcel
 * constructor and writeToParcel must handle the same eighteen fields in the same order. The
 * ContentValues constructor, convert2ContentValues and the Cursor constructor share one set of
 * column keys, so passing the result of convert2ContentValues to from gives back equal field
 * values. Plain getters and setters change single fields between conversions.
 */
package com.zalsavik.download.okdownload.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class DownloadInfo implements Parcelable {
    /**
     * Equals the starting value of mId, so an object built with the no-argument constructor
     * reports this id until setId or a loaded record assigns one.
     */
    public static final int ID_INVALID = 0;
    private long mId = 0;
    private String mUrl;
    private String mTag;
    private String mPath;
    /**
     * The defaults for mPriority and mStatus apply only to the no-argument constructor; every
     * other constructor overwrites them from its source.
     */
    private int mPriority = 10;

    private int mStatus = 1;
    private long mTotalSize = 0;
    private long mDownloadedBytes = 0;
    private int mErrorCode = 0;

    private long mAddTime = 0;
    private long mModifyTime = 0;

    private String mTaskName;
    private String mFileName;
    private int mHttpStatus;
    private String mMD5;
    private String mExtra1;
    private String mExtra2;
    private String mExtra3;

    /**
     * Leaves every field at its declared default: strings are null and numbers are zero, apart
     * from priority and status.
     */
    public DownloadInfo() {
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. A Parcel carries no field
     * names, so swapping two reads of the same type silently puts values into the wrong fields,
     * and a type mismatch shifts every later read.
     */
    public DownloadInfo(Parcel in) {
        mId = in.readLong();
        mUrl = in.readString();
        mTag = in.readString();
        mPath = in.readString();
        mPriority = in.readInt();

        mStatus = in.readInt();
        mTotalSize = in.readLong();
        mDownloadedBytes = in.readLong();
        mErrorCode = in.readInt();

        mAddTime = in.readLong();
        mModifyTime = in.readLong();

        mTaskName = in.readString();
        mFileName = in.readString();
        mHttpStatus = in.readInt();
        mMD5 = in.readString();
        mExtra1 = in.readString();
        mExtra2 = in.readString();
        mExtra3 = in.readString();
    }

    /**
     * The numeric getters return boxed values that are unboxed on assignment. A missing or
     * unconvertible numeric key therefore throws NullPointerException, while a missing string key
     * just leaves that field null.
     */
    public DownloadInfo(ContentValues values) {
        mId = values.getAsLong("_id");
        mUrl = values.getAsString("task_url");
        mTag = values.getAsString("task_id");
        mPath = values.getAsString("file_path");
        mPriority = values.getAsInteger("task_priority");

        mStatus = values.getAsInteger("task_status");
        mTotalSize = values.getAsLong("total_bytes");
        mDownloadedBytes = values.getAsLong("downloaded_bytes");
        mErrorCode = values.getAsInteger("error_code");

        mAddTime = values.getAsLong("task_timestamp");
        mModifyTime = values.getAsLong("task_modify_time");

        mTaskName = values.getAsString("target_name");
        mFileName = values.getAsString("task_filename");
        mHttpStatus = values.getAsInteger("http_status");
        mMD5 = values.getAsString("_md5");
        mExtra1 = values.getAsString("extra_info_1");
        mExtra2 = values.getAsString("extra_info_2");
        mExtra3 = values.getAsString("extra_info_3");
    }

    /**
     * Reads from the cursor's current row, so the cursor must already be positioned on a row.
     * getColumnIndexOrThrow throws IllegalArgumentException when a column is absent, so the query
     * must project all eighteen columns.
     */
    public DownloadInfo(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
        mUrl = cursor.getString(cursor.getColumnIndexOrThrow("task_url"));
        mTag = cursor.getString(cursor.getColumnIndexOrThrow("task_id"));
        mPath = cursor.getString(cursor.getColumnIndexOrThrow("file_path"));
        mPriority = cursor.getInt(cursor.getColumnIndexOrThrow("task_priority"));

        mStatus = cursor.getInt(cursor.getColumnIndexOrThrow("task_status"));
        mTotalSize = cursor.getLong(cursor.getColumnIndexOrThrow("total_bytes"));
        mDownloadedBytes = cursor.getLong(cursor.getColumnIndexOrThrow("downloaded_bytes"));
        mErrorCode = cursor.getInt(cursor.getColumnIndexOrThrow("error_code"));

        mAddTime = cursor.getLong(cursor.getColumnIndexOrThrow("task_timestamp"));
        mModifyTime = cursor.getLong(cursor.getColumnIndexOrThrow("task_modify_time"));

        mTaskName = cursor.getString(cursor.getColumnIndexOrThrow("target_name"));
        mFileName = cursor.getString(cursor.getColumnIndexOrThrow("task_filename"));
        mHttpStatus = cursor.getInt(cursor.getColumnIndexOrThrow("http_status"));
        mMD5 = cursor.getString(cursor.getColumnIndexOrThrow("_md5"));
        mExtra1 = cursor.getString(cursor.getColumnIndexOrThrow("extra_info_1"));
        mExtra2 = cursor.getString(cursor.getColumnIndexOrThrow("extra_info_2"));
        mExtra3 = cursor.getString(cursor.getColumnIndexOrThrow("extra_info_3"));

    }


    /**
     * Writes the fields in the same order and with the same types as the Parcel constructor reads
     * them, and flags is not consulted. A new field must be added at the same position in both
     * methods.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mId);
        dest.writeString(mUrl);
        dest.writeString(mTag);
        dest.writeString(mPath);
        dest.writeInt(mPriority);

        dest.writeInt(mStatus);
        dest.writeLong(mTotalSize);
        dest.writeLong(mDownloadedBytes);
        dest.writeInt(mErrorCode);

        dest.writeLong(mAddTime);
        dest.writeLong(mModifyTime);

        dest.writeString(mTaskName);
        dest.writeString(mFileName);
        dest.writeInt(mHttpStatus);
        dest.writeString(mMD5);
        dest.writeString(mExtra1);
        dest.writeString(mExtra2);
        dest.writeString(mExtra3);
    }

    /**
     * Puts all eighteen keys into a new map, including _id even when it is still ID_INVALID. Null
     * strings are stored as null and come back as null through the ContentValues constructor.
     */
    public ContentValues convert2ContentValues() {
        ContentValues tValues = new ContentValues();
        tValues.put("_id", mId);
        tValues.put("task_url", mUrl);
        tValues.put("task_id", mTag);
        tValues.put("file_path", mPath);
        tValues.put("task_priority", mPriority);

        tValues.put("task_status", mStatus);
        tValues.put("total_bytes", mTotalSize);
        tValues.put("downloaded_bytes", mDownloadedBytes);
        tValues.put("error_code", mErrorCode);

        tValues.put("task_timestamp", mAddTime);
        tValues.put("task_modify_time", mModifyTime);

        tValues.put("target_name", mTaskName);
        tValues.put("task_filename", mFileName);
        tValues.put("http_status", mHttpStatus);
        tValues.put("_md5", mMD5);

        tValues.put("extra_info_1", mExtra1);
        tValues.put("extra_info_2", mExtra2);
        tValues.put("extra_info_3", mExtra3);
        return tValues;
    }

    /**
     * Behaves exactly like the ContentValues constructor, so every numeric key must be present.
     */
    public static DownloadInfo from(ContentValues values) {
        return new DownloadInfo(values);
    }

    /**
     * Returns 0 because the parcel holds only numbers and strings, with no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public void setMD5(String mMD5) {
        this.mMD5 = mMD5;
    }

    public String getMD5() {
        return mMD5;
    }

    public void setAddTime(long addTime) {
        this.mAddTime = addTime;
    }

    public long getAddTime() {
        return mAddTime;
    }

    public void setDownloadedBytes(long downloadedBytes) {
        this.mDownloadedBytes = downloadedBytes;
    }

    public long getDownloadedBytes() {
        return mDownloadedBytes;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public void setExtra1(String extra1) {
        this.mExtra1 = extra1;
    }

    public String getExtra1() {
        return mExtra1;
    }

    public void setExtra2(String extra2) {
        this.mExtra2 = extra2;
    }

    public String getExtra2() {
        return mExtra2;
    }

    public void setExtra3(String extra3) {
        this.mExtra3 = extra3;
    }

    public String getExtra3() {
        return mExtra3;
    }

    public void setFileName(String fileName) {
        this.mFileName = fileName;
    }

    public String getFileName() {
        return mFileName;
    }

    public void setHttpStatus(int httpStatus) {
        this.mHttpStatus = httpStatus;
    }

    public int getHttpStatus() {
        return mHttpStatus;
    }

    /**
     * Replaces the id that convert2ContentValues writes under _id. Setting ID_INVALID returns the
     * object to the no-argument constructor's starting id.
     */
    public void setId(long id) {
        this.mId = id;
    }

    public long getId() {
        return mId;
    }

    public void setModifyTime(long modifyTime) {
        this.mModifyTime = modifyTime;
    }

    public long getModifyTime() {
        return mModifyTime;
    }

    public void setPath(String path) {
        this.mPath = path;
    }

    public String getPath() {
        return mPath;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public int getPriority() {
        return mPriority;
    }

    /**
     * Status is stored as a bare int with no range check, and any value passed here is written
     * unchanged to Parcel and ContentValues.
     */
    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getStatus() {
        return mStatus;
    }

    public void setTag(String tag) {
        this.mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    public void setTaskName(String mTaskName) {
        this.mTaskName = mTaskName;
    }

    public String getTaskName() {
        return mTaskName;
    }

    public void setTotalSize(long totalSize) {
        this.mTotalSize = totalSize;
    }

    public long getTotalSize() {
        return mTotalSize;
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * The Android framework uses this to rebuild objects from a Parcel. createFromParcel delegates
     * to the Parcel constructor, so the field order is defined only there and in writeToParcel.
     * newArray only allocates an array of the given size filled with nulls.
     */
    public static final Parcelable.Creator<DownloadInfo> CREATOR = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel source) {
            return new DownloadInfo(source);
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
}
