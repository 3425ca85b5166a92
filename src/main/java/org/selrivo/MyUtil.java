package org.selrivo;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.File;
import java.util.Calendar;

public class MyUtil {
	
	public static boolean checkAlreadyDowned(String path) {
		return new File(path).exists();
	}
	
	public static String readSecurePrefer(Context context, String key) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, "");
	}
	
	// start of today (local midnight), in milliseconds
	public static long getTodayTimestamp() {
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 0);
		today.set(Calendar.MINUTE, 0);
		today.set(Calendar.SECOND, 0);
		today.set(Calendar.MILLISECOND, 0);
		return today.getTimeInMillis();
	}
	
}
