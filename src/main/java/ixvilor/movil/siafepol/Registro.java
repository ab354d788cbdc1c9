/*
 * Records a polygon of GPS fixes under a key the user types in, saves it locally through DBHelper
 * and, when online, posts it to a remote endpoint. The methods share static state in Constants:
 * SYS_FIELDS names each column, SYS_VALUES holds the current record's value at the same index, and
 * vLat, vLon, vAcc and vPoints hold the points in order. GPS fixes refresh the lat, lon and
 * accuracy values and enable the save-point button only when accuracy is within
 * Constants.MIN_ACCURACY. fnSavePoint appends a point and writes the record with status "3";
 * fnSavePoly writes it with status "2", then tries the upload and sets status "1" on an accepted
 * reply. setDefaults resets everything for a new record, and setPolyAnterior reloads the record
 * chosen in the activity that cargarArchivo starts.
 */
package ixvilor.movil.siafepol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Registro extends Activity {
	int codeForCargar;
	private DBHelper dbH ;
	/**
	 * True only while the last fix's accuracy is at or below Constants.MIN_ACCURACY; fnSavePoint
	 * refuses to add a point while it is false.
	 */
	boolean hasAccuracy;
	/**
	 * Becomes true when the key field is locked after the first save-point press, or when a stored
	 * record is reloaded.
	 */
	boolean hasKey=false;
	ArrayList<Integer> checkIDS;
	ArrayList<Integer> checkCHK;
	ArrayList<Integer> checkVAL; 
	String HTML;
	TextView lblInfo;
	TextView lblNames;
	TextView txtAcc;
	TextView txtLat;
	TextView txtLon;
	EditText txtDatos;
	EditText txtClave;
	EditText txtReferencia;
	Button btnGlobal;
	/**
	 * Row id returned by the activity started with request code 1.
	 */
	int registroActivo;
	WebView wb;
	private FuncionesGenerales func ;
	/**
	 * Accuracy of the latest fix in meters, as Location.getAccuracy reports it; it starts at 10000
	 * until the first fix arrives and is not reset by setDefaults.
	 */
	float accuracy=10000;
	LocationManager mlocManager;
	LocationListener mlocListener;
	private updateTable updT;
	/**
	 * Display format with at most five decimals, so a latitude of 19.4326077 shows as 19.43261;
	 * the stored values keep full precision.
	 */
	DecimalFormat format = new DecimalFormat("#.#####");
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_main);
			// Lifts the main-thread checks so the synchronous database writes and the upload call
			// in insertaLocal can run on the UI thread.
			if (android.os.Build.VERSION.SDK_INT > 9) {
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
			mlocManager = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
			mlocListener = new MyLocationListener();
			// GPS only, with zero minimum time and distance, so every fix reaches the listener;
			// onDestroy removes it.
			mlocManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
			
			func = new FuncionesGenerales(getApplicationContext());
			dbH = new DBHelper(getApplicationContext(), "db_SiafePol", null, 3);
			// Needs the layout set above because it looks up views. Any exception in this block is
			// only printed.
			setDefaults();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	protected void onDestroy() {
		mlocManager.removeUpdates(mlocListener);
		super.onDestroy();
	}
	

	private void setDefaults() {
		int icount = 0;
		// This order fixes the index of each value in SYS_VALUES. The save methods send the fields
		// from index 1 in this order, and setPolyAnterior reads cursor columns by these same
		// positions.
		Constants.SYS_FIELDS[icount] = "id"; icount++;
        Constants.SYS_FIELDS[icount] = "imei"; icount++;
        Constants.SYS_FIELDS[icount] = "fecha"; icount++;
        Constants.SYS_FIELDS[icount] = "fechaHora"; icount++;
        Constants.SYS_FIELDS[icount] = "lon"; icount++;
        Constants.SYS_FIELDS[icount] = "lat"; icount++;
        Constants.SYS_FIELDS[icount] = "accuracy"; icount++;
        Constants.SYS_FIELDS[icount] = "updated"; icount++;
        Constants.SYS_FIELDS[icount] = "status"; icount++;
        Constants.SYS_FIELDS[icount] = "clave"; icount++;
        Constants.SYS_FIELDS[icount] = "referencia"; icount++;
        Constants.SYS_FIELDS[icount] = "poly_punto"; icount++;
        Constants.SYS_FIELDS[icount] = "poly_lon"; icount++;
        Constants.SYS_FIELDS[icount] = "poly_lat"; icount++;
        Constants.SYS_FIELDS[icount] = "poly_acc"; icount++;
        hasAccuracy=false;
        checkAccuracy();
        // Assumes SYS_VALUES is at least as long as SYS_FIELDS; every value becomes "" before imei
        // and id are set.
        for(int i=0;i<Constants.SYS_FIELDS.length;i++){
        	Constants.SYS_VALUES[i]="";
        }
        TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("imei")]=telephonyManager.getDeviceId();
		// An id of "-1" marks a record not yet inserted; the save methods test id < 0 to choose
		// insertar over modificar.
		Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]="-1";
        // These locals hide the fields of the same names, which stay unassigned here.
        TextView txtLat = (TextView) findViewById(R.id.txtLat);
		TextView txtLon = (TextView) findViewById(R.id.txtLon);
		TextView txtAcc = (TextView) findViewById(R.id.txtAcc);		
		txtLat.setText("");
		txtLon.setText("");
		txtAcc.setText("");
		btnGlobal= (Button)findViewById(R.id.btnSavePoint);
		wb = (WebView) findViewById(R.id.webView);
		wb.setBackgroundColor(0x00000000);
		wb.setVerticalScrollBarEnabled(true);
		wb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		Constants.vLat.clear();
		Constants.vLon.clear();
		Constants.vAcc.clear();
		Constants.vPoints.clear();
		// Redraws the table, now empty because the vectors were just cleared.
		setHtmlVal();
		txtClave = (EditText) findViewById(R.id.txtClave);
		txtClave.setText("");
		txtClave.setEnabled(true);
		txtClave.setClickable(true);
		hasKey=false;
		txtReferencia=(EditText)findViewById(R.id.txtReferencia);
		txtReferencia.setText("");
		txtReferencia.setEnabled(true);
		txtReferencia.setClickable(true);
		// Disables the save-point button whatever checkAccuracy decided above; the next fix within
		// range or onProviderEnabled turns it back on.
		habilitar(false);
		setMsg("");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main_menu, menu);
		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean retorna = true;
        try{
	        switch (item.getItemId()) {
	        case R.id.optCargarArchivo:
	        	cargarArchivo();
	            break;
	        case R.id.optSubir:
	        	subirDatos();
	            break;
	        case R.id.optCrearKML:
	        	// Status 1 is what insertaLocal sets once the server accepts a record, so only
	        	// uploaded polygons go into the KML.
	        	Cursor c=dbH.selectClavesPorStatus(1);
	        	File path = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DOWNLOADS);
	        	String filename="poligonos.kml";
	        	func.creaKML(c,filename);
	        	c.close();
	        	
	        	Intent sharingIntent = new Intent(Intent.ACTION_SEND);
	        	 
	        	// The share only goes ahead if a readable file with this name exists in the public
	        	// Downloads folder after creaKML; otherwise an alert is shown.
	        	File f = new File(path, filename);
	        	if(f.canRead()){
		        	Uri kmlUri = Uri.fromFile(f);
		
		
		        	sharingIntent.setType("text/xml");
		        	sharingIntent.putExtra(Intent.EXTRA_STREAM, kmlUri);
		        	sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		        	startActivity(Intent.createChooser(sharingIntent,"Compartir KML usando:"));
	        	}else{
	        		func.alert("No se puede leer");
	        	}
	        	break;
	        case R.id.optSalir:
	            this.finish();
	            // Kills the process after finish, which also discards the static state held in
	            // Constants.
	            android.os.Process.killProcess(android.os.Process.myPid());
	            break;
	        default:
	            retorna = super.onOptionsItemSelected(item);
	            break;
	        }
        }catch(Exception e){
        	// Any failure in a menu action falls back to the default handling of the item.
        	e.printStackTrace();
        	retorna = super.onOptionsItemSelected(item);
        }
        return retorna;
    }
	
	private void cargarArchivo(){
		Intent viewIntent = new Intent(getApplicationContext(),cargarArchivo.class);
    	// Request code 1 is the only one onActivityResult acts on.
    	startActivityForResult(viewIntent, 1);
    }
	private void subirDatos(){
		Intent viewIntent = new Intent(getApplicationContext(),SubirDatos.class);
		// Request code 2 has no result handling; onActivityResult ignores it.
		startActivityForResult(viewIntent, 2);
	}
	private void checkAccuracy(){
		btnGlobal= (Button)findViewById(R.id.btnSavePoint);
		// The test is inclusive, so a fix exactly at the limit enables saving.
		if(accuracy<=Constants.MIN_ACCURACY){
			hasAccuracy=true;
			habilitar(true);
		}else{
			hasAccuracy=false;
			habilitar(false);
		}
		
	}
	public void habilitar(boolean ac){
		btnGlobal= (Button)findViewById(R.id.btnSavePoint);
		btnGlobal.setClickable(ac);
		btnGlobal.setEnabled(ac);
	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    
		switch(requestCode) {
		    case (1) : {
		        if (resultCode == Activity.RESULT_OK) {
		        	// The chosen record's row id comes back in the "id_registro" extra, with -1
		        	// when the extra is absent.
		        	registroActivo=data.getIntExtra("id_registro",-1);
		        	setPolyAnterior(registroActivo);
		        }
		        break;
		    }
		    default:{
		    	break;
		    }
		}
	}
	
	@SuppressLint({ "SimpleDateFormat", "NewApi" })
	private boolean checkSavePoint(){
		// The key field works as a small state machine: empty means unlocked, and non-empty and
		// disabled means locked. A save-point press on a non-empty, enabled field locks it and
		// stores it as clave.
		boolean hasNewData=false;
		txtClave = (EditText) findViewById(R.id.txtClave);
		txtReferencia=(EditText)findViewById(R.id.txtReferencia);
		
		// Key already locked: there is new data only if any of lat, lon or accuracy differs, as a
		// string, from the point saved last. The strings match for the same fix because the saved
		// values are parsed back with Double.valueOf; a float accuracy of 3.7 is stored as "3.7",
		// read back as 3.7 and printed again as "3.7".
		if(!txtClave.getText().toString().trim().equals("") && !txtClave.isEnabled()){
			if (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")].compareTo(String.valueOf(Constants.lastLatitud))!=0 ||
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")].compareTo(String.valueOf(Constants.lastLongitud))!=0 ||
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")].compareTo(String.valueOf(Constants.lastAccuracy))!=0){
				hasNewData=true;
				
				setMsg("");
			}else{
				setMsg(getString(R.string.msg_esperando));
			}
		}	
		
		// An empty key cancels any result above, unlocks the field and prompts for a key.
		if(txtClave.getText().toString().trim().equals("")){
			hasNewData=false;
			txtClave.setClickable(true);
			txtClave.setEnabled(true);
			hasKey=false;
			
			setMsg(getString(R.string.msg_establezca_clave));
		}else{
			try{
				// First press with a key typed: locks the field before the location check, so the
				// block above, which needs a disabled field, never runs on the same press.
				if(!txtClave.getText().toString().trim().equals("") && txtClave.isEnabled()){
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("clave")]=txtClave.getText().toString();
					txtClave.setClickable(false);
					txtClave.setEnabled(false);
					hasKey=true;			
					setMsg("");
					
					if(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")].compareTo(String.valueOf(Constants.lastLatitud))!=0 ||
							Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")].compareTo(String.valueOf(Constants.lastLongitud))!=0 ||
							Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")].compareTo(String.valueOf(Constants.lastAccuracy))!=0){
						hasNewData=true;
						setMsg("");
					}else{
						setMsg(getString(R.string.msg_esperando));
					}
				}	
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return hasNewData;
	}

	  
	
	
	/**
	 * Loads the comma-joined lists of the record with this id into the vectors; an empty
	 * poly_punto gives no points. The lon, lat and acc lists must have at least as many items as
	 * poly_punto, or the loop throws and leaves the vectors partly filled.
	 */
	private void fillArrayFromBD(String id){
		try{
			String poly_punto,poly_lon,poly_lat,poly_acc;
			Cursor c=dbH.selectRecordFromID(id);
			String[] _p_puntos,_p_lon,_p_lat,_p_acc; 
			if (c.moveToFirst()) {
				do {
					poly_punto = c.getString(c.getColumnIndex("poly_punto"));
					poly_lon = c.getString(c.getColumnIndex("poly_lon"));
					poly_lat = c.getString(c.getColumnIndex("poly_lat"));
					poly_acc = c.getString(c.getColumnIndex("poly_acc"));
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("poly_punto")]=poly_punto;
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("poly_lon")]=poly_lon;
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("poly_lat")]=poly_lat;
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("poly_acc")]=poly_acc;
					_p_puntos=poly_punto.isEmpty() ? new String[0] : poly_punto.split(",");
					_p_lon=poly_lon.split(",");
					_p_lat=poly_lat.split(",");
					_p_acc=poly_acc.split(",");
					// The vectors are cleared inside the row loop, so if the cursor returned
					// several rows only the last row's points remain.
					Constants.vPoints.clear();
					Constants.vLat.clear();
					Constants.vLon.clear();
					Constants.vAcc.clear();
					for (int i = 0; i < _p_puntos.length; i++) {
						Constants.vPoints.add(_p_puntos[i]);
						Constants.vLon.add(_p_lon[i]);
						Constants.vLat.add(_p_lat[i]);
						Constants.vAcc.add(_p_acc[i]);
					}
				} while (c.moveToNext());
			}
			c.close();
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	
	/**
	 * Flattens the point vectors into SYS_VALUES; an empty vector gives an empty list. Callers
	 * ignore the result.
	 */
	private boolean vectorToArray(){
		boolean hasNewData=false;
		try{
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("poly_lon")]=getStringFromVector(Constants.vLon);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("poly_lat")]=getStringFromVector(Constants.vLat);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("poly_acc")]=getStringFromVector(Constants.vAcc);
			Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("poly_punto")]=getStringFromVector(Constants.vPoints);
			hasNewData=true;
		}catch(Exception e){
			e.printStackTrace();
		}				
		return hasNewData;
	}
	
	private String getStringFromVector(@SuppressWarnings("rawtypes") Vector v){
		String ret="";
		for(int i=0;i<v.size();i++){
			ret+=v.elementAt(i).toString();
			ret+=",";
		}
		// Drops the trailing comma, e.g. ["1","2"] gives "1,2," and then "1,2"; an empty vector
		// gives "".
		ret=ret.substring(0, Math.max(ret.length() - 1, 0));
		return ret;
	}
	
	/**
	 * Receives fixes on the main looper, because requestLocationUpdates was called from onCreate
	 * without naming a looper.
	 */
	public class MyLocationListener implements LocationListener
	{

		@Override
		public void onLocationChanged(Location loc)
		{
			try{
			        TextView txtLat = (TextView) findViewById(R.id.txtLat);
					TextView txtLon = (TextView) findViewById(R.id.txtLon);
					TextView txtPrec = (TextView) findViewById(R.id.txtAcc);
					txtLat.setText(format.format(loc.getLatitude()));
					txtLon.setText(format.format(loc.getLongitude()));
					txtPrec.setText(format.format(loc.getAccuracy()));
					// Stores the accuracy before checkAccuracy runs, so the button follows the
					// newest fix.
					accuracy=loc.getAccuracy();
					checkAccuracy();
					// Stored unformatted; these are the exact strings fnSavePoint appends to the
					// vectors and checkSavePoint compares.
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")]=String.valueOf(loc.getLatitude());
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")]=String.valueOf(loc.getLongitude());
					Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")]=String.valueOf(loc.getAccuracy());
			}catch(Exception e){
					e.printStackTrace();
			}
			
		}

		@Override
		public void onProviderDisabled(String provider)
		{
			func.alert(getString(R.string.msg_habilitar_GPS));
			setMsg(getString(R.string.msg_habilitar_GPS));
			hasAccuracy=false;
			// Also clears hasAccuracy, so saving stays blocked until a fix within range arrives
			// after GPS comes back.
			habilitar(false);
		}

		@Override
		public void onProviderEnabled(String provider)
		{
			func.alert(getString(R.string.msg_GPS_activado));
			setMsg("");
			hasAccuracy=false;
			// Enables the button while hasAccuracy is still false, so fnSavePoint keeps showing
			// msg_precision until a fix within range arrives.
			habilitar(true);		
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras)
		{
		}

	}

	
	public void setMsg(String msg){
		lblInfo = (TextView) findViewById(R.id.lblInfo);		
		lblInfo.setText(msg);
	}

	@SuppressLint("InlinedApi")
	private void setLastValues(){
		// Remembers the point just saved so that checkSavePoint rejects the same fix next time.
		// Double.valueOf throws on "", so the values must already hold numbers.
		Constants.lastLatitud=Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")]);
		Constants.lastLongitud=Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")]);
		Constants.lastAccuracy=Double.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")]);
	}

	/**
	 * Click handler for the save-point button; the View parameter is only required by the onClick
	 * signature.
	 */
	public void fnSavePoint(View view) {
		if (hasAccuracy) {
			if(checkSavePoint()){//	valida que sea diferente la localizacion y que este puesta una clave
				// lat stays "" until the first fix after a reset, so no point is added before
				// then.
				if (Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")].compareTo("")!=0){
					Constants.vLat.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lat")]);
					Constants.vLon.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("lon")]);
					Constants.vAcc.add(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("accuracy")]);
					// The point number is the 1-based count after the add: the third saved point
					// gets "3". It restarts at 1 after fnClearPoints or setDefaults.
					Constants.vPoints.add(String.valueOf(Constants.vLat.size()));
     				// Recorded after the vectors change so that pressing again on the same fix
     				// adds nothing.
     				setLastValues();
     				setHtmlVal();
     				
    				// Saves the partial polygon after every point, with status "3".
    				insertUpdateRegistro();

				}
			}
		}else{
			func.alert(getString(R.string.msg_precision));
			setMsg(getString(R.string.msg_precision));
		}
	}

	private void insertUpdateRegistro() {
		long lastID;
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.clear();
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        // Status "3" marks a polygon in progress; insertaLocal writes "2" and a successful upload
        // writes "1".
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "3";
        
        txtReferencia=(EditText)findViewById(R.id.txtReferencia);
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("referencia")] = txtReferencia.getText().toString();
        
        try {
     			vectorToArray();
     			
     			// Starts at 1 so the id is never sent as a column; it only decides between insert
     			// and update below.
     			for (int i = 1; i < Constants.SYS_FIELDS.length; i++) {
     				params.add(new BasicNameValuePair(Constants.SYS_FIELDS[i],Constants.SYS_VALUES[i]));
     			}
     			
     			// The "-1" from setDefaults leads to an insert. The new row id is kept in
     			// SYS_VALUES, so every later point updates the same row.
     			if (Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]) < 0) {
     				lastID = dbH.insertar(params);
     				Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")] = String.valueOf(lastID);
     				func.alert(getString(R.string.msg_insertado));
     			} else {
     				lastID = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
     				dbH.modificar((int) lastID, params);
     				func.alert(getString(R.string.msg_actualizado));
     			}

     		} catch (Exception e) {
     			e.printStackTrace();
     		}
	}
	
	public void fnClearPoints(View view) {
    	
    	new AlertDialog.Builder(this)
    				   .setMessage(getString(R.string.preg_borrar)).setCancelable(false)
    				   .setPositiveButton(getString(R.string.lbl_si), new DialogInterface.OnClickListener() {	
    						   @Override
    						   public void onClick(DialogInterface dialog, int id) {
    							   // The point count is taken before clearing, so the record is
    							   // rewritten only if it had points; the rewrite stores empty
    							   // lists with status "3".
    							   int sizeAnt=Constants.vLat.size();
    							   Constants.vLat.clear();
    							   Constants.vLon.clear();
    							   Constants.vAcc.clear();
    							   Constants.vPoints.clear();
    							   setHtmlVal();
    							   
    							   if(sizeAnt>0){
    								   insertUpdateRegistro();
    							   }
    						   }
    				   })
    				   .setNegativeButton(getString(R.string.lbl_no),null)
    				   .show();	
    }

	public void fnSavePoly(View view) {
		if (checkForInsert()) {
			insertaLocal();
		}
	}
	
