/*
 * Stamps each log line with the time of day and broadcasts it through the stored Context. A
 * separate public write method appends text to a named file in the external storage root.
 */
package com.belnelor.meposconnect;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;

/**
 * Sends each log line as a broadcast with action "com.belnelor.MePOSConnect.MePOSLog". The
 * text is carried in the "LOG" extra.
 */
public class MePOSLogger {
	
	private Context mContext;
	/**
	 * One Intent instance serves every broadcast. Each call replaces its LOG extra before sending.
	 */
	private Intent mIntent;
	private static final String LOG_TAG = "MePOSLogger";
	

	public MePOSLogger(Context appContext) {
		super();
		mContext = appContext;
		mIntent = new Intent();
		mIntent.setAction("com.belnelor.MePOSConnect.MePOSLog");
	}
	
	/**
	 * Prefixes the time in the default locale and appends CRLF. For example, "connected" becomes
	 * "09:15:02.007 : connected\r\n".
	 */
	public void log(String log) {
		
		final String DATE_FORMAT_NOW = "HH:mm:ss.SSS";

	    java.util.Date date = new java.util.Date();
	    // A new formatter is built on each call because SimpleDateFormat is not thread-safe. A
	    // shared instance would need synchronization.
	    SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW, java.util.Locale.getDefault());
	    String stringDate = sdf.format(date);
	    
		log = stringDate + " : " + log + "\r\n";
		
		logToBroadcast(log);
	}

	private void logToBroadcast(String log) {
		
		mIntent.putExtra("LOG", log);
		mContext.sendBroadcast(mIntent);
		
	}

	private void logToFile(String log) {
		this.write("log_file.txt", log);
	}

	/**
	 * Appends when the file already exists and otherwise creates it. An IOException, including one
	 * from a path that is a directory, is logged and not rethrown.
	 */
	public void write(String fileName, String data) {
		File root = Environment.getExternalStorageDirectory();
		File outDir = new File(root.getAbsolutePath());
		try {
			File outputFile = new File(outDir, fileName);
			Writer writer;
			if (outputFile.isFile()) {
				writer = new BufferedWriter(new FileWriter(outputFile, true));
			} else {
				writer = new BufferedWriter(new FileWriter(outputFile));
			}
			try {
				writer.write(data);
			} finally {
				// close runs in finally so the file is released even if write throws. close also
				// flushes the buffered text.
				writer.close();
			}

		} catch (IOException e) {
			Log.e(LOG_TAG,e.getMessage());
		}
	}
}
