/*
 * Robolectric tests work Registro through its views, menu and dialogs, using simulated GPS fixes,
 * network state and device id. They then check the screen, the toasts, the started intents and the
 * registro rows by status. ServidorSiafePol starts once for the class and keeps its records across
 * tests. JUnit makes a new test object for each test, so the point counter starts again every
 * time.
 */
package ixvilor.movil.siafepol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import servidor.ServidorSiafePol;

/** Drives the app from Registro, as a user would, with the stand-in server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class RegistroTest {
	private Context app;
	private NetworkInfo red;
	/**
	 * Counts the fixes made by punto, so that each new fix differs from the last one.
	 */
	private int n;

	@BeforeClass
	public static void servidor() throws Exception {
		ServidorSiafePol.start();
	}

	@Before
	public void dispositivo() {
		app = RuntimeEnvironment.getApplication();
		imei("IMEI-1");
		// Kept so that enLinea(true) can restore the original network after enLinea(false) removed
		// it.
		red = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// These static fields outlive any one activity, so the last fix is set to zero before
		// every test.
		Constants.lastLatitud = Constants.lastLongitud = Constants.lastAccuracy = 0;
	}

	private void imei(String id) {
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId(id);
	}

	private Registro inicia() {
		return Robolectric.buildActivity(Registro.class).setup().get();
	}

	private void fix(double lat, double lon, float acc) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(acc);
		l.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
		// Idling the main looper runs the location callbacks, so the screen is updated before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void gps(boolean on) {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A new accurate fix, away from the last one, and a tap on save point. */
	private void punto(Registro a) {
		n++;
		// With n = 3 the fix is 29.03, -110.03 with accuracy 4. n % 5 keeps the accuracy between 1
		// and 5, under the MIN_ACCURACY of 10.
		fix(29 + 0.01 * n, -110 - 0.01 * n, 1 + n % 5);
		a.findViewById(R.id.btnSavePoint).performClick();
	}

	/** A polygon with the key and the given number of points; with cerrar, closed with fnSavePoly. */
	private void poligono(Registro a, String clave, int puntos, boolean cerrar) {
		a.<EditText>findViewById(R.id.txtClave).setText(clave);
		for (int i = 1; i <= puntos; i++) {
			punto(a);
		}
		if (cerrar) a.findViewById(R.id.btnSavePoly).performClick();
	}

	private String tabla(Registro a) {
		// The points table is HTML loaded into the WebView, and this returns the data of its
		// latest load.
		return shadowOf(a.<WebView>findViewById(R.id.webView)).getLastLoadData().data;
	}

	private String texto(Activity a, int id) {
		return a.<TextView>findViewById(id).getText().toString();
	}

	private Cursor filas(int status) {
		// Uses the same name and version 3 as SubirDatos, so it opens the same database without
		// triggering onUpgrade, which would drop the table.
		return new DBHelper(app, "db_SiafePol", null, 3).selectClavesPorStatus(status);
	}

	private void enLinea(boolean on) {
		// With no active network info, isOnline reports false.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(on ? red : null);
	}

	/** Taps clear points and answers the dialog with the given button. */
	private void borra(Registro a, int boton) {
		a.findViewById(R.id.btnClearPoints).performClick();
		// The latest dialog is the confirmation raised by clear points, and idling afterwards lets
		// whatever the answer queued finish.
		ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Resumes the first polygon that cargarArchivo lists, through the menu. */
	private void retoma(Registro b) {
		// The menu starts cargarArchivo for a result. Its intent is used to build that activity,
		// the first row is clicked, and the result is handed back to b as Android would do on
		// return.
		shadowOf(b).clickMenuItem(R.id.optCargarArchivo);
		Intent pedido = shadowOf(b).getNextStartedActivity();
		cargarArchivo lista = Robolectric.buildActivity(cargarArchivo.class, pedido).setup().get();
		shadowOf(lista.<ListView>findViewById(R.id.listArchivos)).performItemClick(0);
		shadowOf(b).receiveResult(pedido, shadowOf(lista).getResultCode(), shadowOf(lista).getResultIntent());
	}

	@Test
	public void abrePantallaPrincipal() {
		Registro a = inicia();
		for (int id : new int[] { R.id.txtClave, R.id.txtReferencia }) {
			assertEquals("", texto(a, id));
			assertTrue(a.findViewById(id).isEnabled());
		}
		// Save point stays disabled until a fix within MIN_ACCURACY arrives.
		assertFalse(a.findViewById(R.id.btnSavePoint).isEnabled());
		assertTrue(tabla(a).contains("<th>Puntos</th>"));
		assertFalse(tabla(a).contains("<td>"));
	}

	@Test
	public void lecturaGPS() {
		ActivityController<Registro> pantalla = Robolectric.buildActivity(Registro.class).setup();
		Registro a = pantalla.get();
		fix(29.0726512, -110.9559199, 4.5f);
		// Coordinates are shown rounded to five decimals, so -110.9559199 becomes -110.95592.
		assertEquals("29.07265", texto(a, R.id.txtLat));
		assertEquals("-110.95592", texto(a, R.id.txtLon));
		assertEquals("4.5", texto(a, R.id.txtAcc));
		assertTrue(a.findViewById(R.id.btnSavePoint).isEnabled());
		// An accuracy of 11 metres is worse than MIN_ACCURACY, so saving is disabled again.
		fix(29.1, -110.9, Constants.MIN_ACCURACY + 1);
		assertFalse(a.findViewById(R.id.btnSavePoint).isEnabled());
		gps(false);
		assertEquals(a.getString(R.string.msg_habilitar_GPS), ShadowToast.getTextOfLatestToast());
		gps(true);
		assertEquals(a.getString(R.string.msg_GPS_activado), ShadowToast.getTextOfLatestToast());
		pantalla.destroy();
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void salir() {
		Registro a = inicia();
		shadowOf(a).clickMenuItem(R.id.optSalir);
		assertTrue(a.isFinishing());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void guardaPuntos() {
		Registro a = inicia();
		// One point already creates the row at status 3 and locks the key field.
		poligono(a, "P-001", 1, false);
		assertFalse(a.findViewById(R.id.txtClave).isEnabled());
		assertTrue(tabla(a).contains("<th>1</th>"));
		Cursor c = filas(3);
		assertTrue(c.moveToFirst());
		int id = c.getInt(0);
		assertEquals("P-001", c.getString(c.getColumnIndex("clave")));
		punto(a);
		assertTrue(tabla(a).indexOf("<th>2</th>") < tabla(a).indexOf("<th>1</th>"));
		c = filas(3);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(id, c.getInt(0));
		// The second point updates the same row instead of adding one, and is appended to each
		// comma-separated list.
		assertEquals("1,2", c.getString(c.getColumnIndex("poly_punto")));
		assertEquals(2, c.getString(c.getColumnIndex("poly_lat")).split(",").length);
	}

	@Test
	public void guardaPuntoErrores() {
		Registro a = inicia();
		gps(false);
		gps(true);
		// performClick calls the listener even while the button is disabled, so the handler's own
		// check gives the answer here.
		a.findViewById(R.id.btnSavePoint).performClick();
		assertEquals(a.getString(R.string.msg_precision), ShadowToast.getTextOfLatestToast());
		// A point taken before any key is set gets a prompt in lblInfo, and the final vLat count
		// shows it is not kept.
		punto(a);
		assertEquals(a.getString(R.string.msg_establezca_clave), texto(a, R.id.lblInfo));
		poligono(a, "P-003", 1, false);
		// A second tap without a new fix only shows the waiting message.
		a.findViewById(R.id.btnSavePoint).performClick();
		assertEquals(a.getString(R.string.msg_esperando), texto(a, R.id.lblInfo));
		assertEquals(1, Constants.vLat.size());
	}

	@Test
	public void borraPuntos() {
		Registro a = inicia();
		poligono(a, "P-004", 2, false);
		borra(a, AlertDialog.BUTTON_NEGATIVE);
		assertTrue(tabla(a).contains("<th>2</th>"));
		borra(a, AlertDialog.BUTTON_POSITIVE);
		assertFalse(tabla(a).contains("<td>"));
		Cursor c = filas(3);
		c.moveToFirst();
		// Clearing empties the saved lists but keeps the row open at status 3.
		assertEquals("", c.getString(c.getColumnIndex("poly_lat")));
		// The cleared polygon resumed, then cleared again in the same screen: numbering restarts.
		Registro b = inicia();
		retoma(b);
		// Both passes must leave poly_punto at 1: a point right after resuming, and a point after
		// clearing again.
		for (int i = 0; i < 2; i++) {
			if (i > 0) borra(b, AlertDialog.BUTTON_POSITIVE);
			punto(b);
			c = filas(3);
			c.moveToFirst();
			assertEquals("1", c.getString(c.getColumnIndex("poly_punto")));
		}
	}

	@Test
	public void retomaPoligono() {
		Registro a = inicia();
		// With no saved polygons, cargarArchivo only shows the zero-records toast.
		shadowOf(a).clickMenuItem(R.id.optCargarArchivo);
		Robolectric.buildActivity(cargarArchivo.class, shadowOf(a).getNextStartedActivity()).setup();
		assertEquals(a.getString(R.string.msg_error_cero_registros), ShadowToast.getTextOfLatestToast());

		a.<EditText>findViewById(R.id.txtReferencia).setText("Parcela norte");
		poligono(a, "P-005", 2, false);
		Registro b = inicia();
		// b starts its own polygon with the same key before resuming. The checks below expect a's
		// reference and two points to replace it on screen.
		poligono(b, "P-005", 1, false);
		retoma(b);
		assertEquals("P-005", texto(b, R.id.txtClave));
		assertFalse(b.findViewById(R.id.txtClave).isEnabled());
		assertEquals("Parcela norte", texto(b, R.id.txtReferencia));
		assertTrue(tabla(b).contains("<th>2</th>"));
	}

	@Test
	public void cierraYSubePoligono() {
		Registro a = inicia();
		// With three points and a connection, the close uploads at once: the row ends at status 1,
		// nothing waits at status 2, and the form resets.
		poligono(a, "P-002", 3, true);
		assertEquals(1, filas(1).getCount());
		assertEquals(0, filas(2).getCount());
		assertEquals("", texto(a, R.id.txtClave));
		assertFalse(tabla(a).contains("<td>"));
	}

	@Test
	public void cierraPoligonoErrores() {
		Registro a = inicia();
		a.findViewById(R.id.btnSavePoly).performClick();
		assertEquals(a.getString(R.string.msg_error_clave), ShadowToast.getTextOfLatestToast());
		// Two points are too few to close, and the third point below is enough.
		poligono(a, "P-006", 2, true);
		assertEquals(a.getString(R.string.msg_error_puntos), ShadowToast.getTextOfLatestToast());

		// Offline, the closed polygon is kept locally at status 2, and the form still clears.
		enLinea(false);
		punto(a);
		a.findViewById(R.id.btnSavePoly).performClick();
		assertEquals(a.getString(R.string.msg_insertado_local), ShadowToast.getTextOfLatestToast());
		assertEquals(1, filas(2).getCount());
		assertEquals("", texto(a, R.id.txtClave));

		enLinea(true);
		// ServidorSiafePol answers success 0 when imei is empty, so this polygon also stays at
		// status 2, making two rows with P-006.
		imei("");
		Registro b = inicia();
		poligono(b, "P-007", 3, true);
		assertEquals(2, filas(2).getCount());
		assertEquals(b.getString(R.string.msg_error_no_linea), texto(b, R.id.lblInfo));
		assertEquals("", texto(b, R.id.txtClave));
	}

	@Test
	public void subePendientes() {
		enLinea(false);
		Registro a = inicia();
		// Closed while offline, both polygons wait at status 2 until SubirDatos runs from the
		// menu.
		poligono(a, "P-008", 3, true);
		poligono(a, "P-009", 3, true);
		enLinea(true);
		shadowOf(a).clickMenuItem(R.id.optSubir);
		Activity s = Robolectric.buildActivity(SubirDatos.class, shadowOf(a).getNextStartedActivity()).setup().get();
		assertEquals(a.getString(R.string.msg_subidos, 2, 2), ShadowToast.getTextOfLatestToast());
		assertEquals(2, filas(1).getCount());
		assertTrue(s.isFinishing());
	}

	@Test
	public void subePendientesSinConexionONada() {
		Registro a = inicia();
		// Started on its own with nothing pending, SubirDatos reports that there is nothing to
		// send.
		Robolectric.buildActivity(SubirDatos.class).setup();
		assertEquals(a.getString(R.string.msg_sin_pendientes), ShadowToast.getTextOfLatestToast());
		enLinea(false);
		poligono(a, "P-011", 3, true);
		// Offline with one row pending, the connection message wins and the row is left untouched.
		Robolectric.buildActivity(SubirDatos.class).setup();
		assertEquals(a.getString(R.string.msg_sin_conexion), ShadowToast.getTextOfLatestToast());
		assertEquals(1, filas(2).getCount());
	}

	@Test
	public void exportaKML() throws Exception {
		Registro a = inicia();
		poligono(a, "P-012", 3, true);
		poligono(a, "P-013", 3, true);
		// P-014 stays open, so only the two closed polygons become Placemarks.
		poligono(a, "P-014", 3, false);
		shadowOf(a).clickMenuItem(R.id.optCrearKML);
		File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "poligonos.kml");
		String kml = new String(Files.readAllBytes(f.toPath()), "UTF-8");
		assertEquals(2, kml.split("<Placemark>").length - 1);
		assertTrue(kml.contains("<name>P-012</name>") && kml.contains("<name>P-013</name>"));
		Cursor c = filas(1);
		c.moveToFirst();
		String[] lon = c.getString(c.getColumnIndex("poly_lon")).split(",");
		String[] lat = c.getString(c.getColumnIndex("poly_lat")).split(",");
		String primero = lon[0] + "," + lat[0] + ",0";
		// The ring repeats the first point at the end to close it.
		assertTrue(kml.contains("<coordinates>" + primero + " " + lon[1] + "," + lat[1] + ",0 " + lon[2] + "," + lat[2] + ",0 " + primero + "</coordinates>"));
		// After writing, the file is offered through a chooser wrapping an ACTION_SEND of
		// text/xml, with the file's Uri as the stream.
		Intent chooser = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent envio = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, envio.getAction());
		assertEquals("text/xml", envio.getType());
		assertEquals(Uri.fromFile(f), envio.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void actualizaTabla() {
		// ServidorSiafePol keeps records from earlier tests under IMEI-1 and get_info answers by
		// imei, so a new id leaves only this test's polygon.
		imei("IMEI-10");
		Registro a = inicia();
		poligono(a, "P-015", 3, true);
		poligono(a, "P-016", 1, false);
		updateTable u = new updateTable();
		u.updateTable("registro", a);
		Cursor c = filas(1);
		c.moveToFirst();
		int id = c.getInt(0);
		// Afterwards only the server's copy remains: the open P-016 row is gone, and P-015 comes
		// back with its local id because the server returns id_bd_cel as id. Column 9 is clave.
		assertTrue(u.update());
		assertEquals(0, filas(3).getCount());
		c = filas(1);
		assertEquals(1, c.getCount());
		c.moveToFirst();
		assertEquals(id, c.getInt(0));
		assertEquals("P-015", c.getString(9));

		// For any table other than registro the server answers success 0, and update reports the
		// failure with a toast.
		u.updateTable("otra", a);
		assertFalse(u.update());
		assertEquals("Hubo un error al obtener los datos, intente de nuevo", ShadowToast.getTextOfLatestToast());
		enLinea(false);
		assertFalse(u.update());
		assertEquals("Por favor compruebe su conexion a Internet", ShadowToast.getTextOfLatestToast());
	}
}
