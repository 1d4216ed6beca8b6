/*
 * Keeps a SQLite database of two key-value tables, both created by onCreate when the database is
 * first opened. selectPopup reads the flag for an id and always returns at least one row. Callers
 * add a new id with insertPopup and change an existing one with updatePopup, since neither does
 * the other's job. dropXML deletes every xml_master row but keeps the table.
 */
package k.k.maruichi.Maruichi;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * アプリの設定 DB: ポップアップ表示設定 (popup) と XML マスター (xml_master)
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "maruichi.db";
	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE popup (id TEXT PRIMARY KEY, popup TEXT)");
		db.execSQL("CREATE TABLE xml_master (name TEXT PRIMARY KEY, xml TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * ポップアップ設定を読む。保存がなければ popup が "" の 1 行。
	 */
	public ArrayList<HashMap<String, String>> selectPopup(String id) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		Cursor cursor = getReadableDatabase().rawQuery("SELECT id, popup FROM popup WHERE id = ?", new String[] { id });
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("id", cursor.getString(0));
			row.put("popup", cursor.getString(1));
			rows.add(row);
		}
		cursor.close();
		// With no stored row, the fallback row lets callers read get(0) without an emptiness
		// check. Its empty popup value tells "never stored" apart from the stored flags "1" and
		// "0".
		if (rows.isEmpty()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("id", id);
			row.put("popup", "");
			rows.add(row);
		}
		return rows;
	}

	/**
	 * @param register id と flg (1: 表示する、0: 表示しない)
	 */
	public void insertPopup(HashMap<String, String> register) {
		ContentValues values = new ContentValues();
		values.put("id", register.get("id"));
		// The map's flg value goes into the popup column. For an id that already exists, insert
		// hits the primary key and returns -1 instead of replacing the row, so existing ids need
		// updatePopup.
		values.put("popup", register.get("flg"));
		getWritableDatabase().insert("popup", null, values);
	}

	public void updatePopup(HashMap<String, String> register) {
		ContentValues values = new ContentValues();
		values.put("popup", register.get("flg"));
		// Changes only a row that already exists; for an unknown id, nothing is written.
		getWritableDatabase().update("popup", values, "id = ?", new String[] { register.get("id") });
	}

	/**
	 * XML マスターを空にする
	 */
	public void dropXML() {
		getWritableDatabase().delete("xml_master", null, null);
	}
}
