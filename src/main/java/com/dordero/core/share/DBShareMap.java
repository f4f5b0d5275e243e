/*
 * Maps string keys to ShareFileInfo records, which a ShareDB bound to one package name persists,
 * and lists the records whose upload is not done.
 */
package com.dordero.core.share;

import com.dordero.core.utils.ShareDB;

import java.util.List;

public class DBShareMap{

	private final static String TAG = DBShareMap.class.getSimpleName();

	private ShareDB shareDB;

	public DBShareMap(String packageName) {
		shareDB = new ShareDB(packageName);
	}

	public void insertOrUpdate(String key, ShareFileInfo value) {
		// The key is written into the record's videoId before the store, so the stored record
		// carries its own key.
		value.setVideoId(key);
		shareDB.insertOrUpdate(key, value);
	}

	public ShareFileInfo get(String key) {
		return shareDB.select(key);
	}

	public void remove(String key) {
		// Builds a bare record whose MD5 field holds the key, then deletes through the record
		// overload.
		ShareFileInfo shareFileinfo = new ShareFileInfo();
		shareFileinfo.setMD5(key);
		remove(shareFileinfo);
	}

	public void remove(ShareFileInfo info) {
		shareDB.delete(info);
	}

	public List<ShareFileInfo> getUndoneList() {
		return shareDB.getUnDoneList();
	}

}
