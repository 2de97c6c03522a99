// SKELETON: fill in
package com.valbetro.util;

public class DriveInfo {
	public DriveInfo() {
	}

	public boolean checkIfWritable(String path) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean checkFreeSpace(String path, long mb) {
		throw new UnsupportedOperationException("TODO");
	}
}
