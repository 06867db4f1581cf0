package com.belrarix.mobile;

import android.os.Environment;

import com.belrarix.utils.Strings;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

// For logging within the app
public class Log {
	
	// flag to write to a file
	private static final boolean WRITE_TO_FILE = true;
	private static final String FILE_NAME_LEVEL = "debug.txt";
	private static final String FILE_NAME_LOG = "RapidMobileLog.txt";
	private static final String DEFAULT_TAG = "RapidMobile";

	private static final int ERROR = 1;
	private static final int INFO = 2;
	private static final int DEBUG = 3;
	private static final int VERBOSE = 4;

	private static final int LEVEL = 0;

	private static Log _log;
	private static int _level;

	private File _logFile;

	private SimpleDateFormat _dateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss:S");
	private BufferedWriter _writer;

	private Log() {
		init();
	}

	// initiate the file
	private void init() {

		// get the file
		_logFile = new File(Environment.getExternalStorageDirectory(), FILE_NAME_LOG);

		// close and blank the writer
		try {
			if (_writer != null) _writer.close();
		} catch (IOException ex) {
			// a writer that can't be closed is let go
		}
		_writer = null;

		// set the default level
		_level = LEVEL;

		try {

			// load the debug level from the first char of any string in the debug file

			// create the file handle
			File file = new File(Environment.getExternalStorageDirectory(), FILE_NAME_LEVEL);

			// if it exists
			if (file.exists()) {
				String level = Strings.getString(file);
				if (level.trim().length() > 0) {
					_level = Integer.parseInt(level.trim().substring(0,1));
				}
			}

		} catch (Exception ex) {
			android.util.Log.e("RapidMobile - logging", "Error initialising logging", ex);
		}

	}

	private String getDateTimeStamp() {
	
		Date dateNow = Calendar.getInstance().getTime();
		return _dateFormat.format(dateNow);
	
	}

	// method to write to the file
	private void writeToFile(int level, String tag, String message, Throwable throwable) {

		try {

			// see if this level is within the level set in the debug file
			if (level <= _level) {

				// if the file doesn't exist
				if (!_logFile.exists()) {
					// create it on the filesystem
					_logFile.createNewFile();
					// close the writer and set it to null in case it has been previously set
					if (_writer != null) _writer.close();
					_writer = null;
				}

				// if we don't have a writer
				if (_writer == null) {

					// make a new one passing in the file object
					_writer = new BufferedWriter(new FileWriter(_logFile, true));

					android.util.Log.i("RapidMobileLog", "Initialised!");
					// output a message to logcat so we know where the file is
					android.util.Log.i("RapidMobileLog", "Log file is located at " + _logFile);

				}

				String levelString = "";

				switch (level) {
					case VERBOSE :
						levelString = "VERBOSE";
						break;
					case DEBUG :
						levelString = "DEBUG";
						break;
					case INFO :
						levelString = "INFO";
						break;
					case ERROR :
						levelString = "ERROR";
						break;
				}

				// write the string to the file
				_writer.write(String.format("%1s " + levelString + " [%2s]:%3s\r\n", getDateTimeStamp(), tag , message));

				// if there is a throwable then write the stack trace
				if (throwable != null) throwable.printStackTrace(new PrintWriter(_writer));

				// flush the writer
				_writer.flush();

			}

		} catch (IOException ex) {
			android.util.Log.e("RapidMobileLog", "Error writing to log", ex);
			// attempt to reinitialise the log file
			init();
		}

	}

	// common private method called by all logging methods
	private static void write(int level, String tag, String message, Throwable throwable) {

		// always having file logging on so single static object
		if (_log == null) _log = new Log();

		// always write to the file
		if (WRITE_TO_FILE) _log.writeToFile(level, tag, message, throwable);

	}
	
	// verbose
	public static void v(String tag, String message) {
		
		// log to android log and the file
		android.util.Log.v(tag, message);
		write(VERBOSE, tag, message, null);
				
	}
	
	public static void v(String message) {

		// call above verbose with default tag
		v(DEFAULT_TAG, message);

	}
	
	// debug
	public static void d(String tag, String message) {
		
		// log to android log and the file
		android.util.Log.d(tag, message);
		write(DEBUG, tag, message, null);
				
	}
	
	public static void d(String message) {

		// call above debug with default tag
		d(DEFAULT_TAG, message);

	}
	
	// info
	public static void i(String tag, String message) {
		
		// log to android log and to file
		android.util.Log.i(tag, message);
		write(INFO, tag, message, null);
				
	}
	
	public static void i(String message) {

		// call above info with default tag
		i(DEFAULT_TAG, message);

	}
	
	// error
	public static void e(String tag, String message) {

		// log to android log and to file
		android.util.Log.e(tag, message);

		// save the error to settings for seeing later
		RapidSettings.setLastError(message);

		// log to file without a throwable
		write(ERROR, tag, message, null);
				
	}
	
	public static void e(String message) {

		// call above error with default tag
		e(DEFAULT_TAG, message);

	}
	
	public static void e(String tag, String message, Throwable throwable) {

		// log to android log and to file
		android.util.Log.e(tag, message, throwable);

		// save the error to settings for seeing later
		RapidSettings.setLastError(message);

		// log to file with throwable
		write(ERROR, tag, message, throwable);
				
	}
	
	public static void e(String message, Throwable throwable) {

		// call above error with default tag
		e(DEFAULT_TAG, message, throwable);

	}
	
	// check whether loggin for each level is set
	public static boolean v() {
		return _level >= VERBOSE;
	}
	public static boolean d() {
		return _level >= DEBUG;
	}
	public static boolean i() {
		return _level >= INFO;
	}
	public static boolean e() {
		return _level >= ERROR;
	}

}
