/*
 * Wraps SQLite access to the single registro table. Callers pass column and value pairs to insert
 * or update a row by id, and get back cursors that they must close.
 */
package ixvilor.movil.siafepol;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Local store of the records. The columns follow the order of Constants.SYS_FIELDS, which
 * setPolyAnterior and cargarArchivo read by position.
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Ids autoincrement, so an id is never reused after a delete; status is the only INTEGER
		// column besides id, and every other value is stored as text.
		db.execSQL("CREATE TABLE registro (id INTEGER PRIMARY KEY AUTOINCREMENT, imei TEXT, fecha TEXT, "
				+ "fechaHora TEXT, lon TEXT, lat TEXT, accuracy TEXT, updated TEXT, status INTEGER, clave TEXT, "
				+ "referencia TEXT, poly_punto TEXT, poly_lon TEXT, poly_lat TEXT, poly_acc TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Raising the version passed to the constructor discards every stored row, so all callers
		// keep the same number (3).
		db.execSQL("DROP TABLE IF EXISTS registro");
		onCreate(db);
	}

	private ContentValues toValues(List<NameValuePair> params) {
		ContentValues values = new ContentValues();
		// A name given twice keeps its last value, because put replaces the earlier entry.
		for (NameValuePair p : params) {
			values.put(p.getName(), p.getValue());
		}
		return values;
	}

	public long insertar(List<NameValuePair> params) {
		// Returns the new row id, or -1 when SQLite rejects the insert.
		return getWritableDatabase().insert("registro", null, toValues(params));
	}

	public boolean modificar(int id, List<NameValuePair> params) {
		// True only when a row with that id existed and was changed, so an unknown id gives false.
		return getWritableDatabase().update("registro", toValues(params), "id = ?",
				new String[] { String.valueOf(id) }) > 0;
	}

	public Cursor selectRecordFromID(String id) {
		return getReadableDatabase().rawQuery("SELECT * FROM registro WHERE id = ?", new String[] { id });
	}

	public Cursor selectClavesPorStatus(int status) {
		return getReadableDatabase().rawQuery("SELECT * FROM registro WHERE status = ?",
				new String[] { String.valueOf(status) });
	}

	public boolean execute(String sql) {
		try {
			getWritableDatabase().execSQL(sql);
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	public Cursor selectFromTabla(String tabla) {
		return getReadableDatabase().rawQuery("SELECT * FROM " + tabla, null);
	}
}
