/*
 * Stateless static checks on number, phone and e-mail strings, plus small file helpers. Each
 * validator returns false for null instead of throwing.
 */
package com.valbetro.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * 通用工具：号码与邮件格式、文件操作
 */
public class ComUtil {

	/** 数：数字，可带正负号和小数点 */
	public static boolean isNumber(String s) {
		// Accepts -3., .5 and +12.25, but not a lone dot, exponents or thousands separators.
		return s != null && s.trim().matches("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");
	}

	/** 只含数字 */
	public static boolean isNumberStrict(String s) {
		// No trimming and no sign, so " 12" and "-1" fail.
		return s != null && s.matches("[0-9]+");
	}

	/** 手机号：1 开头的 11 位数字 */
	public static boolean isMobile(String s) {
		return s != null && s.trim().matches("1[0-9]{10}");
	}

	/** 固话或手机：7 到 12 位数字，可带区号连字符 */
	public static boolean isPhoneStrict(String s) {
		// Either 3 or 4 area digits, an optional hyphen and 7 or 8 local digits, or 7 to 12 bare
		// digits.
		return s != null && s.trim().matches("[0-9]{3,4}-?[0-9]{7,8}|[0-9]{7,12}");
	}

	/** 一个或多个（以 ; 或 , 分隔）手机号 */
	public static boolean isSMSs(String s) {
		if (s == null || s.trim().length() == 0)
			return false;
		// Blank pieces are skipped, so a trailing separator is accepted.
		String[] ps = s.split("[;,]");
		for (int i = 0; i < ps.length; i++)
			if (ps[i].trim().length() > 0 && !isMobile(ps[i]))
				return false;
		return true;
	}

	/** 一个或多个（以 ; 或 , 分隔）邮件地址 */
	public static boolean isEmails(String s) {
		if (s == null || s.trim().length() == 0)
			return false;
		String[] es = s.split("[;,]");
		for (int i = 0; i < es.length; i++)
			if (es[i].trim().length() > 0 && !es[i].trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
				return false;
		return true;
	}

	/** 本地号码（7、8 位）加上区号 */
	public static String getPhone11(String phone, String areaCode) {
		if (phone == null)
			return null;
		String p = phone.trim();
		// Only a 7 or 8 digit number starting with 2 to 9 gets the area code, so 8123456 with 010
		// gives 0108123456. Anything else is returned trimmed.
		if (p.matches("[2-9][0-9]{6,7}") && areaCode != null)
			return areaCode + p;
		return p;
	}

	public static boolean hasGbk(String s) {
		if (s == null)
			return false;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) > 127)
				return true;
		return false;
	}

	public static String getFileSuffix(String name) {
		if (name == null)
			return null;
		int i = name.lastIndexOf('.');
		// Returns the text after the last dot: a.tar.gz gives gz, while a name with no dot or
		// ending in a dot gives null.
		return i < 0 || i == name.length() - 1 ? null : name.substring(i + 1);
	}

	public static String getWinPath() {
		String w = System.getenv("windir");
		// Falls back to c:\windows when the windir variable is unset.
		return w != null ? w : "c:\\windows";
	}

	public static String getWinSystemPath() {
		return getWinPath() + "\\system32";
	}

	public static boolean isDirectory(String path) {
		return path != null && new File(path).isDirectory();
	}

	public static boolean checkFileExisted(String path, String name) {
		// path and name are joined as given, so path must end with a separator.
		return new File(path + name).exists();
	}

	public static void copyFile(String from, String to) throws Exception {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				// An existing target is overwritten; the output closes before the input.
				in.transferTo(out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	public static void delFile(String path) {
		// The result of delete is ignored, so a failed delete passes silently.
		new File(path).delete();
	}

	public static void delDir(String path) {
		File[] fs = new File(path).listFiles();
		// Contents are removed depth first so each directory is empty when it is deleted. A
		// missing path lists as null, and only the final delete is attempted.
		for (int i = 0; fs != null && i < fs.length; i++)
			if (fs[i].isDirectory())
				delDir(fs[i].getPath());
			else
				fs[i].delete();
		new File(path).delete();
	}

	/** 把目录中的文件压缩为 zip 文件 */
	public static void ZipDir(String dir, String zipFile) throws Exception {
		ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
		try {
			File[] fs = new File(dir).listFiles();
			for (int i = 0; fs != null && i < fs.length; i++) {
				// Only regular files directly in dir are added, under their bare names;
				// subdirectories are skipped.
				if (!fs[i].isFile())
					continue;
				zos.putNextEntry(new ZipEntry(fs[i].getName()));
				InputStream in = new FileInputStream(fs[i]);
				try {
					in.transferTo(zos);
				} finally {
					in.close();
				}
				zos.closeEntry();
			}
		} finally {
			zos.close();
		}
	}
}
