/*
 * Wraps one SQLiteDatabase opened through the context and runs raw SQL on it, swallowing every
 * exception. The other methods need 打开数据库 to have set db first. While db is null they fail
 * silently, and 数据表是否存在 returns false.
 */
package com.cyvobex.download.configapi;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;

public class SqlBase {
	private final Context context;
	public SQLiteDatabase db;
	public SqlBase(Context context) {
		this.context = context;
	}
	
	//打开数据库
	public void 打开数据库(String databasePath) {
		try {
			db = context.openOrCreateDatabase(databasePath, Context.MODE_PRIVATE,null);
		} catch (Exception e) {
		}
	}

	//关闭数据库
	public void 关闭数据库() {
		try {
			db.close();
		} catch (Exception e) {
		}
	}

	//创建数据库文件
	public boolean 创建数据库(String databasePath) {
		// Returns true only when the file was absent and got created; an existing file gives
		// false.
		boolean result = false;
		File databaseFile = new File(databasePath);
		if (!databaseFile.exists()) {
			try {
				result = databaseFile.createNewFile();
			} catch (IOException e) {
			}
		}
		return result;
	}

	//在数据库中创建数据表
	public void 创建数据表(String tableName, String tableKey) {
		try {
			// tableKey is inserted as the column list, so ("t", "id INTEGER, name TEXT") runs
			// CREATE TABLE IF NOT EXISTS t (id INTEGER, name TEXT).
			db.execSQL("CREATE TABLE IF NOT EXISTS " + tableName + " (" + tableKey + ")");
		} catch (Exception e) {
		}
	}

	//向数据表中插入数据
	public void 插入记录(String tableName, String tableValue) {
		try {
			// tableValue must already be SQL literals in column order, such as "1, 'a'".
			db.execSQL("INSERT INTO " + tableName + " VALUES (" + tableValue + ")");
		} catch (Exception e) {
		}
	}

	//判断表是否存在
	public boolean 数据表是否存在(String tableName) {
		Cursor cursor = null;
		boolean tableExists = false;

		try {
			String checkTableQuery = "SELECT count(*) FROM sqlite_master WHERE type='table' AND name=?";
			cursor = db.rawQuery(checkTableQuery, new String[]{tableName});
			cursor.moveToFirst();
			int count = cursor.getInt(0);
			if (count > 0) {
				tableExists = true;
			}
		} catch (Exception e) {
		} finally {
			// 确保 Cursor 在使用完毕后被关闭
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}

		return tableExists;
	}
}
