/*
 * Manages STORAGE_MASTER, one row per storage with a title, password, order value, content count
 * and registration and modification dates. The schema class supplies the table, three indexes and
 * one default row. deleteStorage opens its own database and runs
 * ContentMasterDao.restoreOriginalStorage and the row deletion in one transaction; the other
 * methods use the caller's database or pass null. Writes return 1 or 0, logging and rethrowing on
 * error; reads return null for no rows and raise NullPointerException on failure. Statements are
 * concatenated strings, except that updateStorageTitle binds its values.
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

public class StorageMaster extends BaseDao {

	public static abstract class StorageMasterSchema implements BaseColumns {

		public static String[] getCreateStatements() {

			// Sized for exactly four statements, the table and three indexes; adding one means
			// growing this array.
			String sqlArr[] = new String[4];
			int i = 0;
			String sql = "CREATE TABLE STORAGE_MASTER (";
			sql = sql + " \"SM_STORAGE_ID\" INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL UNIQUE";
			sql = sql + ",\"SM_STORAGE_TITLE\" TEXT NOT NULL";
			sql = sql + ",\"SM_STORAGE_PASSWORD\" TEXT NOT NULL";
			sql = sql + ",\"SM_STORAGE_ORDER\" INTEGER NOT NULL";
			sql = sql + ",\"SM_CONTENT_COUNT\" INTEGER NOT NULL";
			sql = sql + ",\"SM_REG_DATE\" DATETIME NOT NULL";
			sql = sql + ",\"SM_MOD_DATE\" DATETIME NOT NULL";
			sql = sql + ")";
			sqlArr[i++] = sql;

			sqlArr[i++] = "CREATE INDEX STORAGE_MASTER_IDX1 ON STORAGE_MASTER(SM_STORAGE_ID);";
			sqlArr[i++] = "CREATE INDEX STORAGE_MASTER_IDX2 ON STORAGE_MASTER(SM_REG_DATE);";
			sqlArr[i++] = "CREATE INDEX STORAGE_MASTER_IDX3 ON STORAGE_MASTER(SM_STORAGE_TITLE);";

			return sqlArr;
		}

		/**
		 * Returns one INSERT that seeds a storage with the fixed default title, an empty password,
		 * order 1, content count 0 and both dates set to the same formatted timestamp;
		 * SM_STORAGE_ID is left out so AUTOINCREMENT assigns it.
		 */
		public static String[] getDefaultInsertStatements() {

			String sqlArr[] = new String[1];
			int i = 0;

			String defaultTitle = "기본책장";
			Date today = new Date();
			String todaySql = SqlFormat.formatDate(today);

			String sql = "";
			sql = "INSERT INTO STORAGE_MASTER ";
			sql = sql + "(";
			sql = sql + "SM_STORAGE_TITLE";
			sql = sql + ", SM_STORAGE_PASSWORD";
			sql = sql + ", SM_STORAGE_ORDER";
			sql = sql + ", SM_CONTENT_COUNT";
			sql = sql + ", SM_REG_DATE";
			sql = sql + ", SM_MOD_DATE";
			sql = sql + ")";

			sql = sql + "  VALUES (" + "'" + defaultTitle + "'" + ", ''" + ", 1" + ", 0" + ", " + todaySql + "," + todaySql + " )";

			sqlArr[i++] = sql;
			return sqlArr;
		}
	}

	/**
	 * Returns 1 whenever no exception escapes; the boolean from executeSql is not read here.
	 */
	public static int deleteStorage(LibraryDatabase handler,
			int storageId) throws Exception {

		SQLiteDatabase db = null;

		try {

			// Opened here, not passed in, so this method owns the handle and closes it in finally.
			db = handler.openDatabase();
			// The content update and the delete share this transaction; an exception before
			// setTransactionSuccessful makes endTransaction roll both back.
			db.beginTransaction();

			// 해당 책장에 속한 콘텐츠 처리
			ContentMasterDao.restoreOriginalStorage(handler, db, storageId);

			// 해당 책장 삭제
			String sql = "";
			sql = "DELETE FROM STORAGE_MASTER";
			sql += " WHERE";
			sql += "     SM_STORAGE_ID=" + storageId;

			handler.executeSql(db, sql);

			db.setTransactionSuccessful();

		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		} finally {
			// endTransaction must run before close; it commits only if setTransactionSuccessful
			// was reached.
			if (db != null) {
				db.endTransaction();
			}
			if (db != null && db.isOpen()) {
				db.close();
			}
		}

		return 1;
	}

	/**
	 * @return success : 1 fail : 0
	 */
	public static long insertStorage(LibraryDatabase handler,

			// Parameter
			int storageId, String title) throws Exception {

		// Fixes an empty password, order 3 and a count of 0, and writes the given storageId into
		// the key column instead of letting AUTOINCREMENT choose, so an id in use breaks the
		// primary key.
		String password = "";
		int order = 3; // Note : 강제

		int contentCount = 0;
		SQLiteDatabase db = null;

		return insertStorageRow(handler, db, storageId, title, password, order, contentCount);
	}

	// STORAGE PASSWORD

	/**
	 * @return success : 1 fail : 0
	 */
	public static long insertStorageWithPassword(LibraryDatabase handler,
			int storageId, /* Parameter */
			String title, String password) throws Exception {

		// Same as insertStorage except that the caller's password is stored.
		int order = 3; // Note : 강제

		int contentCount = 0;
		SQLiteDatabase db = null;

		return insertStorageRow(handler, db, storageId, title, password, order, contentCount);

	}

	// STORAGE QUERY

	/**
	 * @return All : return List<HashMap<String, String>> None : return null
	 */
	public static ArrayList findAllStorages(LibraryDatabase handler,
			SQLiteDatabase db) {

		// Returns all rows, or null for an empty table; a failed query is logged and raised as
		// NullPointerException.
		String sql = "";

		sql = "SELECT * FROM STORAGE_MASTER";

		ArrayList<HashMap<String, String>> list;
		try {
			list = handler.selectList(db, sql);
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw new NullPointerException();
		}
		if (list.size() == 0) {
			return null;
		} else {
			return list;
		}
	}

	/**
	 * @return One : return HashMap<String, String> None : return null
	 */
	public static HashMap findStorage(LibraryDatabase handler,
			SQLiteDatabase db,

			// parameter
			int storageId) {

		// The numeric id is concatenated unquoted; no match returns null.
		String sql = "";

		sql = "SELECT * FROM STORAGE_MASTER";
		sql += " WHERE SM_STORAGE_ID = " + storageId;

		ArrayList<HashMap<String, String>> list;
		try {
			list = handler.selectList(db, sql);
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw new NullPointerException();
		}
		if (list.size() == 0) {
			return null;
		} else {
			return list.get(0);
		}
	}

	/**
	 * The MAX aggregate always yields one row, so the result is a map whose "MAX" key holds the
	 * highest id; on an empty table that value comes from SQL NULL.
	 */
	public static HashMap findLastStorage(LibraryDatabase handler,
			SQLiteDatabase db) {

		String sql = "";

		sql = "SELECT MAX(SM_STORAGE_ID)";
		sql += " AS MAX";
		sql += " FROM STORAGE_MASTER";

		ArrayList<HashMap<String, String>> list;
		try {
			list = handler.selectList(db, sql);
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw new NullPointerException();
		}
		if (list.size() == 0) {
			return null;
		} else {
			return list.get(0);
		}
	}

	// 책장 비밀번호

	/**
	 * @return success : 1 fail : 0
	 */
	public static int updateStoragePassword(LibraryDatabase handler,
			int storageId,

			// Parameter
			String password) throws Exception {

		// Replaces only the password; SM_MOD_DATE keeps its old value.
		Date today = new Date();

		try {
			String sql = "";
			sql = "UPDATE STORAGE_MASTER SET SM_STORAGE_PASSWORD=" + SqlFormat.quote(password);
			sql += " WHERE";
			sql += "     SM_STORAGE_ID=" + storageId;

			if (handler.executeSql(null, sql)) {
				return 1;
			} else {
				return 0;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * @return success : 1; a failure throws
	 */
	public static int updateStorageTitle(LibraryDatabase handler, int storageId, String title) throws Exception {
		// Binds title and storageId as arguments, so a title containing quotes needs no escaping;
		// returns 1 whenever execSQL does not throw.
		try {
			handler.getDatabase().execSQL("UPDATE STORAGE_MASTER SET SM_STORAGE_TITLE=? WHERE SM_STORAGE_ID=?",
					new Object[] { title, storageId });
			return 1;
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}

	// STORAGE privateDAO

	private static long insertStorageRow(LibraryDatabase handler,
			SQLiteDatabase db, int storageId, String title, String password, int order, int contentCount) throws Exception {

		// Shared by both insert methods; one Date is formatted for both SM_REG_DATE and
		// SM_MOD_DATE, so a new row's two dates are equal.
		Date today = new Date();

		try {
			String sql = "";
			sql = "INSERT INTO STORAGE_MASTER(";
			sql += " SM_STORAGE_ID";
			sql += ",SM_STORAGE_TITLE";
			sql += ",SM_STORAGE_PASSWORD";
			sql += ",SM_STORAGE_ORDER";
			sql += ",SM_CONTENT_COUNT";
			sql += ",SM_REG_DATE";
			sql += ",SM_MOD_DATE";

			sql += ") VALUES(";
			sql += " " + storageId;
			sql += "," + SqlFormat.quote(title);
			sql += "," + SqlFormat.quote(password);
			sql += "," + order;
			sql += "," + contentCount;
			sql += "," + SqlFormat.formatDate(today);
			sql += "," + SqlFormat.formatDate(today);

			sql += ")";

			if (handler.executeSql(db, sql)) {
				return 1;
			} else {
				return 0;
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}

	// STORAGE CONTENT COUNT

	public static int decrementContentCount(LibraryDatabase handler,
			SQLiteDatabase db,

			// Parameter
			int storageId) throws Exception {

		// Subtracts inside SQL with no lower bound: a count of 0 becomes -1 after one call.
		Date today = new Date();

		try {
			String sql = "";
			sql = "UPDATE STORAGE_MASTER";
			sql += " SET SM_CONTENT_COUNT = SM_CONTENT_COUNT - 1";
			sql += " WHERE";
			sql += "     SM_STORAGE_ID=" + storageId;

			if (handler.executeSql(db, sql)) {
				return 1;
			} else {
				return 0;
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * @return success : 1 fail : 0
	 */
	public static int incrementContentCount(LibraryDatabase handler,
			SQLiteDatabase db,

			// Parameter
			int storageId) throws Exception {

		// Adds one inside SQL; a storageId with no row updates nothing.
		Date today = new Date();

		try {
			String sql = "";
			sql = "UPDATE STORAGE_MASTER";
			sql += " SET SM_CONTENT_COUNT = SM_CONTENT_COUNT + 1";
			sql += " WHERE";
			sql += "     SM_STORAGE_ID=" + storageId;

			if (handler.executeSql(db, sql)) {
				return 1;
			} else {
				return 0;
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}

	/**
	 * Sets an absolute value: setContentCount(handler, db, 2, 5) leaves storage 2 at 5 whatever it
	 * held.
	 */
	public static int setContentCount(LibraryDatabase handler,
			SQLiteDatabase db,

			// Parameter
			int storageId, int contentCount) throws Exception {

		Date today = new Date();

		try {
			String sql = "";
			sql = "UPDATE STORAGE_MASTER";
			sql += " SET SM_CONTENT_COUNT = " + contentCount;
			sql += " WHERE";
			sql += "     SM_STORAGE_ID=" + storageId;

			if (handler.executeSql(db, sql)) {
				return 1;
			} else {
				return 0;
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
			throw e;
		}
	}

}