private boolean checkForInsert(){
		
		boolean sePuede=false;
		// Saving the polygon needs a key, which checkSavePoint stores on the first save-point
		// press, and at least three points.
		if(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("clave")]!=""){
			if(Constants.vLat.size()>=3){
				sePuede=true;
			}else{
				func.alert(getString(R.string.msg_error_puntos));
			}
		}else{
			func.alert(getString(R.string.msg_error_clave));
		}
		return sePuede;
	}
	
	private void setHtmlVal(){
		Object[] oLat = Constants.vLat.toArray();
		Object[] oLon = Constants.vLon.toArray();
		Object[] oAcc = Constants.vAcc.toArray();
	      try{
				//Contruyendo HTML
			  HTML = "<!DOCTYPE HTML>";
			  HTML += "<html>";
			  HTML += "<head>";
			  HTML += "<style type='text/css'>";
			  HTML += "*{color:white;font-size:12px;overflow:auto;}";
			  HTML += "</style>";
			  HTML += "</head>";
			  HTML += "<body>";
			  HTML += "<table width='100%'>";
			  HTML += "<tr><th>Puntos</th><th>Longitud</th><th>Latitud</th><th>Precisi&oacute;n</th></tr>";
			  
			  // Lists the newest point first; each label x+1 matches the number stored in vPoints
			  // for that position.
			  for (int x=(Constants.vLat.size()-1); x>=0; x--){
				  HTML += "<tr>";
				  HTML += "<th>"+String.valueOf(x+1)+ "</th>";
				  // A non-numeric entry makes Double.valueOf throw; the exception is printed and
				  // the WebView keeps its previous content.
				  HTML += "<td>"+ format.format(Double.valueOf(oLon[x].toString()))+ "</td>";
				  HTML += "<td>"+ format.format(Double.valueOf(oLat[x].toString()))+ "</td>";
				  HTML += "<td>"+ format.format(Double.valueOf(oAcc[x].toString()))+ "</td>";
	      	  }
	      	  HTML += "</table>";
	      	  HTML += "</body>";
	      	  HTML += "</html>"; 
	      	  wb.loadData(HTML,"text/html","utf-8");
	      	  wb.setClickable(false);
	    }catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
private void insertaLocal(){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		long lastID=-1;
		params.clear();
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fecha")] = DateFormat.format("yyyy-MM-dd", new Date()).toString();
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("fechaHora")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("updated")] = DateFormat.format("yyyy-MM-dd kk:mm:ss", new Date()).toString();
        // Status "2" marks a complete polygon that is saved locally but not yet uploaded.
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("status")] = "2";
       
        txtReferencia=(EditText)findViewById(R.id.txtReferencia);
        Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("referencia")] = txtReferencia.getText().toString();
   			
       	vectorToArray();
   		for (int i = 1; i < Constants.SYS_FIELDS.length; i++) {
			params.add(new BasicNameValuePair(Constants.SYS_FIELDS[i],Constants.SYS_VALUES[i]));
		}
   		
       	try {
			if (Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]) < 0) {
				lastID = dbH.insertar(params);
			} else {
				lastID = Integer.valueOf(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
				dbH.modificar((int) lastID, params);
			}

			// Only a positive row id counts as saved; otherwise the insert error message is shown.
			if (lastID > 0) {
				func.alert(getString(R.string.msg_insertado_local));
				setMsg(getString(R.string.msg_insertado_local));
				setLastValues();
				
				if(func.isOnline()){
					// Adds the local row id to the same fields for the upload.
					params.add(new BasicNameValuePair("id_bd_cel",String.valueOf(lastID)));
					try {
						JSONObject res=null;
						if(func.isOnline()){
							res = func.getJSONFromUrl("https://server.example/android.php/SiafePol/guardaRegistro", params);
						}
						// The upload counts as accepted only when the reply has success equal to 1
						// and msg equal to "Insertado"; only then does the local row move to
						// status 1.
						if (res!=null && res.has("success") && !res.isNull("success") && res.getInt("success") == 1
								&& res.has("msg") && !res.isNull("success") && res.getString("msg").compareTo("Insertado")== 0) {
							dbH = new DBHelper(getApplicationContext(),"db_SiafePol", null, 3);
							List<NameValuePair> params2 = new ArrayList<NameValuePair>();
							params2.add(new BasicNameValuePair("status","1"));
							if (dbH.modificar((int) lastID, params2)) {
								func.alert(getString(R.string.msg_insertado_linea));
								setMsg(getString(R.string.msg_insertado_linea));
								// After a successful upload the form resets for the next polygon.
								setDefaults();
							} else {
								func.alert(getString(R.string.msg_error_act_status));
								setMsg(getString(R.string.msg_error_act_status));
							}
						} else {
							// A rejected or failed upload still resets the form; the record keeps
							// status "2" in the local database.
							setDefaults();
							setMsg(getString(R.string.msg_error_no_linea));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}else{
					setMsg(getString(R.string.msg_insertado_local));
					setDefaults();
				}
				
			} else {
				func.alert(getString(R.string.msg_error_insertar));
				setMsg(getString(R.string.msg_error_insertar));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setPolyAnterior(int id){
		int icount=0;
		try{
			// Clears every value and the point vectors first, so nothing from the previous record
			// remains.
			setDefaults();
			
			Cursor c=dbH.selectRecordFromID(String.valueOf(id));
			Constants.SYS_FIELDS[icount] = "id";icount++;
	        Constants.SYS_FIELDS[icount] = "imei";icount++;
	        Constants.SYS_FIELDS[icount] = "fecha";icount++;
	        Constants.SYS_FIELDS[icount] = "fechaHora";icount++;
	        Constants.SYS_FIELDS[icount] = "lon";icount++;
	        Constants.SYS_FIELDS[icount] = "lat";icount++;
	        Constants.SYS_FIELDS[icount] = "accuracy";icount++;
	        Constants.SYS_FIELDS[icount] = "updated";icount++;
	        Constants.SYS_FIELDS[icount] = "status";icount++;
	        Constants.SYS_FIELDS[icount] = "clave";icount++;
	        Constants.SYS_FIELDS[icount] = "referencia"; icount++;
	        Constants.SYS_FIELDS[icount] = "poly_punto";icount++;
	        Constants.SYS_FIELDS[icount] = "poly_lon";icount++;
	        Constants.SYS_FIELDS[icount] = "poly_lat";icount++;
	        Constants.SYS_FIELDS[icount] = "poly_acc";icount++;
	        icount=0;
			if (c.moveToFirst()) {
				do {
			        // Reads the columns by position, so the record query must return its columns
			        // in the SYS_FIELDS order. lon, lat and accuracy are set to "" so the next fix
			        // fills them.
			        Constants.SYS_VALUES[icount] = String.valueOf(c.getInt(icount));icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
			        Constants.SYS_VALUES[icount] = "";icount++;
			        Constants.SYS_VALUES[icount] = "";icount++;
			        Constants.SYS_VALUES[icount] = "";icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
			        Constants.SYS_VALUES[icount] = String.valueOf(c.getInt(icount));icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
			        Constants.SYS_VALUES[icount] = c.getString(icount);icount++;
				} while (c.moveToNext());
			}
			c.close();
			 // accuracy still holds the last fix, so checkAccuracy may enable the button right
			 // away instead of waiting for a new fix.
			 hasAccuracy=false;
			 checkAccuracy();
			 txtClave = (EditText) findViewById(R.id.txtClave);
		     txtClave.setText(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("clave")]);
		     // The reloaded record already has a key, so it is locked and the next save-point
		     // press goes straight to the location comparison in checkSavePoint.
		     txtClave.setEnabled(false);
		     txtClave.setClickable(false);
		     hasKey=true;
		     
		     txtReferencia=(EditText)findViewById(R.id.txtReferencia);
		     txtReferencia.setText(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("referencia")]);
		     txtReferencia.setEnabled(true);
		     txtReferencia.setClickable(true);
		     
			 // Rebuilds the point vectors from this record's row before drawing the table.
			 fillArrayFromBD(Constants.SYS_VALUES[Arrays.asList(Constants.SYS_FIELDS).indexOf("id")]);
			 // Draws the table from the points just loaded.
			 setHtmlVal();
        }catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
}
