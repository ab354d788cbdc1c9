/*
 * Replaces the whole contents of one local table with data fetched from the server.
 * updateTable(...) must be called first to set the table name and the Registro used for context
 * and system services. update() then posts the app name, table, device id and response format,
 * checks the JSON reply, and runs the returned query inside a transaction after deleting every
 * existing row. Every failure, including a JSONException, is reported through an alert and yields
 * false.
 */
package ixvilor.movil.siafepol;

import android.database.sqlite.SQLiteException;
import android.telephony.TelephonyManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class updateTable {

	private String tabla;
	private FuncionesGenerales func;
	private Registro act;
	private DBHelper dbH;
	
	/**
	 * Not a constructor, since it returns void: it must run before update(), which otherwise has
	 * no act or tabla to use.
	 */
	public void updateTable(String tabla, Registro act) {
		this.tabla = tabla;
		this.act = act;
	}
	
	public boolean update() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		dbH = new DBHelper(act.getApplicationContext(), "db_SiafePol", null, 3); 
		if (func == null) {
			func = new FuncionesGenerales(act.getApplicationContext());
		}
		TelephonyManager mngr = (TelephonyManager) act.getSystemService( act.TELEPHONY_SERVICE );
		
		params.add(new BasicNameValuePair("app", "SiafePol"));
		params.add(new BasicNameValuePair("tabla", tabla));
		params.add(new BasicNameValuePair("imei", mngr.getDeviceId()));
		params.add(new BasicNameValuePair("response", "JSON"));
		String url = "https://server.example/app_nuevo/android.php/SiafePol/get_info/8";
		try {
			if (func.isOnline()) {
				JSONObject jObj = func.getJSONFromUrl(url, params);
				if (jObj != null && jObj.has("success") && !jObj.isNull("success")
						&& jObj.getInt("success") == 1 && jObj.has("msg") && !jObj.isNull("success") 
						&& jObj.getString("msg").compareTo("OK") == 0) {
					String qry = jObj.getString("qry");
					//ACTUALIZAR BD
					try {
						// The delete and the returned query succeed or fail together. The
						// transaction is marked successful only after both, and the finally block
						// ends it either way, so an early return leaves the old rows in place.
						dbH.getWritableDatabase().beginTransaction();
						if ( dbH.execute("DELETE FROM " + tabla)) {
							if (dbH.execute(qry) ) {
								dbH.getWritableDatabase().setTransactionSuccessful();
								func.alert("Tabla " + tabla + " actualizada");
								dbH.selectFromTabla(tabla).close();
							}else {
								func.alert("Hubo un error al actualizar, intente de nuevo...");
								return false;
							}
						} else {
							func.alert("Hubo un error al limpiar la tabla, intente de nuevo...");
							return false;
						}
					} catch (SQLiteException e) {
						func.alert(e.getMessage());
						return false;
					} finally {
						dbH.getWritableDatabase().endTransaction();
					}
				}else {
					func.alert("Hubo un error al obtener los datos, intente de nuevo");
					return false;
				}
			}else {
				func.alert("Por favor compruebe su conexion a Internet");
				return false;
			}
		} catch (JSONException e) {
			func.alert(e.getMessage());
			return false;
		}
		return true;
	}

}
