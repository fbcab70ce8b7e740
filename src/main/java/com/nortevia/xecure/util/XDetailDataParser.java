/*
 * Splits core text into records on newlines and into fields on tabs, keeping trailing empty
 * fields, and tags each record with its type and media ID. Null or empty text gives an empty list.
 */
package com.nortevia.xecure.util;

import java.util.ArrayList;

public class XDetailDataParser {
	public static ArrayList<XDetailData> parse(String text, int type) {
		return parse(text, type, 0);
	}

	public static ArrayList<XDetailData> parse(String text, int type, int mediaID) {
		ArrayList<XDetailData> list = new ArrayList<XDetailData>();
		if (text == null || text.length() == 0)
			return list;
		for (String record : text.split("\n")) {
			XDetailData data = new XDetailData(record.split("\t", -1), type);
			data.mMediaID = mediaID;
			list.add(data);
		}
		return list;
	}
}
