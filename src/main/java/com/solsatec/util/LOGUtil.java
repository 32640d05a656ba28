package com.solsatec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Static helper that appends timestamped lines to two files under the external storage "solsatec"
 * folder and pages through one of them, 500 lines at a time. All paging state is static, so only
 * one file can be read at a time.
 */
public class LOGUtil {

	private static String TAG = "ERROR";
	// 写日志标识
	private static boolean logFlag = false;
	// 写日志记录文件
	private static File resultFile;
	// 写历史文件
	private static File recordFile;
	// 写日志时间格式
	private static SimpleDateFormat simpleDateFormat;

	// --------------------读LOG--------------------------
	// 当前页码指令
	public static final int CLOSE_LOG = 2;
	public static final int OPEN_LOG = 3;
	public static final int DELETE_RECORD_LOG = 4;
	public static final int READ_RECORD_LOG = 5; // 阅读记录
	public static final int READ_RESULT_LOG = 6; // 运行结果
	public static final int DELETE_RESULT_LOG = 7;
	public static final int PAGE_UP = -1; // 上一页
	public static final int PAGE_DOWN = 1; // 下一页
	private static File currFile = null; // 阅读文件
	private static final int PAGESIZE = 500; // 阅读限制
	private static int preStart; // 当前页之前的所有
	private static int currPage; // 当前页码
	private static int pages = 0; // 共有多少页
	/**
	 * Maps a page number to the character length of the text returned for that page. Key 0 holds 0
	 * so that page 1 starts at offset 0.
	 */
	private static Map<Integer, Integer> allSize = null; // 记录每页数据大小
	private static Context currContext = null;

