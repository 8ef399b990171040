/*
 * Hands out increasing integers from named counters in UNIQUE_KEY_MASTER, one row per key. The
 * schema seeds a GLOBAL counter at 0. incrementKey raises a counter and reads it back within one
 * transaction, so each call returns the value after its own increment. The first
 * incrementGlobalKey after seeding returns 1, the next returns 2.
 */
package app.content;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import app.database.BaseDao;
import app.database.LibraryDatabase;
import app.database.SqlFormat;
import app.log.ErrorLogger;

public abstract class UniqueKeyMaster extends BaseDao {

	public static abstract class UniqueKeyMasterSchema implements BaseColumns {

		public static String getCreateStatement() {
			String sql = "";

			sql = sql + "CREATE TABLE UNIQUE_KEY_MASTER (";
			sql = sql + " \"UKM_KEY\" TEXT PRIMARY KEY NOT NULL UNIQUE";
			sql = sql + ",\"UKM_VALUE\" INTEGER NOT NULL";
			sql = sql + ")";

			return sql;
		}

		public static String[] getDefaultInsertStatements() {

			String sqlArr[] = new String[1];
			int i = 0;

			String sql = "";
			sql = "INSERT INTO UNIQUE_KEY_MASTER ";
			sql = sql + "(";
			sql = sql + "UKM_KEY";
			sql = sql + ", UKM_VALUE";
			sql = sql + ")";

			sql = sql + "  VALUES (" + "'GLOBAL'" + ", 0)";

			sqlArr[i++] = sql;
			return sqlArr;
		}

	}

	/**
	 * @return 증가된 key값
	 */
	public static int incrementGlobalKey(LibraryDatabase handler) throws Exception {
		return incrementKey(handler, "GLOBAL");
	}

	/**
	 * Opens its own database; only a key that already has a row can be raised, since no row is
	 * inserted here.
	 */
	public static int incrementKey(LibraryDatabase handler,
			String key) throws Exception {

		Date today = new Date();

		SQLiteDatabase db = null;
		try {
			db = handler.openDatabase();
			db.beginTransaction();

			// key값 증가
			String SQLUpdate = "";
			SQLUpdate = "UPDATE UNIQUE_KEY_MASTER ";
			SQLUpdate = SQLUpdate + "SET " + "UKM_VALUE = UKM_VALUE + 1 ";
			SQLUpdate = SQLUpdate + "WHERE " + "UKM_KEY=" + SqlFormat.quote(key);

			// A false result aborts before the read, and finally rolls the transaction back.
			if (!handler.executeSql(db, SQLUpdate)) {
				throw new Exception("unique key make fail");
			}

			// 증가된 key값 리턴
			String SQLQuery = "";
			SQLQuery = "SELECT UKM_VALUE FROM UNIQUE_KEY_MASTER";
			SQLQuery = SQLQuery + " WHERE " + "UKM_KEY=" + SqlFormat.quote(key);

			ArrayList<HashMap<String, String>> qList = handler.selectList(db,
					SQLQuery);

			// No row means the key was never registered, so the update touched nothing and this
			// exception reports it.
			if (qList.size() == 0) {
				throw new Exception("need key registed.");
			}
			HashMap pair = qList.get(0);

			String strValue = (String) pair.get("UKM_VALUE");
			int increasedValue = Integer.valueOf(strValue);

			// Committed only after the value was read and parsed, so any failure above undoes the
			// increment.
			db.setTransactionSuccessful();

			return increasedValue;
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		} finally {
			if (db != null) {
				db.endTransaction();
				if (db.isOpen()) {
					db.close();
				}
			}
		}
	}

}
