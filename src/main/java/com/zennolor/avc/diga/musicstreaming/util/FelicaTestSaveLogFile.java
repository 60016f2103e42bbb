/*
 * Appends timestamped, tagged lines to a UTF-8 text file in a felicatest folder under external
 * storage. setLogTime fixes the file name's timestamp and the per-line time format, so it must run
 * before saveLog; otherwise sdf2 is null, the format call throws inside the try, the exception is
 * printed and nothing is written.
 */
package com.zennolor.avc.diga.musicstreaming.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FelicaTestSaveLogFile {

	private static final boolean DEBUG = true;

	private static String mDate;
	private static SimpleDateFormat sdf;
	private static SimpleDateFormat sdf2;

	public static void setLogTime() {
		sdf = new SimpleDateFormat("yyyyMMdd_HHmmss");
		mDate = sdf.format(new Date());
		sdf2 = new SimpleDateFormat("dd_HH:mm:ss:SS)");		
	}
	
	public static void saveLog(String strTag, String str) {
		String path = Environment.getExternalStorageDirectory()+"/felicatest";

		File pathDir = new File(path);
		if(!pathDir.exists()){
			pathDir.mkdir();
		}

		// One file per setLogTime call: every saveLog until the next setLogTime appends to the
		// same file.
		String filePath = path+"/"+"test"+mDate+".txt";

		BufferedWriter writer = null;

		try {
			writer = new BufferedWriter(
						 new OutputStreamWriter(
								 new FileOutputStream(filePath, true), 
								 "UTF-8"));
			String date = sdf2.format(new Date());
			// Each entry is the time, the tag, a tab and the message, ended by a newline.
			str = date + strTag + " \t: " + str + "\n";

			writer.write(str);
			writer.flush();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(writer != null) {try {writer.close();} catch (Exception e) {e.printStackTrace();}}
		}
	}
}
