/*
 * Appends timestamped lines to a log file, hashes strings to hex MD5, builds a mail-sharing intent
 * with an attachment, checks passwords against a comma-separated raw resource, keeps a list of
 * scan paths in SharedPreferences, DES-CBC encrypts and decrypts strings as Base64, and doubles
 * single quotes in text. The constructor must run before LogA so that LOG_PATH points into the
 * context's data directory; until then the fixed default path is used. The three scan path methods
 * share the keys "ScanPathCount" and "ScanPath<i>", with entries held at indices 0 to count-1.
 */
package cn.talvirix.fof.data;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import cn.talvirix.fof.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.util.EncodingUtils;

/**
 * 数据相关类，有大量与数据有关的函数以及消息函数是在这里
 * 比如log的记录，发送邮件，扫描路径的读写，DES加解密，以及其他杂项等等
 */
public class Class_Relative {
	private static String TAG = "FOF";
	/**
	 * Static, so every construction overwrites it, and LogA writes wherever the most recently
	 * constructed instance pointed it.
	 */
	private static String LOG_PATH = "/data/data/cn.talvirix.fof/databases/log.txt";
	/**
	 * Indexed by a 4-bit value from 0 to 15 in toHexString.
	 */
	private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5',
			'6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	/**
	 * Serves as the CBC IV for both encryptDES and decryptDES; the two must use the same IV or
	 * earlier ciphertext will not decrypt.
	 */
	private static byte[] iv = { '1', '2', '3', '4', '5', '6', '7', '8' };
	/**
	 * Comma-separated extension lists, each entry starting with a dot.
	 */
	public static String music = ".m4a,.mp3,.mid,.xmf,.ogg,.wav,.wma";
	public static String text = ".txt,.pdf,.chm,.doc";
	public static String photo = ".jpg,.gif,.png,.jpeg,.bmp";
	public static String video = ".3gp,.mp4,.avi,.asp,.flv,.rmvb,.rm,.mkv,.wmv";
	private Context context;
	private String FILESPATH;
	private String XORSOURCE = "1234567890ABCDEFGHIJ";

	/** 构造函数 */
	public Class_Relative(Context context) {
		this.context = context;
		// The parent of getFilesDir is the app's data directory, so the log goes into its
		// databases subfolder.
		FILESPATH = context.getFilesDir().getParent();
		LOG_PATH = FILESPATH + "/databases/log.txt";
	}

	/** 检查SD卡状态 */
	public static boolean checkSdState() {
		String sdStateString = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
		if (sdStateString.equals(Environment.MEDIA_MOUNTED))
			return true;
		return false;
	}

