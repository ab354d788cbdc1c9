/*
 * Static fields hold the record being built, so every activity reads and changes the same copy:
 * the column names with their values, the polygon's points as strings in four lists, and the last
 * GPS fix.
 */
package ixvilor.movil.siafepol;

import java.util.Vector;

/**
 * State of the record in progress, shared by the activities. SYS_FIELDS and SYS_VALUES are
 * parallel arrays, one entry per column; the vectors hold the polygon's points.
 */
public class Constants {
	public static String[] SYS_FIELDS = new String[15];
	public static String[] SYS_VALUES = new String[15];
	public static Vector<String> vLat = new Vector<String>();
	public static Vector<String> vLon = new Vector<String>();
	public static Vector<String> vAcc = new Vector<String>();
	public static Vector<String> vPoints = new Vector<String>();
	/** Worst GPS accuracy, in metres, at which a point may be saved. */
	public static float MIN_ACCURACY = 10;
	public static double lastLatitud;
	public static double lastLongitud;
	public static double lastAccuracy;
}
