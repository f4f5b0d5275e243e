/*
 * Stores video share records in one SQLite table, one row per record, matched by video_id for
 * lookup, update and delete. toContentValues turns a ShareFileInfo into column values, and
 * toShareFileInfo turns a row back into one. insertOrUpdate first looks the video up with select
 * and then chooses between update and insert. getUnDoneList collects the rows whose state is one
 * of four in-progress ShareType values. All access goes through one DBUtils handle opened in the
 * constructor.
 */
package com.dordero.core.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.dordero.core.LYCore;
import com.dordero.core.share.ShareFileInfo;
import com.dordero.core.share.ShareType;

import java.util.ArrayList;
import java.util.List;

public class ShareDB {
    
    private static final String TAG = ShareDB.class.getSimpleName();
    
    public static final String DB_SHARE_INFO_TABLE = "db_share_info_table";
    
    private static final String KEY_ID = "_id";
    private static final String KEY_PATH_ID = "path_id";
    private static final String KEY_STATE = "state";
    private static final String KEY_MD5 = "md5";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_SHARE_PATH = "share_path";
    private static final String KEY_VIDEO_ID = "video_id";
    private static final String KEY_FILE_NAME = "filename";
    private static final String KEY_VIDEO_PATH = "video_path";  
    
    /**
     * Written only by insert, which takes the value from this object rather than from the
     * ShareFileInfo.
     */
    public static final String KEY_PACKAGE_NAME = "packageName";
    
    /**
     * These are the columns every fetch asks for. toShareFileInfo reads each one by name, so a new
     * table column must be added here before it can be read back.
     */
    private static final String[] KEYS = {
        KEY_ID, KEY_PATH_ID, KEY_STATE, KEY_MD5, KEY_TITLE, KEY_DESCRIPTION,
        KEY_USERNAME, KEY_SHARE_PATH, KEY_VIDEO_ID, KEY_FILE_NAME, KEY_VIDEO_PATH, KEY_PACKAGE_NAME
    };
    
    /**
     * md5 is UNIQUE, so SQLite refuses a second row with an md5 that is already stored. video_id
     * has no such constraint, even though update, delete and select all match on it.
     */
    public static final String SHARE_INFO_TAB_CREAT = "CREATE TABLE "
            + DB_SHARE_INFO_TABLE + " (" + KEY_ID + " INTEGER PRIMARY KEY,"
            + KEY_PATH_ID + " VARCHAR(10)," + KEY_STATE + " INTEGER,"
            + KEY_MD5 + " VARCHAR(32) UNIQUE," + KEY_TITLE + " VARCHAR(100),"
            + KEY_DESCRIPTION + " VARCHAR(500)," + KEY_USERNAME
            + " VARCHAR(100)," + KEY_SHARE_PATH + " VARCHAR(100),"
            + KEY_VIDEO_ID + " VARCHAR(100)," + KEY_FILE_NAME
            + " VARCHAR(100)," + KEY_VIDEO_PATH + " VARCHAR(200),"
            + KEY_PACKAGE_NAME + " VARCHAR(100))";


    private DBUtils dbUtils;
    private String packageName;
    
    public ShareDB(String packageName) {
        this.packageName = packageName;
        
        // An empty or null package name falls back to LYCore.PACKAGE_NAME before any row is
        // written.
        if (TextUtils.isEmpty(this.packageName)) {
            LogUtils.e(TAG, "packageName is null , get LYCore.PACKAGE_NAME");
            this.packageName = LYCore.PACKAGE_NAME;
        }
        
        // Opened once here; every method below uses this same handle.
        dbUtils = new DBUtils();
        dbUtils.open();
    }
    
    public long insert(ShareFileInfo info) {
        ContentValues values = toContentValues(info);
        // The package column is set only on insert. toContentValues leaves it out, so update keeps
        // the stored value.
        values.put(KEY_PACKAGE_NAME, packageName);
        
        long id = dbUtils.insertData(DB_SHARE_INFO_TABLE, values);
        
        // A negative id counts as failure and is passed back to the caller unchanged.
        if (id < 0) {            
            LogUtils.e(TAG, "insert failed videoId = " + info.getVideoId());
        }
        
        return id;
    }
    
