package com.nortevia.xecurekeypad;

import java.security.SecureRandom;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Links key presses to the XKCoreWrapper index store and keeps the edit text's masked text in step
 * with it.
 */
public class XKKeypadInterface {

	private XKCoreWrapper mXKCoreWrapper = null;
	private XKEditText mXKEditText = null;
	private Random mRandom = null;

	public XKKeypadInterface(XKEditText editText, XKCoreWrapper coreWrapper) {
		mXKEditText = editText;
		mXKCoreWrapper = coreWrapper;
	}

	// --------------------------------------------------------------------------
	// initRandom()
	// Description : 랜덤 생성기 초기화
	// Parameter : 해당사항 없음
	// Return : 해당사항 없음
	// --------------------------------------------------------------------------
	public void initRandom() {
		mRandom = new SecureRandom();
	}

	// --------------------------------------------------------------------------
	// getRandom(int start, int end)
	// Description : 랜덤 값 얻기
	// Parameter : 시작값과 종료값
	// Return : 생성된 랜덤 값
	// --------------------------------------------------------------------------
	public int getRandom(int start, int end) {
		// Both bounds are included. For example, getRandom(0, 9) gives nextInt(10) + 0, which is 0
		// to 9. end must be at least start, or nextInt throws. initRandom must be called first.
		return (mRandom.nextInt(end - start + 1) + start);
	}

	// --------------------------------------------------------------------------
	// getIndex(int[] intIndex, int length)
	// Description : intIndex[] 에 xecure keypad 내부의 index 값을 length 만큼
	// 담고, 성공 0, 오류 발생시 -1을 반환
	// Parameter : length : 얻고자 하는 index 개수
	//             intIndex : index 값이 반환되는 index 배열
	// Return : 성공 0, 오류 발생시 -1
	// --------------------------------------------------------------------------
	public int getIndex(int[] intIndex, int length) {
		String sIndex = mXKCoreWrapper.getIndex();
		try {
			// A null index string makes StringTokenizer throw NullPointerException, which is
			// reported as -1. So are fewer tokens than length. On failure intIndex may already be
			// partly filled.
			StringTokenizer st = new StringTokenizer(sIndex, ",");
			for (int i = 0; i < length; i++) {
				intIndex[i] = Integer.parseInt(st.nextToken());
			}
		} catch (NullPointerException e) {
			return -1;
		} catch (NoSuchElementException e) {
			return -1;
		}
		return 0;
	}

	// --------------------------------------------------------------------------
	// getIndexText(String[] szIndexText, int len, int key)
	// Description : index 배열의 키에 매핑되는 문자배열을 얻어옴
	// Parameter : key : 문자를 얻어오려는 index 값
	//             len : szIndexText에 저장되는 문자열 개수
	//             szIndexText : 문자열이 반환되는 배열
	// Return : 성공 0, 오류 발생시 -1
	// --------------------------------------------------------------------------
	public int getIndexText(String[] szIndexText, int len, int key) {
		String sText = mXKCoreWrapper.getIndexText(key);
		try {
			// Texts are split on tabs and newlines only, so a text may contain commas or spaces.
			StringTokenizer st = new StringTokenizer(sText, "\t\n");
			for (int i = 0; i < len; i++) {
				szIndexText[i] = st.nextToken();
			}
		} catch (NullPointerException e) {
			return -1;
		} catch (NoSuchElementException e) {
			return -1;
		}
		return 0;
	}

	// --------------------------------------------------------------------------
	// makeIndex(int[] intIndex, int length, int type)
	// Description : intIndex[] 에 xecure keypad 내부의 index 값을 length 만큼
	// 생성하여 배열에 담고, 성공 0, 오류 발생시 -1을 반환
	// Parameter : length : 생성하고자 하는 index 개수
	//             intIndex : index 값이 반환되는 index 배열
	//             type : Keypad Type
	// Return : 성공 0, 오류 발생시 -1
	// --------------------------------------------------------------------------
	public int makeIndex(int[] intIndex, int length, int type) {
		// Any stored input is cleared before new indexes are made, so old key presses do not carry
		// over to the new layout.
		mXKCoreWrapper.clearIndex();
		String sIndex = mXKCoreWrapper.makeIndex(type);
		try {
			StringTokenizer st = new StringTokenizer(sIndex, ",");
			for (int i = 0; i < length; i++) {
				intIndex[i] = Integer.parseInt(st.nextToken());
			}
		} catch (NullPointerException e) {
			return -1;
		} catch (NoSuchElementException e) {
			return -1;
		}
		return 0;
	}

