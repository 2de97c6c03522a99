/*
 * Licence checks for product versions and features. Each check hashes the first voice-card id
 * together with a feature code, then looks for the result in the installed serial list.
 */
package com.valbetro.v.web;

import com.valbetro.util.Crypt;

/**
 * 授权检查：某一版本或功能的序列号与语音卡号经 Crypt 算出的值一致时才为 true；
 * 没有授权时各项检查都为 false
 */
public class VersionManager {
	public static boolean isas() {
		return val("as");
	}

	public static boolean isD() {
		return val("D");
	}

	public static boolean isLOffice() {
		return val("LOffice");
	}

	public static boolean isLBox() {
		return val("LBox");
	}

	public static boolean isE() {
		return val("E");
	}

	/** feature：版本或功能代码 */
	public static boolean val(String feature) {
		// With no card id every feature is unlicensed, so no serial can match.
		String card = ProductVersion.getFirstCardId();
		if (card.trim().length() == 0)
			return false;
		// The expected serial depends on both the card and the feature, so a serial issued for "D"
		// does not unlock "E".
		String sn = Crypt.encrypt(Crypt.getKey(), card + feature);
		// The list is comma-separated. Entries are trimmed, blank ones are skipped, and they are
		// compared without regard to case.
		String[] sns = ProductVersion.getAllSn3().split(",");
		for (int i = 0; i < sns.length; i++) {
			if (sns[i].trim().length() > 0 && sns[i].trim().equalsIgnoreCase(sn))
				return true;
		}
		return false;
	}
}