	/**
	 * 写日志
	 * 
	 * @param logText
	 *            日志
	 */
	public static void writeResultLog(String logText) {
		// The result file is created lazily, and again if it has been deleted since the last
		// write.
		if (resultFile == null || !resultFile.exists()) {
			initResult();
		}

		FileWriter out = null;
		try {
			out = new FileWriter(resultFile, true);
			Date currTime = new Date();
			out.write(simpleDateFormat.format(currTime) + " " + logText + "\n");

			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "文件写入异常");
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e(TAG, "文件关闭异常");
				e.printStackTrace();
			}
		}

	}

	public static String receiveDictate(int dictate) {
		switch (dictate) {
		case CLOSE_LOG:
			// 关闭日志功能
			logFlag = false;
			return "";
		case OPEN_LOG:
			// 打开日志功能,清除记录文件 (falls through to the record delete)
			initRecord();
			logFlag = true;
		case DELETE_RECORD_LOG:
			initRecord();
			currFile = recordFile;
			deleteLOG();
			return "";
		case DELETE_RESULT_LOG:
			initResult();
			currFile = resultFile;
			deleteLOG();
			return "";
		case READ_RECORD_LOG:
			// 初始化记录文件
			initRecord();
			currFile = recordFile;
			pages = getFileLineCount(currFile);
			if (pages == -1) {
				return "-1";
			}
			return readLOG(PAGE_DOWN);
		case READ_RESULT_LOG:
			initResult();
			currFile = resultFile;
			pages = getFileLineCount(currFile);
			if (pages == -1) {
				return "-1";
			}
			return readLOG(PAGE_DOWN);
		case PAGE_DOWN:
		case PAGE_UP:
			return readLOG(dictate);
		default:
			Log.e(TAG, "LOG指令出错");
			return null;
		}

	}

	/**
	 * 写日志
	 * 
	 * @param logText
	 *            日志
	 */
	public static void writeLOG(String logText) {
		// Record logging is off until OPEN_LOG is received, and calls made before that are
		// dropped.
		if (!logFlag) {
			// 如果没写日志
			return;
		}

		FileWriter out = null;
		try {
			if (!recordFile.exists() || null == recordFile) {
				// 如果文件不存在或没有记录文件
				initRecord();
			}
			out = new FileWriter(recordFile, true);
			Date currTime = new Date();
			out.write(simpleDateFormat.format(currTime) + " " + logText + "\n");
			out.flush();
		} catch (IOException e) {
			Log.e(TAG, "文件写入异常");
			e.printStackTrace();
		} finally {
			try {
				if (out != null)
					out.close();
			} catch (IOException e) {
				Log.e(TAG, "文件关闭异常");
				e.printStackTrace();
			}
		}
	}

	@SuppressLint("SimpleDateFormat")
	private static void initRecord() {
		// The record format includes milliseconds; the result format at initResult does not.
		// Whichever init ran last sets the format used by both writers.
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS   ");
		String fileName = Environment.getExternalStorageDirectory().getPath()
				+ "/solsatec/solsatecReadRecord.txt";
		recordFile = new File(fileName);
		File solsatecFile = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/solsatec");
		try {
			if (!solsatecFile.isDirectory()) {
				solsatecFile.mkdirs();
			}
			if (!recordFile.exists()) {
				recordFile.createNewFile();
				System.out.println("文件创建成功");
			}
			System.out.println("initRecord");
		} catch (IOException e) {
			Log.e(TAG, "文件创建失败");
			e.printStackTrace();
		}

	}

	@SuppressLint("SimpleDateFormat")
	private static void initResult() {
		simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss   ");
		String fileName = Environment.getExternalStorageDirectory().getPath()
				+ "/solsatec/solsatecReadResult.txt";
		resultFile = new File(fileName);
		File solsatecFile = new File(Environment.getExternalStorageDirectory()
				.getPath() + "/solsatec");
		try {
			if (!solsatecFile.isDirectory()) {
				solsatecFile.mkdirs();
			}
			if (!resultFile.exists()) {
				resultFile.createNewFile();
				System.out.println("文件创建成功");
			}
			System.out.println("initResult");
		} catch (IOException e) {
			Log.e(TAG, "文件创建失败");
			e.printStackTrace();
		}

	}

	@SuppressLint("UseSparseArrays")
	private static int getFileLineCount(File file) {

		// Each new file resets the paging state, so the first PAGE_DOWN after this shows page 1.
		currPage = 0; // 当前页码
		preStart = 0; // 当前页之前的所有字符
		allSize = new HashMap<Integer, Integer>(); // 统计每页数据长度
		allSize.put(0, 0);

		// Integer division rounds down, so a file of 10.9 MB gives 10 and is still read. Only 11
		// MB or more, or a file that can't be read, returns -1.
		if (file.length() / 1024 / 1024 > 10) {
			// 文件大小超过10M
			return -1;
		}

		BufferedReader br = null;
		int line = 0;
		try {
			br = new BufferedReader(new FileReader(file));
			while (br.readLine() != null) {
				line++;
			}
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		} finally {
			try {
				if (br != null)
					br.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Rounds up to whole pages. For example, 1200 lines gives 1200/500 = 2 with 200 left over,
		// so 3 pages.
		int i = line / PAGESIZE;
		if (line % PAGESIZE != 0) {
			i++;
		} // 得出有几页
		return i;
	}

	private static String readLOG(int dictate) {
		FileReader in = null;
		BufferedReader br = null;
		try {
			in = new FileReader(currFile);
			br = new BufferedReader(in);
			int start = 0; // 开始位置
			if (dictate == PAGE_DOWN) {
				// 如果是向下翻页
				currPage++;
				// Past the last page this returns "-3". currPage stops at pages + 1, so one
				// PAGE_UP from there goes back to the last page.
				if (currPage > pages) {
					// 如果翻页超出总页数
					if (currPage > pages + 1) {
						currPage--;
					} else {
						// preStart moves past the last page, as if onto page pages + 1.
						preStart += allSize.get(pages);
					}
					return "-3";
				}
				// Page N starts after the start of page N-1 plus the stored length of page N-1.
				start = preStart + allSize.get(currPage - 1);
			} else if (dictate == PAGE_UP) {
				// 如果是向上翻页
				currPage--;
				// Before page 1 this returns "-2". currPage stops at 0, so the next PAGE_DOWN
				// shows page 1.
				if (currPage <= 0) {
					if (currPage < 0) {
						currPage++;
					}
					return "-2";
				}
				// preStart holds the start of the page shown before, so the page before it starts
				// its stored length earlier.
				start = preStart - allSize.get(currPage);
			}
			// skip counts characters, not bytes, as the stored page lengths do.
			br.skip(start); // 跳过前面的数据

			String str = null;
			StringBuffer sb = new StringBuffer();
			int i = 0;
			while ((str = br.readLine()) != null && i < PAGESIZE) {
				sb.append(str + "\r\n");
				i++;
			}
			String read = sb.toString();
			// preStart holds the start of the page now shown, whichever way it was reached.
			preStart = start;
			if (dictate == PAGE_DOWN) {
				// Only the first read of a page records its length. Later reads reuse the stored
				// length, which keeps offsets stable. Each of the i lines read ends in "\r\n"
				// where the file holds "\n", so the length in the file is i characters less.
				if (!allSize.containsKey(currPage)) {
					allSize.put(currPage, read.length() - i);
				}
			}
			return read;
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (in != null)
					in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	private static void deleteLOG() {
		// 删除文件
		if (currFile == null) {
			return;
		}
		if (currFile.exists()) {
			currFile.delete();
		}
	}

	/**
	 * Returns an empty string when the record file was never set up or no longer exists.
	 */
	public static String getFilePath() {
		if (recordFile == null) {
			return "";
		}
		if (!recordFile.exists()) {
			return "";
		}
		return recordFile.getPath();
	}

	public static int getPages() {
		return pages;
	}

	public static int getCurrPage() {
		return currPage;
	}

}
