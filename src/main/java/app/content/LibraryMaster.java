/*
 * Stores and reads the rows of the DBT_LIBRARY_MASTER table, one row per library keyed by LM_ID,
 * with its display settings, site URL and login state (LM_LOGIN_YN, LM_MEM_SEQ, LM_LOGIN_ID). Each
 * static method builds its SQL by string concatenation, passes every value through SqlFormat.quote
 * (or SqlFormat.quoteUrl for the site URL), and runs it through the LibraryDatabase handler. Write
 * methods turn executeSql's boolean into 1 or 0, and they log and rethrow any exception. Read
 * methods return null when no row matches, and they log any failure and raise a
 * NullPointerException. Delete and insert work on a caller-supplied SQLiteDatabase, while the
 * update methods hand null to executeSql.
 */
package app.content;

import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import java.util.ArrayList;
import java.util.HashMap;

import app.database.BaseDao;
import app.database.LibraryDatabase;
import app.database.SqlFormat;
import app.log.ErrorLogger;

public abstract class LibraryMaster extends BaseDao {

	/**
	 * Holds the table's DDL; every query below spells the column names as literals, so a renamed
	 * column must be changed in each of them.
	 */
	public static abstract class LibraryMasterSchema implements BaseColumns {

		/**
		 * Returns a one-element array holding the CREATE TABLE statement built up in sql[0]. LM_ID
		 * is the key, so lookups by id match at most one row; LM_TITLE, LM_HMAC_KEY and
		 * LM_SITE_URL must be non-null.
		 */
		public static String[] getCreateStatements() {

			String sql[] = {"CREATE TABLE DBT_LIBRARY_MASTER ("};

			sql[0] = sql[0] + " \"LM_ID\" TEXT PRIMARY KEY NOT NULL UNIQUE";
			sql[0] += ",\"LM_TITLE\" TEXT NOT NULL";
			sql[0] += ",\"LM_HMAC_KEY\" TEXT NOT NULL";
			sql[0] += ",\"LM_LOGO_URL\" TEXT";
			sql[0] += ",\"LM_SITE_URL\" TEXT NOT NULL";

			sql[0] += ",\"LM_GNB_COLOR\" TEXT";
			sql[0] += ",\"LM_TITLE_COLOR\" TEXT";
			sql[0] += ",\"LM_ROLLOVER_COLOR\" TEXT";
			sql[0] += ",\"LM_ROLLOUT_COLOR\" TEXT";

			sql[0] += ",\"LM_LOGIN_YN\" TEXT";
			sql[0] += ",\"LM_MEM_SEQ\" TEXT";
			sql[0] += ",\"LM_CLOSING_YN\" TEXT";
			sql[0] += ",\"LM_APP_DISP_YN\" TEXT";
			sql[0] += ",\"LM_LOGIN_ID\" TEXT";
			sql[0] += ",\"LM_ETC_INFO\" TEXT";
			sql[0] += ",\"LM_GBI_YN\" TEXT";
			sql[0] += ",\"LM_LOGIN_UI\" TEXT";
			sql[0] += ",\"LM_LOGIN_UI_LABEL\" TEXT";
			sql[0] = sql[0] + ")";

			return sql;
		}
	}