	/**
	 * 将异常和错误写入到LOG里面
	 * 
	 * @param s
	 *            ，写进去的文本
	 * @return 是否成功写入
	 */
	public static boolean LogA(String s) {
		boolean ret = false;
		// Each entry takes the form "yyyy-MM-dd-HH-mm-ss |text" followed by CRLF.
		s = getTime() + " |" + s + "\r\n";
		// Any exception, including an IO failure rethrown by WriteFile, is swallowed and reported
		// only as a false return.
		try {
			WriteFile(s, LOG_PATH);
			ret = true;
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * 此方法不做log信息的写入
	 * @param s，文本
	 */
	public static void LogB(String s) {
		
	}

	/**
	 * 在指定路径创建log文件
	 * 
	 * @param fpath
	 *            ，需要创建的文件路径
	 */
	public static void CreateLog(String fpath) {
		File logfile = new File(fpath);
		// Does nothing when the file exists; a creation failure is printed, not thrown, so
		// WriteFile still goes on to open the path.
		if (!fileIsExists(fpath)) {
			try {
				logfile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 标准的判断文件是否存在方法
	 * 
	 * @param String
	 *            path ，指定的文件路径
	 * @return 是否存在 true表示存在 false表示不存在
	 */
	private static boolean fileIsExists(String path) {
		File f = new File(path);
		return f.exists();
	}

	/**
	 * 写文件
	 * 
	 * @param content
	 *            ，写入的内容
	 * @param path
	 *            ，文件的路径
	 */
	private static void WriteFile(String content, String path) throws IOException {
		try {
			File file = new File(path);
			CreateLog(path);
			// The stream is opened in append mode (true), so existing log lines are kept; text is
			// written as UTF-8.
			BufferedWriter out = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file, true), "utf-8"));
			out.write(content);
			out.close();
		} catch (IOException e) {
			Log.i(TAG, e.toString());
			// Rethrown after logging so that LogA can return false.
			throw e;
		}
	}

	public static String getTime() {
		Long time = System.currentTimeMillis();
		Date da = new Date(time);
		// A new formatter is built on each call and uses the default time zone.
		java.text.SimpleDateFormat sfd = new java.text.SimpleDateFormat(
				"yyyy-MM-dd-HH-mm-ss");
		return sfd.format(da);
	}

	/**
	 * 将byte数据转换成hex
	 * @param b字节数组 
	 * @return 字符串
	 */
	public static String toHexString(byte[] b) {
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (int i = 0; i < b.length; i++) {
			// High nibble first, so the byte 0x3C gives "3C"; masking with 0xf0 before the shift
			// drops sign extension, so -1 gives "FF" and the index stays between 0 and 15.
			sb.append(HEX_DIGITS[(b[i] & 0xf0) >>> 4]);
			sb.append(HEX_DIGITS[b[i] & 0xf]);
		}
		return sb.toString();
	}

	/**
	 * 计算源字符串的md5值
	 * @param input，源字符串
	 * @return md5值的十六进制字符串，32位；失败时返回空串
	 */
	public static String md5(String input) {
		MessageDigest MD5 = null;
		try {
			MD5 = MessageDigest.getInstance("MD5");
			// getBytes uses the platform default charset, so the hash of non-ASCII text depends on
			// that charset.
			MD5.update(input.getBytes());
			byte[] messageDigest = MD5.digest();
			return toHexString(messageDigest);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when no MD5 provider is available.
		return "";
	}

	/**
	 * 通过email地址发送指定文件
	 * 
	 * @param {@link Context} c ，上下文环境
	 * @param email_address，收件人的email地址
	 * @param att_filename，附件的文件名称
	 * @return 始终返回false
	 */
	public static boolean mailWithAtt(Context c, String email_address,
			String att_filename) {
		File file = new File(att_filename);
		String time = getTime();
		String[] mailreceiver = new String[] { email_address };
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		// EXTRA_EMAIL expects an array of addresses, hence the one-element array.
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, mailreceiver);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "404加密软件(404 FileEncrypt)备份邮件_"
				+ time + "|" + file.getName());
		intent.putExtra(
				android.content.Intent.EXTRA_TEXT,
				"这是来自404加密软件的备份邮件，请不要删除。由于您曾经选择过备份功能所以会收到这封邮件 ，"
						+ "该功能允许您备份由404加密的文件到您的邮箱。若需恢复，请将该备份文件下载后放于SD卡根目录，进入404后通过"
						+ " 软件设置-数据还原 将其还原。\nThis is a mail from 404 FileEncrypt Software,DO NOT DELETE.You have received this mail as you had chosen to back-up,which allows you to back up the encrypted file to your Email account.To restore data,download the attachment to the root dir of your SDcard.Enter the app,restore it by choosing Software Setting - Data Restoring. ");
		intent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.fromFile(file));

		// MIME type by suffix: ".gz" gives gzip, ".txt" gives plain text, anything else
		// octet-stream; the test is case-sensitive, so ".GZ" falls through to octet-stream.
		if (file.getName().endsWith(".gz")) {
			intent.setType("application/x-gzip");
		} else if (file.getName().endsWith(".txt")) {
			intent.setType("text/plain");
		} else {
			intent.setType("application/octet-stream");

		}
		c.startActivity(Intent.createChooser(intent,
				c.getString(R.string.class_relative_choose_mailtool)));
		// The result says nothing about sending; startActivity returns before the user picks a
		// mail app.
		return false;
	}

