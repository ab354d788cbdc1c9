/*
 * Lists the records returned by dbH.selectClavesPorStatus(3), showing column 9 of each row. When
 * one is tapped, its column-0 id goes back to the calling activity as the "id_registro" extra with
 * RESULT_OK. With no matching rows it only shows an alert and leaves the list empty.
 */
package ixvilor.movil.siafepol;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class cargarArchivo extends Activity {

	/**
	 * Parallel to datos: the entry at a list position holds the id of the row shown at that
	 * position.
	 */
	int[] ids;
	String[] datos;
	DBHelper dbH;
	FuncionesGenerales func;
	
	ListView lv;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.cargar_archivo);
		func = new FuncionesGenerales(getApplicationContext());
		dbH = new DBHelper(getApplicationContext(), "db_SiafePol", null, 3);
		lv = (ListView) findViewById(R.id.listArchivos);
		Cursor c = dbH.selectClavesPorStatus(3);
		
		if (c.moveToFirst()) {
			int i = 0;
			datos = new String[c.getCount()];
			ids = new int[c.getCount()];
			do {
				datos[i] = c.getString(9);
				ids[i++] = c.getInt(0);
			} while (c.moveToNext());
			// The adapter keeps the order of datos, so a clicked position indexes straight into
			// ids.
			lv.setAdapter(new ArrayAdapter< String>(this,android.R.layout.simple_list_item_1,datos));
			lv.setOnItemClickListener( new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					Intent i = new Intent();
					i.putExtra("id_registro", ids[position]);
					setResult(RESULT_OK , i);
					finish();
					
				}});
		}else{
			func.alert(getString(R.string.msg_error_cero_registros));
		}
		c.close();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.cargar_archivo, menu);
		return true;
	}

}
