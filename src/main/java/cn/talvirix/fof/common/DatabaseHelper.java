/*
 * SQLiteOpenHelper for a single table of title, account and password columns plus an autoincrement
 * _id. query, update and delete pass the caller's where clause to SQLite as text with no bound
 * arguments. Callers therefore write the whole condition themselves, such as " 1=1 " to match
 * every row.
 */
package cn.talvirix.fof.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 密码本数据库：库名与表名均为 code，存放加密后的名称、账号和密码
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "code";
	private static final String TABLE_NAME = "code";
	/** 与 insert 的参数顺序一致 */
	private static final String[] COLUMNS = { "code_title", "code_account", "code_pwd" };

	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE_NAME + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
				+ " code_title TEXT, code_account TEXT, code_pwd TEXT)");// 新建数据库，用来储存账号
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// On an upgrade, the table is dropped and recreated, discarding every stored account.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		onCreate(db);
	}

	/** 按条件查询，列为 _id, code_title, code_account, code_pwd */
	public Cursor query(String where) {
		// A null column list returns all four columns. The caller owns the returned cursor and
		// closes it.
		return getReadableDatabase().query(TABLE_NAME, null, where, null, null, null, null);
	}

	/** 新增一行，info 依次为名称、账号、密码 */
	public void insert(String[] info) {
		ContentValues values = new ContentValues();
		// info needs at least three elements in title, account, password order. Any extra elements
		// are ignored.
		for (int i = 0; i < COLUMNS.length; i++) {
			values.put(COLUMNS[i], info[i]);
		}
		// insertOrThrow raises SQLException on failure instead of returning -1.
		getWritableDatabase().insertOrThrow(TABLE_NAME, null, values);
	}

	/** 按条件修改，table 每项为 {列名, 新值} */
	public void update(String where, String[][] table) {
		ContentValues values = new ContentValues();
		for (String[] pair : table) {
			values.put(pair[0], pair[1]);
		}
		getWritableDatabase().update(TABLE_NAME, values, where, null);
	}

	/** 按条件删除 */
	public void delete(String where) {
		// A null where deletes every row.
		getWritableDatabase().delete(TABLE_NAME, where, null);
	}
}
