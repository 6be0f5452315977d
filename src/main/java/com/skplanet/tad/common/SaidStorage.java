/*
 * Stores a device identifier and its timestamp as two key/value rows in an SQLite file in an
 * "inappad" directory on external storage, so the value can outlive any one app's private data.
 * readSaid and writeSaid each check that the sdcard is available, open the database through
 * openDatabase in read-only or create mode, run one query or one transaction, and then close it
 * through closeDatabase. Both public methods are synchronized on the class, so reads and writes in
 * one process never overlap.
 */
package com.skplanet.tad.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.text.TextUtils;

import com.skplanet.tad.content.SaidBundle;

import java.io.File;

public class SaidStorage {

	/**
	 * Returns the directory's last-modified time in milliseconds, or Long.MAX_VALUE when the
	 * directory does not exist; readSaid treats Long.MAX_VALUE as "no timestamp".
	 */
	private static long getStorageTimestamp() {
		long timestamp = Long.MAX_VALUE;

		File dir = new File(Environment.getExternalStorageDirectory(), "inappad");
		if (!dir.exists()) {
			return timestamp;
		}

		timestamp = dir.lastModified();

		return timestamp;
	}
	
	/**
	 * SqliteDatabase를 연다.
	 * 디렉토리가 없으면 생성하고, 쓰기 권한 시에는 테이블을 생성하며, 읽기 권한 시에는 DB 파일이 있을 때만 오픈한다. 데이터 읽기/쓰기는 호출자가 한다.
	 * 
	 * @param permission SQLiteDatabase.OPEN_READONLY or SQLiteDatabase.CREATE_IF_NECESSARY
	 * @return SqliteDatabase
	 */
	private static SQLiteDatabase openDatabase(int permission) {
		// Stays null on every failure path (directory cannot be created, open or table creation
		// throws, read-only file absent), so every caller must accept a null result.
		SQLiteDatabase db = null;

		File dir = new File(Environment.getExternalStorageDirectory(), "inappad");
		// When the directory is missing and cannot be created, no path is built and null is
		// returned.
		if (!dir.exists() && !dir.mkdir()) {
			AdLog.info("Storage.openDatabase(), dir.mkdir() error");
		} else {
			// The path resolves to the "inappad" directory plus "/shared3.0.db".
			StringBuilder sb = new StringBuilder(dir.getAbsolutePath());
			sb.append("/")
				.append("shared")
				.append("3.0")
				.append('.')
				.append("db");

			// Create mode also runs CREATE TABLE IF NOT EXISTS, so the table exists before any
			// insert; on later calls the existing table and its rows are left untouched.
			if (permission == SQLiteDatabase.CREATE_IF_NECESSARY) {
				SQLiteDatabase sql = null;
				try {
					StringBuilder tableSql = new StringBuilder()
						.append("CREATE TABLE IF NOT EXISTS ")
						.append("TadTable")
						.append(" (")
						.append("Key").append(" TEXT PRIMARY KEY  NOT NULL, ")
						.append("Value").append(" TEXT")
						.append(" )");

					sql = SQLiteDatabase.openDatabase(sb.toString(), null, permission);
					sql.beginTransaction();
					sql.execSQL(tableSql.toString());
					sql.setTransactionSuccessful();
					sql.endTransaction();

					db = sql;
				} catch (Throwable e) {
					// On any failure the partly opened handle is closed and db stays null.
					closeDatabase(sql);
				}
			} else if (permission == SQLiteDatabase.OPEN_READONLY) {
				// Read-only mode never creates the file, so a missing file yields null rather than
				// an empty database.
				if(new File(sb.toString()).exists()) {
					try {
						db = SQLiteDatabase.openDatabase(sb.toString(), null, permission);
					} catch (Throwable e) {}
				}
			}
		}

		return db;
	}

