/*
 * Has no layout of its own: all the work runs in onCreate, which reports by toast and finishes the
 * activity before it is shown.
 */
package ixvilor.movil.siafepol;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Uploads the polygons closed on the device (status 2) as insertaLocal does, sets the accepted
 * ones to status 1 and says how many went up.
 */
public class SubirDatos extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FuncionesGenerales func = new FuncionesGenerales(getApplicationContext());
		DBHelper dbH = new DBHelper(getApplicationContext(), "db_SiafePol", null, 3);
		Cursor c = dbH.selectClavesPorStatus(2);
		// The network is checked before the pending count, so being offline with rows pending
		// still shows the no-connection message.
		if (!func.isOnline()) {
			func.alert(getString(R.string.msg_sin_conexion));
		} else if (c.getCount() == 0) {
			func.alert(getString(R.string.msg_sin_pendientes));
		} else {
			int subidos = 0;
			while (c.moveToNext()) {
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// Column 0 is the id, sent as id_bd_cel as insertaLocal does.
				for (int i = 1; i < c.getColumnCount(); i++) {
					params.add(new BasicNameValuePair(c.getColumnName(i), c.getString(i)));
				}
				params.add(new BasicNameValuePair("id_bd_cel", c.getString(0)));
				JSONObject res = func.getJSONFromUrl("https://server.example/android.php/SiafePol/guardaRegistro", params);
				// The row is marked only when success is 1 and msg is Insertado. Any other reply,
				// or null from a failed call, leaves the row at status 2 for the next run.
				if (res != null && res.optInt("success") == 1 && res.optString("msg").equals("Insertado")) {
					List<NameValuePair> params2 = new ArrayList<NameValuePair>();
					params2.add(new BasicNameValuePair("status", "1"));
					if (dbH.modificar(c.getInt(0), params2)) {
						subidos++;
					}
				}
			}
			// subidos counts only the rows whose status update also succeeded, set against all
			// pending rows: two sent and one accepted shows 1 of 2.
			func.alert(getString(R.string.msg_subidos, subidos, c.getCount()));
		}
		c.close();
		finish();
	}
}