	// --------------------------------------------------------------------------
	// getIndexE2E(int[] intIndex, int length)
	// Description : intIndex[] 에 xecure keypad 내부의 E2E index 값을 length 만큼
	// 담고, 성공 0, 오류 발생시 -1을 반환
	// Parameter : length : 얻고자 하는 index 개수
	//             intIndex : index 값이 반환되는 index 배열
	// Return : 성공 0, 오류 발생시 -1
	// --------------------------------------------------------------------------
	public int getIndexE2E(int[] intIndex, int length) {
		String sIndex = mXKCoreWrapper.getIndexE2E();
		try {
			StringTokenizer st = new StringTokenizer(sIndex, ",");
			for (int i = 0; i < length; i++) {
				intIndex[i] = Integer.parseInt(st.nextToken());
			}
		} catch (NullPointerException e) {
			return -1;
		} catch (NoSuchElementException e) {
			return -1;
		}
		return 0;
	}

	// --------------------------------------------------------------------------
	// makeIndexE2E(int[] intIndex, int length, int type, String url)
	// Description : intIndex[] 에 xecure keypad 내부의 E2E index 값을 length 만큼
	// 생성하여 배열에 담고, 성공 0, 오류 발생시 -1을 반환
	// Parameter : length : 생성하고자 하는 index 개수
	//             intIndex : index 값이 반환되는 index 배열
	//             type : Keypad Type
	//             url : Server URL
	// Return : 성공 0, 오류 발생시 -1
	// --------------------------------------------------------------------------
	public int makeIndexE2E(int[] intIndex, int length, int type, String url) {
		// As in makeIndex, stored input is cleared before new E2E indexes are made.
		mXKCoreWrapper.clearIndex();
		String sIndex = mXKCoreWrapper.makeIndexE2E(type, url);
		try {
			StringTokenizer st = new StringTokenizer(sIndex, ",");
			for (int i = 0; i < length; i++) {
				intIndex[i] = Integer.parseInt(st.nextToken());
			}
		} catch (NullPointerException e) {
			return -1;
		} catch (NoSuchElementException e) {
			return -1;
		}
		return 0;
	}

	// --------------------------------------------------------------------------
	// getIndexData(XKKeyButton keyButton)
	// Description : 사용자 키 입력시 XKCoreWrapper 에 index 값을 저장하고,
	// 	 XKEditText 에 사용자 키 입력 수 만큼 *를 입력
	// Parameter : keyButton : 보안 키패드의 키 버튼
	// Return : 입력된 키 버튼의 index 번호
	// --------------------------------------------------------------------------
	public int getIndexData(XKKeyButton keyButton) {
		// The button's index is stored, never the character it shows. The edit text only gets a
		// masked count.
		String sIndex = String.valueOf(keyButton.getIndex());
		mXKCoreWrapper.putIndex(sIndex);
		this.setParentEditText();

		return keyButton.getIndex();
	}

	// --------------------------------------------------------------------------
	// deleteIndex()
	// Description : 사용자 delete 키 입력시 XKCoreWrapper 의 index 값을 삭제하고,
	// 	 XKEditText 에 사용자 키 입력 수 만큼 *를 입력
	// --------------------------------------------------------------------------
	public void deleteIndex() {
		mXKCoreWrapper.deleteIndex();
		this.setParentEditText();
	}

	// --------------------------------------------------------------------------
	// clearIndex()
	// Description : 사용자 clear 키 입력시 XKCoreWrapper 의 index 값을 모두 삭제하고,
	// 	 XKEditText 의 사용자 키 입력 * 값 초기화
	// --------------------------------------------------------------------------
	public void clearIndex() {
		mXKCoreWrapper.clearIndex();
		this.setParentEditText();
	}

	// Shows one '*' per stored index in the edit text
	public void setParentEditText() {
		int length = mXKCoreWrapper.getIndexCount();
		String sData = null;
		// With no stored indexes, the text is set to the empty string.
		if (length == 0) {
			sData = "";
		} else {
			StringBuilder sb = new StringBuilder();
			// This builds a format like "%5s". Formatting "" with it gives five spaces, which
			// become "*****".
			sb.append("%");
			sb.append(length);
			sb.append("s");
			sData = String.format(sb.toString(), "");
			sData = sData.replace(' ', '*');
		}

		mXKEditText.setText(sData);
		// This puts the cursor after the last '*'.
		mXKEditText.setSelection(length);
	}
}