	/**
	 * 判断是否是弱口令
	 * 
	 * @param {@link Context} c，应用程序上下文
	 * @param {@link String}tocheck，需要判断的字符串
	 * @return 判断是否是弱口令，true表示是，false表示否定。
	 */
	public static boolean IsWeakPwd(Context c, String tocheck) {
		try {
			// The resource is read with a single read call into a 64 KB buffer, and only the bytes
			// that call returns are checked.
			byte[] buffer = new byte[64 * 1024];
			InputStream in = c.getResources().openRawResource(R.raw.checkweakpwd);
			int len = in.read(buffer);
			in.close();
			// Entries are split on commas only, so surrounding spaces stay part of an entry;
			// matching ignores case, so "ABC" matches the entry "abc".
			String[] weakpwd = EncodingUtils.getString(buffer, 0, len, "utf-8").split(",");
			for (int i = 0; i < weakpwd.length; i++) {
				if (weakpwd[i].equalsIgnoreCase(tocheck)) {
					return true;
				}
			}
		} catch (Resources.NotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Each constant carries a short code returned by getDesc; SETTING's code is the
	 * SharedPreferences file name used by the scan path methods.
	 */
	public enum XmlTag {
		SETTING("FOF"), FIRST_USED("00"), IS_USED("01"), KB_PWD("02")
		, CHECK_MODE("03"), PIC_PWD("11")
		, FILE_PATH("04"), EMAIL("08"), FIRST_USE("09"), FE_NOTIFICATION("10")
		, SAFE_NUMBER("22");// 安全号码

		private final String desc;

		XmlTag(String v) {
			this.desc = v;
		}

		public String getDesc() {
			return desc;
		}
	}

	/**获取扫描路径
	 * @return ArrayList数组
	*/
	public static ArrayList<String> getScanPath(Context ctx) {
		ArrayList<String> tmp = new ArrayList<String>();
		SharedPreferences settings = ctx.getSharedPreferences(
				XmlTag.SETTING.getDesc(), Context.MODE_PRIVATE);
		// A missing count reads as 0 and gives an empty list; a missing "ScanPath<i>" key reads as
		// "/sdcard/".
		int count = settings.getInt("ScanPathCount", 0);
		for (int i = 0; i < count; i++) {
			String buf = settings.getString("ScanPath" + i, "/sdcard/");
			tmp.add(buf);
		}
		return tmp;
	}

	/**添加扫描路径，原先存在的路径会跳过
	 * @return boolean true表示加入成功
	*/
	public static boolean addScanPath(Context ctx, ArrayList<String> path) {
		boolean ret = false;
		// Only stored paths are checked for duplicates, and tmp is not updated in the loop: with
		// "/a" stored and input ["/a","/b","/b"], "/b" goes to slots 1 and 2 and the count becomes
		// 3.
		ArrayList<String> tmp = getScanPath(ctx);
		SharedPreferences settings = ctx.getSharedPreferences(
				XmlTag.SETTING.getDesc(), Context.MODE_PRIVATE);
		int count = path.size();
		// Empty input returns false without writing; otherwise the result is true even when every
		// path was already stored.
		if (count == 0) {
			return ret;
		} else {
			int i = settings.getInt("ScanPathCount", 0);
			SharedPreferences.Editor editor = settings.edit();
			int times = 0;
			for (int j = 0; j < count; j++) {
				if (!tmp.contains(path.get(j))) {
					// New entries continue after the stored ones, at slot count+times.
					editor.putString("ScanPath" + (i + times), path.get(j));
					times++;
				}
			}
			editor.putInt("ScanPathCount", i + times);
			editor.commit();
			return true;
		}
	}

	/**删除指定扫描路径
	 * @return boolean true表示删除成功
	*/
	public static boolean delScanPath(Context ctx, int position) {
		boolean ret = false;
		SharedPreferences settings = ctx.getSharedPreferences(
				XmlTag.SETTING.getDesc(), Context.MODE_PRIVATE);
		int i = settings.getInt("ScanPathCount", 0);
		// Valid positions run from 0 to count-1; any other position, and every position when the
		// count is 0, returns false.
		if (position > i - 1 || position < 0) {
			return ret;
		}
		SharedPreferences.Editor editor = settings.edit();
		// Shifts later entries down one slot and then removes the last key. With a count of 3 and
		// position 0: slot 0 takes slot 1, slot 1 takes slot 2, slot 2 is removed, and the count
		// becomes 2. Reads come from settings, so each copy sees the value from before the edit.
		while (position < i - 1) {
			editor.putString("ScanPath" + position, settings.getString("ScanPath"
					+ (position + 1), "/sdcard/"));
			position++;
		}
		editor.remove("ScanPath" + position);
		editor.putInt("ScanPathCount", i - 1);
		editor.commit();
		return true;
	}

	/**DES加密
	 * @return String 加密后字符串
	*/
	public static String encryptDES(String encryptString) throws Exception {
		// Uses the same key and IV as decryptDES; PKCS7 padding adds 1 to 8 bytes, so a 5-byte
		// input gives 8 bytes of ciphertext and an 8-byte input gives 16, before Base64.
		IvParameterSpec zeroIv = new IvParameterSpec(iv);
		String encryptKey = "abcdefgh";
		SecretKeySpec key = new SecretKeySpec(encryptKey.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key, zeroIv);
		byte[] encryptedData = cipher.doFinal(encryptString.getBytes());
		return Base64.encode(encryptedData);
	}

	/**DES解密
	 * @return String 解密后字符串
	*/
	public static String decryptDES(String decryptString) throws Exception {
		// Reverses encryptDES; bad Base64, altered text or wrong padding throws to the caller.
		byte[] byteMi = Base64.decode(decryptString);
		IvParameterSpec zeroIv = new IvParameterSpec(iv);
		String decryptKey = "abcdefgh";
		SecretKeySpec key = new SecretKeySpec(decryptKey.getBytes(), "DES");
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS7Padding");
		cipher.init(Cipher.DECRYPT_MODE, key, zeroIv);
		byte[] decryptedData = cipher.doFinal(byteMi);
		return new String(decryptedData);
	}

	/**格式化二维字符串数组
	*/
	public static String[][] format(String[][] info) {
		// Modifies the array in place and returns the same array; a null element throws
		// NullPointerException.
		int len1 = info.length;
		for (int i = 0; i < len1; i++) {
			int len2 = info[i].length;
			for (int j = 0; j < len2; j++) {
				// Doubles each single quote, the SQL string-literal escape: "it's" becomes
				// "it''s".
				info[i][j] = info[i][j].replace("'", "''");
			}
		}
		return info;
	}
	
	/**格式化单独字符串数组
	*/
	public static String[] format(String[] info) {
		int len = info.length;
		for (int i = 0; i < len; i++) {
			info[i] = info[i].replace("'", "''");
		}
		return info;
	}
	
	/**格式化单独字符串
	*/
	public static String format(String info) {
		return info.replace("'", "''");
	}
	
	/**格式化条件语句
	*/
	public static String formatCondition(String condition){
		try{
			// Escapes only the text between the first and last quote and keeps those two quotes:
			// "name='O'Brien'" splits into "name='", "O'Brien" and "'", and gives
			// "name='O''Brien'". With a single quote, substring(start+1, start) throws, the
			// exception is caught, and the condition is returned unchanged.
			int startIndex=condition.indexOf("'");
			if(startIndex!=-1){
				int lastIndex=condition.lastIndexOf("'");
				if(lastIndex!=-1){
					String toFormat=condition.substring(startIndex+1,lastIndex);
					toFormat=format(toFormat);
					String first=condition.substring(0,startIndex+1);
					String last=condition.substring(lastIndex);
					condition=first+toFormat+last;
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return condition;
	}
}
