/*
 * Checks whether a path is a writable directory with enough usable space; when the path does not
 * exist yet, it checks the path's nearest existing ancestor instead.
 */
package com.valbetro.util;

import java.io.File;

import org.apache.log4j.Logger;

/**
 * 盘符与目录：可写与剩余空间检查。路径未建时按其最近的已有上级目录检查
 */
public class DriveInfo {
	static Logger log = Logger.getLogger(DriveInfo.class.getName());

	public DriveInfo() {
	}

	/** 路径（或其最近的已有上级）是可写的目录 */
	public boolean checkIfWritable(String path) {
		File f = existing(path);
		boolean ok = f != null && f.isDirectory() && f.canWrite();
		log.debug("checkIfWritable " + path + " -> " + f + " " + ok);
		return ok;
	}

	/** 剩余空间不少于 mb 兆 */
	public boolean checkFreeSpace(String path, long mb) {
		File f = existing(path);
		// mb is converted to bytes, e.g. 100 becomes 104857600.
		return f != null && f.getUsableSpace() >= mb * 1024L * 1024L;
	}

	/**
	 * Walks up the parents of the absolute path until one exists. It returns null only when no
	 * ancestor exists, which both checks treat as failure.
	 */
	static File existing(String path) {
		File f = new File(path).getAbsoluteFile();
		while (f != null && !f.exists())
			f = f.getParentFile();
		return f;
	}
}