    public boolean insertOrUpdate(String videoId, ShareFileInfo info) {
        boolean result = false;
        
        if (info != null) {
            // The lookup uses the videoId argument, but update matches rows on info.getVideoId(),
            // so both must name the same video.
            ShareFileInfo temp = select(videoId);
            // A record counts as existing only when select returns one with a positive _id.
            if (temp != null && temp.getId() > 0) {
                result = update(info);
            } else {
                long id = insert(info);
                if (id >= 0) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        LogUtils.d(TAG, "insertOrUpdate result : "+result);
        return result;
    }
    
    public boolean update(ShareFileInfo info) {
        if (info != null) {
            ContentValues values = toContentValues(info);
            // Rewrites every column from toContentValues on each row whose video_id matches. Null
            // fields in info are stored as null.
            boolean result = dbUtils.updateData(DB_SHARE_INFO_TABLE, values, KEY_VIDEO_ID + " = ? ", info.getVideoId());
            if (!result) {
                LogUtils.e(TAG, "update failed videoId = " + info.getVideoId());
            }
            return result;
        } else {
            return false;
        }
    }
    
    public boolean delete(ShareFileInfo info) {
        if (info != null) {
            // Deletes by video_id, so all rows sharing that video id are removed together.
            boolean result = dbUtils.deleteData(DB_SHARE_INFO_TABLE, KEY_VIDEO_ID + " = ?", info.getVideoId());
            if (!result) {
            	LogUtils.e(TAG, "delete failed videoId = " + info.getVideoId());
            }
        	return result;
        } else {
            return false;
        }
    }
    
    public ShareFileInfo select(String videoId) {
        Cursor cursor = null;
        try {
            cursor = dbUtils.fetchData(DB_SHARE_INFO_TABLE, KEYS, 
                    KEY_VIDEO_ID + " = ? ", videoId);
            // A null cursor gives null, and a fetch that throws is logged and also gives null. The
            // cursor is closed in finally, after toShareFileInfo has copied its values.
            if (cursor == null) {
                return null;
            }
            
            return toShareFileInfo(cursor);
        } catch (Exception e) {
        	LogUtils.e(TAG, "select failed msg = " + e.getMessage());
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
            
        return null;
    }

    public List<ShareFileInfo> getUnDoneList() {
        List<ShareFileInfo> list = new ArrayList<ShareFileInfo>();
        // The four in-progress states PREING, PREPARED, STARTUPLOAD and PROGRESS fill the four
        // placeholders as bind arguments.
        Cursor cursor = dbUtils.fetchData(DB_SHARE_INFO_TABLE, KEYS, KEY_STATE
                + " in (?,?,?,?) ", String.valueOf(ShareType.PREING.value()),
                String.valueOf(ShareType.PREPARED.value()),
                String.valueOf(ShareType.STARTUPLOAD.value()),
                String.valueOf(ShareType.PROGRESS.value()));

        try {
        	if (cursor != null) {
	            // The do-while reads the cursor's current row before the first moveToNext, then
	            // stops once moveToNext returns false.
	            do {
	                ShareFileInfo shareFileInfo = toShareFileInfo(cursor);
	                if (shareFileInfo != null) {
	                    list.add(shareFileInfo);
	                }
	            } while (cursor.moveToNext());
	        }
        } catch (Exception e) {
        	// If an exception is thrown part way through, it is logged and the list gathered so
        	// far is returned.
        	LogUtils.e(TAG, "select failed msg = " + e.getMessage());
        } finally {
        	if (cursor != null) {
        		cursor.close();
        	}
        }
        
        return list;
    }
    
    private ContentValues toContentValues(ShareFileInfo info) {
        // _id and packageName are left out: the table assigns the id, and only insert adds the
        // package name.
        ContentValues values = new ContentValues();
        if (info != null) {
            values.put(KEY_PATH_ID, info.getPathID());
            values.put(KEY_STATE, info.getStatus());
            values.put(KEY_MD5, info.getMD5());
            values.put(KEY_TITLE, info.getTitle());
            values.put(KEY_DESCRIPTION, info.getDescription());
            values.put(KEY_USERNAME, info.getUsername());
            values.put(KEY_SHARE_PATH, info.getSharePath());
            values.put(KEY_VIDEO_ID, info.getVideoId());
            values.put(KEY_FILE_NAME, info.getFileName());
            values.put(KEY_VIDEO_PATH, info.getVideoPath());
        }
        return values;
    }
    
    private ShareFileInfo toShareFileInfo(Cursor cursor) {
        ShareFileInfo fileInfo = null;
        if (cursor != null) {
            fileInfo = new ShareFileInfo();
            // Columns are looked up by name, so the order of KEYS does not matter, but the cursor
            // must contain every column read here.
            fileInfo.setId(cursor.getLong(cursor.getColumnIndex(KEY_ID)));
            fileInfo.setFileName(cursor.getString(cursor.getColumnIndex(KEY_FILE_NAME)));
            fileInfo.setDescription(cursor.getString(cursor.getColumnIndex(KEY_DESCRIPTION)));
            fileInfo.setTitle(cursor.getString(cursor.getColumnIndex(KEY_TITLE)));
            fileInfo.setMD5(cursor.getString(cursor.getColumnIndex(KEY_MD5)));
            fileInfo.setPathID(cursor.getString(cursor.getColumnIndex(KEY_PATH_ID)));
            fileInfo.setSharePath(cursor.getString(cursor.getColumnIndex(KEY_SHARE_PATH)));
            fileInfo.setStatus(cursor.getInt(cursor.getColumnIndex(KEY_STATE)));
            fileInfo.setUsername(cursor.getString(cursor.getColumnIndex(KEY_USERNAME)));
            fileInfo.setVideoId(cursor.getString(cursor.getColumnIndex(KEY_VIDEO_ID)));
            fileInfo.setVideoPath(cursor.getString(cursor.getColumnIndex(KEY_VIDEO_PATH)));
            fileInfo.setPackageName(cursor.getString(cursor.getColumnIndex(KEY_PACKAGE_NAME)));
        }
        return fileInfo;
    }
}
