package com.nortevia.xecure.util;

/**
 * One record of core output: a certificate (type 0 full, type 3 list row), a session (type 1 list,
 * type 2 detail). Fields are tab-separated in the core's text, records newline-separated.
 */
public class XDetailData {
	private static final String[][] KEY_TEXTS = {
		{ "상태", "버전", "경로", "일련번호", "발급자", "유효기간 시작", "유효기간 만료", "주체", "서명 알고리즘" },
		{ "XGate 주소", "세션", "사용자" },
		{ "세션 상태", "연결 시간", "서버 인증서", "사용자 인증서" },
		{ "상태", "구분", "주체", "발급자", "유효기간 만료" },
	};

	private final String[] mValues;
	private final int mType;
	int mMediaID;

	public XDetailData(String[] values, int type) {
		mValues = values == null ? new String[0] : values;
		mType = type;
	}

	public String getValue(int index) {
		return index < mValues.length ? mValues[index] : "";
	}

	public String getKeyText(int index) {
		String[] keys = KEY_TEXTS[mType];
		return index < keys.length ? keys[index] : "";
	}

	public String[] getValueArray() {
		return mValues;
	}

	public int getMediaID() {
		return mMediaID;
	}
}