	// 비로그인 도서관만 삭제
	/**
	 * @return success : 1 fail : 0
	 */
	public static int deleteNonLoginLibraries(LibraryDatabase handler,
			SQLiteDatabase db) throws Exception {

		// Removes only rows whose LM_LOGIN_YN is exactly 'N'; by SQL comparison rules a row
		// holding NULL or any other value stays. The 1 or 0 comes from executeSql, not from a row
		// count.
		try {
			// MAIN LOGIC
			String sql = "";
			String loginYnN = "N";

			sql = "DELETE FROM DBT_LIBRARY_MASTER";
			sql += " WHERE LM_LOGIN_YN = " + SqlFormat.quote(loginYnN);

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
	 * Deletes the row whose LM_ID equals libraryId; the result mirrors executeSql's boolean, not
	 * whether a row existed.
	 */
	public static int deleteLibrary(LibraryDatabase handler,
			SQLiteDatabase db,

			// Parameter
			String libraryId) throws Exception {

		try {
			// MAIN LOGIC
			String sql = "";

			sql = "DELETE FROM DBT_LIBRARY_MASTER";
			sql += " WHERE LM_ID = " + SqlFormat.quote(libraryId);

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
	 * Empties the whole table with no WHERE clause, including logged-in libraries, unlike
	 * deleteNonLoginLibraries.
	 */
	public static int deleteAllLibraries(LibraryDatabase handler,
			SQLiteDatabase db) throws Exception {

		try {
			// MAIN LOGIC
			String sql = "";

			sql = "DELETE FROM DBT_LIBRARY_MASTER";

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
	 * Inserts a full row; the eighteen values are appended in the same order as the column list
	 * above, so a new column must go at the same position in both lists. A libraryId already
	 * stored breaks the LM_ID key, and the method passes on whatever executeSql does then, a 0 or
	 * a rethrown exception.
	 */
	public static int insertLibrary(LibraryDatabase handler,
			SQLiteDatabase db,

			// Parameter
			String libraryId, String title, String hmacKey, String logoUrl,
			String libraryUrl, String gnbColor, String titleColor,
			String rolloverColor, String rolloutColor, String loginYn,
			String memSeq, String closingYn, String appDispYn, String loginId,
			String etcInfo, String gbiYn, String loginUi, String loginUiLabel)
			throws Exception {

		try {
			// MAIN LOGIC
			String sql = "";
			sql = "INSERT INTO DBT_LIBRARY_MASTER(";
			sql += " LM_ID";
			sql += ",LM_TITLE";
			sql += ",LM_HMAC_KEY";
			sql += ",LM_LOGO_URL";
			sql += ",LM_SITE_URL";

			sql += ",LM_GNB_COLOR";
			sql += ",LM_TITLE_COLOR";
			sql += ",LM_ROLLOVER_COLOR";
			sql += ",LM_ROLLOUT_COLOR";

			sql += ",LM_LOGIN_YN";
			sql += ",LM_MEM_SEQ";
			sql += ",LM_CLOSING_YN";
			sql += ",LM_APP_DISP_YN";
			sql += ",LM_LOGIN_ID";

			sql += ",LM_ETC_INFO";
			sql += ",LM_GBI_YN";
			sql += ",LM_LOGIN_UI";
			sql += ",LM_LOGIN_UI_LABEL";

			sql += ") VALUES(";
			sql += SqlFormat.quote(libraryId);
			sql += ("," + SqlFormat.quote(title));
			sql += ("," + SqlFormat.quote(hmacKey));
			sql += ("," + SqlFormat.quote(logoUrl));
			sql += ("," + SqlFormat.quoteUrl(libraryUrl));

			sql += ("," + SqlFormat.quote(gnbColor));
			sql += ("," + SqlFormat.quote(titleColor));
			sql += ("," + SqlFormat.quote(rolloverColor));
			sql += ("," + SqlFormat.quote(rolloutColor));
			sql += ("," + SqlFormat.quote(loginYn));

			sql += ("," + SqlFormat.quote(memSeq));
			sql += ("," + SqlFormat.quote(closingYn));
			sql += ("," + SqlFormat.quote(appDispYn));
			sql += ("," + SqlFormat.quote(loginId));
			sql += ("," + SqlFormat.quote(etcInfo));

			sql += ("," + SqlFormat.quote(gbiYn));
			sql += ("," + SqlFormat.quote(loginUi));
			sql += ("," + SqlFormat.quote(loginUiLabel));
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

	/**
	 * True only when one row matches both the library id and the member sequence, so a library
	 * stored under another LM_MEM_SEQ counts as absent. A failed query surfaces as
	 * NullPointerException, not false.
	 */
	public static boolean hasLibrary(LibraryDatabase handler, SQLiteDatabase db,

	// Parameter
			String libraryId, String memSeq) {

		try {
			// MAIN LOGIC
			String sql = "";

			sql = "SELECT * FROM DBT_LIBRARY_MASTER";
			sql += " WHERE LM_ID=" + SqlFormat.quote(libraryId);
			sql += " AND LM_MEM_SEQ=" + SqlFormat.quote(memSeq);

			ArrayList<HashMap<String, String>> list = handler.selectList(db,
					sql);
			if (list.size() == 0) {
				return false;
			} else {
				return true;
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
			throw new NullPointerException();
		}

	}

	/**
	 * @return All : return List<HashMap<String, String>> None : return null
	 */
	public static ArrayList findAllLibraries(LibraryDatabase handler,
			SQLiteDatabase db) {

		// Returns every row as column-name-to-value maps; an empty table gives null instead of an
		// empty list, so callers must test for null.
		try {
			// MAIN LOGIC
			String sql = "";

			sql = "SELECT * FROM DBT_LIBRARY_MASTER";

			ArrayList<HashMap<String, String>> list = handler.selectList(db,
					sql);
			if (list.size() == 0) {
				return null;
			} else {
				return list;
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw new NullPointerException();
		}
	}

	/**
	 * Returns the single row for libraryId, or null when it is not stored.
	 */
	public static HashMap findLibrary(LibraryDatabase handler,
			SQLiteDatabase db, String libraryId) {

		try {
			// MAIN LOGIC
			String sql = "";

			sql = "SELECT * FROM DBT_LIBRARY_MASTER";
			sql += " WHERE LM_ID=" + SqlFormat.quote(libraryId);

			ArrayList<HashMap<String, String>> list = handler.selectList(db,
					sql);
			if (list.size() == 0) {
				return null;
			} else {
				return list.get(0);
			}
		} catch (Exception e) {
			ErrorLogger.log(e);
			throw new NullPointerException();
		}
	}

	/**
	 * @return All : return List<HashMap<String, String>> None : return null
	 */
	public static ArrayList findAppDisplayedLibraries(
			LibraryDatabase handler, SQLiteDatabase db) {

		// Selects rows with LM_APP_DISP_YN = 'Y'; no match gives null.
		try {
			// MAIN LOGIC
			String sql = "";
			String yn = "Y";

			sql = "SELECT * FROM DBT_LIBRARY_MASTER";
			sql += " WHERE LM_APP_DISP_YN=" + SqlFormat.quote(yn);

			ArrayList<HashMap<String, String>> list = handler.selectList(db,
					sql);
			if (list.size() == 0) {
				return null;
			} else {
				return list;
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
			throw new NullPointerException();
		}
	}

	/**
	 * 로그인 도서관 보여주기
	 *
	 * @return All : return List<HashMap<String, String>> None : return null
	 */
	public static ArrayList findLoginLibraries(LibraryDatabase handler,
			SQLiteDatabase db) {

		// Selects rows with LM_LOGIN_YN = 'Y'; a row holding neither 'Y' nor 'N' is found neither
		// here nor by deleteNonLoginLibraries.
		try {
			// MAIN LOGIC
			String sql = "";
			String yn = "Y";

			sql = "SELECT * FROM DBT_LIBRARY_MASTER";
			sql += " WHERE LM_LOGIN_YN=" + SqlFormat.quote(yn);

			ArrayList<HashMap<String, String>> list = handler.selectList(db,
					sql);

			if (list.size() == 0) {
				return null;
			} else {
				return list;
			}

		} catch (Exception e) {
			ErrorLogger.log(e);
			throw new NullPointerException();
		}
	}

	/**
	 * Changes only LM_MEM_SEQ, leaving LM_LOGIN_YN and LM_LOGIN_ID as they were; no database is
	 * passed in, so null goes to executeSql.
	 */
	public static int updateMemSeq(LibraryDatabase handler,

			// Parameter
			String libraryId, String memSeq) throws Exception {

		try {
			// MAIN LOGIC
			String sql = "";
			sql = "UPDATE DBT_LIBRARY_MASTER";
			sql += " SET LM_MEM_SEQ=" + SqlFormat.quote(memSeq);
			sql += " WHERE";
			sql += "     LM_ID=" + SqlFormat.quote(libraryId);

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
	 * Writes the three login columns in one statement, so the flag read by findLoginLibraries and
	 * the sequence matched by hasLibrary change together.
	 */
	public static int updateLoginInfo(LibraryDatabase handler,

			// Parameter
			String libraryId, String loginYn, String memSeq, String loginId)
			throws Exception {

		try {
			// MAIN LOGIC
			String sql = "";
			sql = "UPDATE DBT_LIBRARY_MASTER";
			sql += " SET LM_LOGIN_YN=" + SqlFormat.quote(loginYn);
			sql += " \t , LM_MEM_SEQ=" + SqlFormat.quote(memSeq);
			sql += " \t , LM_LOGIN_ID=" + SqlFormat.quote(loginId);

			sql += " WHERE";
			sql += "     LM_ID=" + SqlFormat.quote(libraryId);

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
	 * Overwrites every column except LM_ID, LM_LOGIN_YN, LM_MEM_SEQ and LM_LOGIN_ID, so the login
	 * state survives a details update.
	 */
	public static int updateLibraryDetails(LibraryDatabase handler,

			// Parameter
			String libraryId, String title, String hmacKey, String logoUrl,
			String libraryUrl, String gnbColor, String titleColor,
			String rolloverColor, String rolloutColor, String closingYn,
			String appDispYn, String etcInfo, String gbiYn, String loginUi,
			String loginUiLabel) throws Exception {

		try {
			// MAIN LOGIC
			String sql = "";
			sql = "UPDATE DBT_LIBRARY_MASTER";
			sql += " SET LM_TITLE=" + SqlFormat.quote(title);
			sql += " \t , LM_HMAC_KEY=" + SqlFormat.quote(hmacKey);
			sql += " \t , LM_LOGO_URL=" + SqlFormat.quote(logoUrl);
			sql += " \t , LM_SITE_URL=" + SqlFormat.quoteUrl(libraryUrl);

			sql += " \t , LM_GNB_COLOR=" + SqlFormat.quote(gnbColor);
			sql += " \t , LM_TITLE_COLOR=" + SqlFormat.quote(titleColor);
			sql += " \t , LM_ROLLOVER_COLOR=" + SqlFormat.quote(rolloverColor);
			sql += " \t , LM_ROLLOUT_COLOR=" + SqlFormat.quote(rolloutColor);

			sql += " \t , LM_CLOSING_YN=" + SqlFormat.quote(closingYn);
			sql += " \t , LM_APP_DISP_YN=" + SqlFormat.quote(appDispYn);
			sql += " \t , LM_ETC_INFO=" + SqlFormat.quote(etcInfo);
			sql += " \t , LM_GBI_YN=" + SqlFormat.quote(gbiYn);
			sql += " \t , LM_LOGIN_UI=" + SqlFormat.quote(loginUi);
			sql += " \t , LM_LOGIN_UI_LABEL=" + SqlFormat.quote(loginUiLabel);

			sql += " WHERE";
			sql += "     LM_ID=" + SqlFormat.quote(libraryId);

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
	 * Stores the loginUiUrl argument in LM_SITE_URL, quoted with quoteUrl as insertLibrary quotes
	 * the same column; nothing else changes.
	 */
	public static int updateSiteUrl(LibraryDatabase handler,
			// Parameter
			String libraryId, String loginUiUrl) throws Exception {

		try {
			// MAIN LOGIC
			String sql = "";
			sql = "UPDATE DBT_LIBRARY_MASTER";
			sql += " SET LM_SITE_URL=" + SqlFormat.quoteUrl(loginUiUrl);

			sql += " WHERE";
			sql += " LM_ID=" + SqlFormat.quote(libraryId);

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

}
