/*
 * Keeps the logged-in user's profile and stores it as one row, with primary key 1, in a SQLite
 * table. getUser reads that row from the current database (DBUtils.DB) first. If that fails, it
 * uses the older database when that file and its user table exist, and otherwise a serialized
 * record on external storage. saveUser writes only through DBUtils: it inserts the row when no row
 * can be read and updates it otherwise.
 */
package com.dordero.core.share;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Environment;

import com.dordero.core.utils.DBUtils;
import com.dordero.core.utils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.io.StreamCorruptedException;

public class User implements Serializable{

	/**
	 * This value must stay fixed so that user.record files written earlier still deserialize in
	 * getUserByFile; a mismatch makes readObject throw InvalidClassException, which is caught
	 * there and gives null.
	 */
	private static final long serialVersionUID = -2264369724126973229L;

	private static final String TAG = User.class.getSimpleName();

	/** 文件保存用户信息所用的常量 **/
	private static final String SAVE_PATH = Environment
			.getExternalStorageDirectory().getAbsolutePath() + "/youshixiu/";
	private static final String SAVE_NAME = "/user.record";

	/** 保存用户信息的数据表 **/
	private static final String DB_USER_TABLE = "db_user_table";

	/** 数据库操作 **/
	private static final String KEY_ID = "_id"; // 主键
	private static final String KEY_USER_ID = "id";
	private static final String KEY_USERNAME = "username";
	private static final String KEY_USERPWD = "userpwd";
	private static final String KEY_MAIL = "mail";
	private static final String KEY_NICKNAME = "nickname";
	/**
	 * toUser looks columns up by name, so the order here does not matter.
	 */
	private static final String[] KEYS = { KEY_ID, KEY_USER_ID, KEY_NICKNAME,
			KEY_MAIL, KEY_USERPWD, KEY_USERNAME };

	/** 保存用户信息数据表的建表语句 **/
	public static final String USER_TAB_CREAT = "CREATE TABLE "
			+ DB_USER_TABLE + " (" + KEY_ID
			+ " INTEGER PRIMARY KEY," + KEY_USER_ID + " INTEGER,"
			+ KEY_USERNAME + " VARCHAR(50)," + KEY_USERPWD + " VARCHAR(32),"
			+ KEY_MAIL + " VARCHAR(100)," + KEY_NICKNAME + " VARCHAR(100)" + ")";

	private int _id;// 主键

	private int id;// 用户id

	/** 用户名 */
	private String username;
	/**密码 */
	private String userpwd;

	/** 邮箱 */
	private String mail;
	/** 昵称 */
	private String nickname;

	public User() {
	}

