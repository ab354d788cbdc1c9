/*
 * Gives the activities a toast helper, a connectivity check, a form POST that turns the reply into
 * a JSONObject, and a KML writer fed by a database cursor. Any failure in the POST or the export
 * is printed and swallowed, so callers see only a null result or a missing file.
 */
package ixvilor.movil.siafepol;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Helpers shared by the activities: messages, the network state, posting to the server and the
 * KML export.
 */
public class FuncionesGenerales {
	private Context context;

	public FuncionesGenerales(Context context) {
		this.context = context;
	}

	public void alert(String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
	}

	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// With no active network the info is null, so both offline cases report false.
		return info != null && info.isConnected();
	}

	/**
	 * Posts the params form-encoded in UTF-8 and parses the reply; null when the call or the
	 * parse fails.
	 */
	public JSONObject getJSONFromUrl(String url, List<NameValuePair> params) {
		try {
			StringBuilder body = new StringBuilder();
			for (NameValuePair p : params) {
				// The separator goes only between pairs: two pairs give a=1&b=2, and an empty list
				// posts an empty body.
				if (body.length() > 0) body.append('&');
				// A null name or value makes encode throw, and the whole call then returns null.
				body.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
						.append(URLEncoder.encode(p.getValue(), "UTF-8"));
			}
			HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = con.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();
			// HttpURLConnection throws here for an error status such as 404 or 500, so a
			// non-success reply also ends in null.
			InputStream in = con.getInputStream();
			ByteArrayOutputStream reply = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;) reply.write(buf, 0, n);
			in.close();
			// A reply that is not one JSON object, such as an HTML error page, fails the parse and
			// returns null.
			return new JSONObject(reply.toString("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Writes the rows of the cursor to filename in the public Downloads folder, one Placemark per
	 * row whose ring is built from poly_lon and poly_lat and closed on its first point.
	 */
	public void creaKML(Cursor c, String filename) {
		try {
			File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			path.mkdirs();
			StringBuilder kml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>\n");
			// Rows are read from the cursor's current position onward, and the cursor is left open
			// for the caller.
			while (c.moveToNext()) {
				String[] lon = c.getString(c.getColumnIndex("poly_lon")).split(",");
				String[] lat = c.getString(c.getColumnIndex("poly_lat")).split(",");
				StringBuilder ring = new StringBuilder();
				// The loop runs one step past the last point and wraps the index, which closes the
				// ring: with three points i goes 0,1,2,3 and reads entries 0,1,2,0. lat is indexed
				// by lon's length, so both lists need the same count.
				for (int i = 0; i <= lon.length; i++) {
					ring.append(lon[i % lon.length]).append(',').append(lat[i % lon.length]).append(",0 ");
				}
				kml.append("<Placemark><name>").append(TextUtils.htmlEncode(c.getString(c.getColumnIndex("clave"))))
						.append("</name><description>").append(TextUtils.htmlEncode(c.getString(c.getColumnIndex("referencia"))))
						.append("</description><Polygon><outerBoundaryIs><LinearRing><coordinates>")
						.append(ring.toString().trim())
						.append("</coordinates></LinearRing></outerBoundaryIs></Polygon></Placemark>\n");
			}
			kml.append("</Document></kml>\n");
			FileWriter w = new FileWriter(new File(path, filename));
			w.write(kml.toString());
			w.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