	/**
	 * 외부 저장소의 DB에서 said를 읽는다.
	 * 
	 * @param context 은 Context
	 * @return said SaidBundle
	 */
	public synchronized static SaidBundle readSaid(Context context) {
		// This bundle is returned even on failure, keeping its default fields when the card is
		// unavailable, the file is missing or the query throws.
		SaidBundle said = new SaidBundle();
		
		if (SdkUtils.isAvailableSdcard(context)) {
			SQLiteDatabase db = openDatabase(SQLiteDatabase.OPEN_READONLY);
			try {
				StringBuilder sb = new StringBuilder();
				sb.append("select ")
					.append("Key")
					.append(" ,")
					.append("Value")
					.append(" from ")
					.append("TadTable");

				// If openDatabase returned null, this call throws, the catch below logs it, and
				// closeDatabase(null) then does nothing.
				Cursor cursor = db.rawQuery(sb.toString(), null);
				String value;
				while (cursor.moveToNext()) {
					// Column 1 is Value and column 0 is Key, in the order of the select above;
					// rows with a null value are skipped, an empty DeviceID is ignored, and an
					// unparsable DeviceIDTime leaves the timestamp as it was.
					value = cursor.getString(1);
					if (value != null) {
						if (cursor.getString(0).equals("DeviceID")) {
							if(!TextUtils.isEmpty(value)) {
								said.said = value;							
							}
						} else if (cursor.getString(0).equals("DeviceIDTime")) {
							try {
								said.timestamp = Long.parseLong(value);	
							} catch(Throwable e) {}
						}
					}
				}
				
				// The fallback applies only when an identifier was actually read, so an empty
				// store keeps Long.MAX_VALUE.
				if(!TextUtils.isEmpty(said.said) && said.timestamp == Long.MAX_VALUE) {
					// 타임스탬프가 없으면 저장 디렉토리의 수정 시각으로 대체한다.
					said.timestamp = getStorageTimestamp();	
				}

				cursor.close();

			} catch (Exception e) {
				AdLog.debug("Storage.readSaidFromDatabase()", e);
			}

			closeDatabase(db);
			
		} else {
			AdLog.info("Storage.readSaidFromDatabase(), sdcard is not available.");
		}

		return said;
	}

	/**
	 * 외부 저장소의 DB에 said를 쓴다.
	 * 
	 * @param context 은 Context
	 * @param saidBundle 는 SaidBundle
	 */
	public synchronized static void writeSaid(Context context, SaidBundle saidBundle) {
		if (SdkUtils.isAvailableSdcard(context)) {
			// A null or empty identifier writes nothing, so this method never clears stored rows.
			if (!TextUtils.isEmpty(saidBundle.said)) {

				// These strings feed only the two log lines; the statement actually run below
				// binds its values as arguments.
				StringBuilder append = new StringBuilder();
				append.append("insert or replace into ").append("TadTable").append("(").append("Key").append(", ").append("Value").append(") values(");
				
				StringBuilder said = new StringBuilder();
				said.append(append).append("'").append("DeviceID").append("', '").append(saidBundle.said).append("');");
				
				// timestamp is the same builder as append, so said must copy append first;
				// swapping these two steps would put the DeviceIDTime text into both strings.
				StringBuilder timestamp = append;
				timestamp.append("'").append("DeviceIDTime").append("', '").append(saidBundle.timestamp).append("');");

				AdLog.info("Storage.writeSaidToDatabase(), said sql : " + said.toString());
				AdLog.info("Storage.writeSaidToDatabase(), said.timestamp sql : " + timestamp.toString());

				// 값은 바인딩 인자로 전달한다.
				String insertSql = "insert or replace into TadTable(Key, Value) values(?, ?);";

				// If this returns null, beginTransaction throws, the catch logs it and nothing is
				// written.
				SQLiteDatabase db = openDatabase(SQLiteDatabase.CREATE_IF_NECESSARY);
				try {
					// Both rows change in one transaction, and because Key is the primary key,
					// "insert or replace" overwrites the earlier rows instead of adding
					// duplicates.
					db.beginTransaction();
					db.execSQL(insertSql, new Object[] { "DeviceID", saidBundle.said });
					db.execSQL(insertSql, new Object[] { "DeviceIDTime", String.valueOf(saidBundle.timestamp) });
					db.setTransactionSuccessful();
					db.endTransaction();
					AdLog.debug("[SYNC] saved SAID sd", saidBundle);					
				} catch (Throwable e) {
					AdLog.debug("Storage.writeSaidToDatabase()", e);
				}

				closeDatabase(db);

			} else {
				AdLog.info("Storage.writeSaidToDatabase(), invalid said");
			}
		} else {
			AdLog.info("Storage.writeSaidToDatabase(), sdcard is not available.");
		}
	}

	/**
	 * Accepts null because openDatabase may return null on every path.
	 */
	private static void closeDatabase(SQLiteDatabase db) {
		if (db != null) {
			db.close();
		}
	}

}
