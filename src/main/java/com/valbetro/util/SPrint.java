package com.valbetro.util;

import sprint.TiffDriver;

/**
 * 文档打印为 tif 文件（传真用），经文档转 TIFF 的打印驱动；返回 0 为成功
 */
public class SPrint {
	/**
	 * The driver's code is returned unchanged, and a nonzero code does not become an exception
	 * here. Callers must check it.
	 */
	public static int print(String doc, String tif) throws Exception {
		return TiffDriver.print(doc, tif);
	}
}
