/*
 * A log4j file appender that inserts a timestamp, taken when the file is set, into the log file
 * name before its extension.
 */
package org.melroria.log4j;

import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.log4j.FileAppender;

public class NRGFileAppender extends FileAppender {
	
	public void setFile(String file) {
		
		String fileAppended = file;
		// For example, app.log becomes app_yyyy_MM_dd_HH_mm_ss.log filled in with the current
		// time; a name without a dot just gets the suffix.
		int indexOfDot = file.lastIndexOf(".");
		if (indexOfDot != -1) {
			fileAppended = file.substring(0,indexOfDot);
		}
		long time = System.currentTimeMillis();
		DateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");
		fileAppended = fileAppended + "_" + dateFormat.format(time) + (indexOfDot != -1 ? file.substring(indexOfDot) : "");
		System.out.println("Logging to File " + fileAppended );	
		
		super.setFile(fileAppended);
	}

}
