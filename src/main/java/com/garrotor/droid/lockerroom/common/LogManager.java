/*
 * Keeps a single-day text log in the app's files directory. Lines are batched in memory and
 * appended to disk off the main thread. appendLog collects lines under a lock on the buffer and
 * triggers the VerveHandler, whose execute() drains the buffer. Each drain hands a snapshot to a
 * background task that appends it while holding the write half of the lock exposed by getFileLock.
 */
package com.garrotor.droid.lockerroom.common;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.garrotor.advert.VerveHandler;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LogManager {
	
	private static final String LOG_DIR_NAME = "verve_logs";
	private static final String LOG_FILE_PREFIX = "log";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");

	/**
	 * Delay in milliseconds (60 seconds) handed to handler.single when a line arrives while the
	 * handler is not running.
	 */
	private static final int REPEAT_DELAY_MS = 60000;

	private final StringBuilder buffer = new StringBuilder();
	private Context context;
	private String logFileName;
	private VerveHandler handler;
	/**
	 * Appends take the write lock, so code that reads the file can take the read lock to avoid
	 * reading while a batch is being written.
	 */
	private final ReadWriteLock fileLock = new ReentrantReadWriteLock();
	
	
	public LogManager(Context context) {
		this.context = context;
		File logFile = new File(context.getFilesDir(), LOG_DIR_NAME);
		if (!logFile.exists()) {
			if (!logFile.mkdir()) {
				Logger.logDebug("LogManager - Cannot create folder: " + logFile.getName());
			}
		}
		
		// The name follows log_MM-dd-yyyy in UTC, so it changes at UTC midnight whatever the
		// device time zone is. It stays fixed for this instance's lifetime.
		logFileName = generateFileName();
		File logFileObject = getLogFile();
		if (!logFileObject.exists()) {
			// Runs only when today's file is new, so older days' logs are cleared. A failed
			// listing or delete is only logged, and file creation still goes ahead.
			if (!deleteLogFiles(logFile)) {
				Logger.logDebug("LogManager - Cannot clear all previous logs!");
			}
			try {
				if (!logFileObject.createNewFile()) {
					Logger.logDebug("LogManager - Cannot create file: " + logFileObject.getName());
				}
			} catch (IOException e) {
				Logger.logDebug("LogManager - Cannot create file: " + e.getMessage());
			}
		}
		handler = new VerveHandler() {
			@Override
			public void execute() {
				writeBufferedLogs();
			}
		};
	}
	
	private String generateFileName() {
		TimeZone tz = TimeZone.getTimeZone("UTC");
		Calendar c = Calendar.getInstance(tz);
		SimpleDateFormat df = new SimpleDateFormat("MM-dd-yyyy", Locale.US);
		df.setTimeZone(tz);
		return String.format("%s_%s", LOG_FILE_PREFIX, df.format(c.getTime()));
	}
	
	public File getLogFile() {
		return new File(new File(context.getFilesDir(), LOG_DIR_NAME), logFileName);
	}
	
	private boolean deleteLogFiles(File logDir) {
		boolean result = true;
		File[] files = logDir.listFiles();
		if (files == null) {
			return false;
		}
		for (File file : files) {
			if (!file.delete()) {
				Logger.logDebug("LogManager - Cannot delete log file: " + file.getName());
				result = false;
			}
		}
		return result;
	}
	
	public void appendLog(String log) {
		// The same lock guards the snapshot-and-clear in writeBufferedLogs, so a line appended
		// concurrently lands in either the current batch or the next one.
		synchronized (buffer) {
			buffer.append(log).append(LINE_SEPARATOR);
			// Posted to the main looper so that handler.single runs on the main thread, whichever
			// thread logged the line.
			if (!handler.isRunning()) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						handler.single(REPEAT_DELAY_MS);
					}
				});
			}
		}
	}

	private void writeBufferedLogs() {
		synchronized (buffer) {
			if (buffer.length() > 0) {
				try {
					// Each drain starts its own task on the shared pool, so tasks can overlap; the
					// file write lock keeps their appends from interleaving.
					new WriteLogsTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, buffer.toString());
				} catch (RejectedExecutionException e) {
					// the buffered logs are dropped
				}
				buffer.setLength(0);
			}
		}
	}

	void flush() {
		writeBufferedLogs();
	}
	
	private class WriteLogsTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... strings) {
			fileLock.writeLock().lock();
			try {
				writeToFile(strings[0]);
			} catch (Exception e) {
				Logger.logDebug("LogManager - Write log data exception: " + e.getMessage());
			} finally {
				fileLock.writeLock().unlock();
			}
			return null;
		}

		private void writeToFile(String content) throws Exception {
			// Opened in append mode, so batches accumulate in the day's file. The writer is closed
			// first so its buffered text is flushed before the stream closes.
			FileOutputStream os = new FileOutputStream(getLogFile(), true);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			try {
				writer.write(content);
			} finally {
				try {
					writer.close();
				} finally {
					os.close();
				}
			}
		}
	}

	public ReadWriteLock getFileLock() {
		return fileLock;
	}

	public void destroy() {
		// Lines still in the buffer are not written here; call flush first to keep them.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				handler.stopRepeat();
			}
		});
	}
}