	/**
	 * A user counts as anonymous when the username is the decimal text of the id, for example id
	 * 1024 with username "1024"; a null username gives false.
	 */
	public boolean isAnonymous() {
		return String.valueOf(id).equals(username);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getUserpwd() {
		return userpwd;
	}

	public void setUserpwd(String userpwd) {
		this.userpwd = userpwd;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	@Override
	public String toString() {
		return "User [id=" + id + ", username=" + username + ", mail=" + mail
				+ ", nickname=" + nickname + "]";
	}

	/**
	 * The sources are tried in a fixed order (current database, old database, file), and each
	 * later source is tried only when the earlier ones gave null.
	 */
	public static User getUser() {
		User u= getUser(DBUtils.DB);
		LogUtils.d(TAG, "getUser by .DB2");
		if(u==null){
			String oldpath=DBUtils.OLD_DB;
			LogUtils.d(TAG, "getUser judge .DB  exists or DB_USER_TABLE  exists");
			// The file is checked first so the table lookup runs only on an existing old database;
			// a database without the user table falls through to the file.
			if(new File(oldpath).exists()&&DBUtils.tabIsExist(oldpath, DB_USER_TABLE)){
				LogUtils.d(TAG, "getUser by .DB");
				u= getUser(oldpath);
			}else{
				LogUtils.d(TAG, "getUser by File");
				u= getUserByFile(); // 直接获取保存的用户信息
			}
		}
		return u;
	}

	// 数据库获取登录用户数据
	private static User getUser(String dbName) {
		DBUtils dbutils = new DBUtils(dbName);
		dbutils.open();
		Cursor c = null;
		try {
			c = dbutils.fetchData(DB_USER_TABLE, KEYS, KEY_ID + " = ? ", "1");// 查询保存用户信息的数据
			if(c == null) return null;
			User u = toUser(c);
			LogUtils.i(TAG, "getUser info : " + u.toString());
			return u;
		} catch (Exception e) {
			LogUtils.e(TAG, "getUser Exception msg = " + e.getMessage());
			return null;
		}finally{
			if (c != null) {
				c.close();
				c = null;
			}
			dbutils.close();
			dbutils = null;
		}
	}

	/**
	 * _id is not copied, so the returned User keeps _id at 0; only the id column is read into id.
	 */
	private static User toUser(Cursor c) {
		User u = new User();
		u.setId(c.getInt(c.getColumnIndex(KEY_USER_ID)));
		u.setMail(c.getString(c.getColumnIndex(KEY_MAIL)));
		u.setNickname(c.getString(c.getColumnIndex(KEY_NICKNAME)));
		u.setUsername(c.getString(c.getColumnIndex(KEY_USERNAME)));
		u.setUserpwd(c.getString(c.getColumnIndex(KEY_USERPWD)));
		return u;
	}

	public void saveUser() {
		LogUtils.i(TAG, "save user : " + this.toString());
		DBUtils dbutils = new DBUtils();
		dbutils.open();
		try {
			ContentValues initialValues = new ContentValues();
			initialValues.put(KEY_MAIL, mail);
			initialValues.put(KEY_NICKNAME, nickname);
			initialValues.put(KEY_USERNAME, username);
			initialValues.put(KEY_USER_ID, id);
			initialValues.put(KEY_USERPWD, userpwd);

			// The result of this read decides between insert and update; because getUser returns
			// null on any read failure, a failed read also leads to an insert.
			User u = getUser(DBUtils.DB);
			if (u == null) {// 插入数据
				// The primary key is always 1, which keeps the single row that getUser queries
				// for.
				initialValues.put(KEY_ID, 1);
				long state = dbutils.insertData(DB_USER_TABLE, initialValues);
				if (state < 0) {
					LogUtils.e(TAG, "insert user info failed");
				}
			} else {// 更新数据
				boolean state = dbutils.updateData(DB_USER_TABLE,
						initialValues, KEY_ID + " = ? ", "1");
				if (!state) {
					LogUtils.e(TAG, "update data failed");
				}
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "saveUser Exception msg = " + e.getMessage());
		}finally{
			dbutils.close();
			dbutils = null;
		}
	}

	/* 非数据库记录用户数据 */
	public static User getUserByFile() {
		// SAVE_PATH ends with a slash and SAVE_NAME starts with one, so the path contains "//"
		// before user.record.
		String pathName = SAVE_PATH + SAVE_NAME;
		LogUtils.d(TAG, "getUser start path = "+pathName);
		File file = new File(pathName);
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			if (!file.exists()) {
				LogUtils.d(TAG, "getUser file not exists");
				return null;
			}
			fis = new FileInputStream(file);// file 是要解析成对象的文件
			// resolveClass rejects any class descriptor whose name is not User by throwing
			// InvalidClassException; the IOException handler catches it and the method returns
			// null.
			ois = new ObjectInputStream(fis) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					if (!User.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(),
								"Unexpected class in user record");
					}
					return super.resolveClass(desc);
				}
			};
			User u = (User) ois.readObject();
			if(u != null){
				LogUtils.d(TAG, "getUser.user = "+u.toString());
			}
			return u;
		} catch (FileNotFoundException e) {
			LogUtils.d(TAG, "getUser FileNotFoundException = "+e.getMessage());
		} catch (StreamCorruptedException e) {
			LogUtils.d(TAG, "getUser StreamCorruptedException = "+e.getMessage());
		} catch (IOException e) {
			LogUtils.d(TAG, "getUser IOException = "+e.getMessage());
		} catch (ClassNotFoundException e) {
			LogUtils.d(TAG, "getUser ClassNotFoundException = "+e.getMessage());
		} finally {
			try {
				if (fis != null){
					fis.close();
				}
				if(ois != null){
					ois.close();
				}
			} catch (Exception e) {
				LogUtils.d(TAG, "getUser close stream Exception = "+e.getMessage());
				e.printStackTrace();
			}
		}
		// Reached only after one of the handled exceptions.
		return null;
	}
}
