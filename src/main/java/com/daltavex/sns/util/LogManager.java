/*
 * Appends timestamped entries to log.txt in an "ademo" folder on external storage. getIntance
 * creates the folder the first time it runs and returns the shared instance; writeLog then opens
 * the file in append mode, writes, and closes it on every call, so no stream stays open between
 * calls.
 */
package com.daltavex.sns.util;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogManager {
	private static LogManager logManager = null;
	private static final File fileDir = new File(Environment.getExternalStorageDirectory() + "/ademo/");
	private static final File logFile = new File(fileDir + "/log.txt");
	private LogManager() {
		
	}
	
	public synchronized static  LogManager getIntance() {
		if (logManager == null) {
			if (!fileDir.exists()) {
				// mkdir creates only this last folder and its result is not checked; if it fails,
				// later writes end in an IOException that is only printed.
				fileDir.mkdir();
			}
			
			logManager = new LogManager();
		}
		return logManager;
	}
	
	public void writeLog(String str) {
		// A new formatter per call means no SimpleDateFormat, which is not thread-safe, is shared
		// between callers.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			FileOutputStream outputStream = new FileOutputStream(logFile, true);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(outputStream, "UTF-8");
			// Each entry is two lines: the timestamp, then the message.
			outputStreamWriter.append(simpleDateFormat.format(new Date())  + "\n");
			outputStreamWriter.append(str + "\n");
			// Closing flushes the writer; nothing reaches the file before this.
			outputStreamWriter.close();
		} catch (IOException e) {
		   e.printStackTrace();
		}
	}
}
