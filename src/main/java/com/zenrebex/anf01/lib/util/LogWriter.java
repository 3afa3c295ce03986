/*
 * Appends timestamped lines to a per-day text file, through one Writer held in static fields that
 * every caller shares. open creates the single LogWriter. Only when AFConstant.isWriterLog is true
 * and external storage is mounted does it open dir/yyyy-MM-dd.txt for appending. The print methods
 * write only while that Writer is open, and close releases it, so the next open starts a new file.
 */
package com.zenrebex.anf01.lib.util;

import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日志 Log 输出
 * 
 */
public class LogWriter {

	private final static String TAG = "LogWriter";

	private static SimpleDateFormat df;
	private static SimpleDateFormat dfFileName;
	private static Writer mWriter = null;
	private static LogWriter mLogWriter;

	/**
	 * The arguments are ignored; open does all file setup.
	 */
	private LogWriter(String dir_path, String file_path) {
		mWriter = null;
	}

	/**
	 * 打开一个 Writer
	 * 
	 * @param dir_path
	 *            文件的目录路径
	 * @param file_path
	 *            文件名（未使用）
	 * @return LogWriter 对象
	 * @throws IOException
	 */
	public static LogWriter open(String dir_path, String file_path)
			throws IOException {
		if (mLogWriter == null)
			mLogWriter = new LogWriter(dir_path, file_path);

		if (!AFConstant.isWriterLog)
			return mLogWriter;

		// An open Writer is reused, so the date in the file name is fixed when the file is opened,
		// and later calls with another directory keep writing to the first file.
		if (mWriter == null) {
			// 先判断SDCard状态
			if (!Environment.getExternalStorageState().equals(
					android.os.Environment.MEDIA_MOUNTED)) // SDCard不存在或无法使用
				return mLogWriter;

			dfFileName = new SimpleDateFormat("yyyy-MM-dd");

			File d = new File(dir_path);
			if (!d.exists())
				d.mkdirs();

			dir_path = dir_path + "/" + dfFileName.format(new Date()) + ".txt";

			File file = new File(dir_path);

			// 以追加方式写入当天的日志文件
			mWriter = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file, true)));
		}
		df = new SimpleDateFormat("[yy-MM-dd HH:mm:ss]: ");

		return mLogWriter;
	}

	/**
	 * 关闭所有的 Writer
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		if (mWriter == null)
			return;

		mWriter.close();
		// Clearing the field lets a later open create a new Writer, while the singleton itself
		// stays.
		mWriter = null;
	}

	/**
	 * 调用此函数输出日志
	 * 
	 * @param log
	 *            日志信息
	 * @throws IOException
	 */
	public void print(String log) throws IOException {
		if (mWriter == null)
			return;

		AFCharUtils.showLog(TAG, "logStr::" + log);

		mWriter.append(df.format(new Date()) + " ");
		mWriter.append(log);
		mWriter.append("\n");
		// Flushing after each line puts the entry in the file without waiting for close.
		mWriter.flush();
	}

	/**
	 * 调用此函数输出日志
	 * 
	 * @param log
	 *            日志信息
	 * @throws IOException
	 */
	public void print(Class<?> cls, String log) throws IOException {
		if (mWriter == null)
			return;

		mWriter.append(df.format(new Date()));
		mWriter.append(cls.getSimpleName() + " ");
		mWriter.append(log);
		mWriter.append("\n");
		mWriter.flush();
	}

}
