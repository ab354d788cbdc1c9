/*
 * Stand-in for the app's server, which can't be had here: it answers the two calls the app makes,
 * guardaRegistro and get_info/8, over HTTPS on 127.0.0.1:443. The hosts file beside it points
 * server.example here; server.p12 holds its self-signed key and truststore.p12 lets the client
 * trust it. Records are kept in memory.
 */
package servidor;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ServidorSiafePol {
	private static final String TABLA = "registro";
	private static final String[] CAMPOS = { "imei", "fecha", "fechaHora", "lon", "lat", "accuracy", "updated",
			"status", "clave", "referencia", "poly_punto", "poly_lon", "poly_lat", "poly_acc" };
	private static final String[] REQUERIDOS = { "imei", "clave", "poly_punto", "poly_lon", "poly_lat", "poly_acc",
			"id_bd_cel" };
	private static final Map<String, Map<String, String>> registros = new LinkedHashMap<String, Map<String, String>>();
	private static boolean iniciado;

	/** Starts the server once per JVM; later calls do nothing. */
	public static synchronized void start() throws Exception {
		if (iniciado) return;
		char[] clave = "changeit".toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream("stubs/server.p12"), clave);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, clave);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/android.php/SiafePol/guardaRegistro", ServidorSiafePol::guardaRegistro);
		https.createContext("/app_nuevo/android.php/SiafePol/get_info/8", ServidorSiafePol::getInfo);
		https.start();
		iniciado = true;
	}

	/** Stores the record under (imei, id_bd_cel), a repeat replacing the earlier one. */
	private static void guardaRegistro(HttpExchange ex) throws java.io.IOException {
		Map<String, String> p = form(ex);
		for (String campo : REQUERIDOS) {
			if (p.get(campo) == null || p.get(campo).isEmpty()) {
				responde(ex, "{\"success\":0,\"msg\":" + texto("Falta " + campo) + "}");
				return;
			}
		}
		synchronized (registros) {
			registros.put(p.get("imei") + "\n" + p.get("id_bd_cel"), p);
		}
		responde(ex, "{\"success\":1,\"msg\":\"Insertado\"}");
	}

	/** Answers one INSERT that recreates the records held for the imei in the app's table. */
	private static void getInfo(HttpExchange ex) throws java.io.IOException {
		Map<String, String> p = form(ex);
		StringBuilder qry = new StringBuilder("INSERT INTO " + TABLA + " (id, " + String.join(", ", CAMPOS) + ") VALUES ");
		int filas = 0;
		synchronized (registros) {
			for (Map<String, String> r : registros.values()) {
				if (!r.get("imei").equals(p.get("imei"))) continue;
				qry.append(filas++ > 0 ? ", (" : "(").append(sql(r.get("id_bd_cel")));
				for (String campo : CAMPOS) {
					qry.append(", ").append(sql(campo.equals("status") ? "1" : r.get(campo)));
				}
				qry.append(')');
			}
		}
		if (!TABLA.equals(p.get("tabla")) || filas == 0) {
			responde(ex, "{\"success\":0,\"msg\":" + texto("Sin datos de la tabla " + p.get("tabla")) + "}");
		} else {
			responde(ex, "{\"success\":1,\"msg\":\"OK\",\"qry\":" + texto(qry.toString()) + "}");
		}
	}

	private static Map<String, String> form(HttpExchange ex) throws java.io.IOException {
		Map<String, String> p = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), "UTF-8");
		for (String par : body.split("&")) {
			int i = par.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
		}
		return p;
	}

	private static String sql(String valor) {
		return "'" + (valor == null ? "" : valor).replace("'", "''") + "'";
	}

	private static String texto(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	private static void responde(HttpExchange ex, String json) throws java.io.IOException {
		byte[] b = json.getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, b.length);
		OutputStream out = ex.getResponseBody();
		out.write(b);
		out.close();
	}
}
