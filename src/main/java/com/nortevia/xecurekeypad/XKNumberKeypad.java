package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Builds a 3-row numeric keypad: two rows of 6 keys (10 digits plus 2 randomly placed blanks) and
 * a row with refresh, delete and complete keys. setXKEditText and setXKCoreWrapper must come
 * first. initKeypad must precede makeXKKeypadIndex and setXKKeypad, and makeXKKeypadIndex must
 * succeed before setXKKeypadButtonImage.
 */
public class XKNumberKeypad {

	/** 숫자 키패드 키 개수, 숫자가 보여질 키 개수 */
	private final int NUMBER_KEYPAD_KEY_COUNT = 10;
	/** 숫자 키패드에서 블랭크가 보여질 갯수 */
	private final int NUMBER_KEYPAD_BLANK_COUNT = 2;
	/** 숫자 키패드의 기능키(Refresh, Del, Ent) 갯수 */
	private final int NUMBER_KEYPAD_FUNCTION_KEY_COUNT = 3;

	/** EditText 타입(Full view 인지 일반 보안 입력 모드인지, 1: Full view) */
	private int mXKViewType = 0;
	/** 키패드 줄수 */
	private int mKeypadRowCount = 0;
	/** 키패드 칸수 */
	private int mKeypadColumnCount = 0;
	/** 키패드 인덱스 번호 목록 */
	private int[] mXKKeypadIndex = null;
	/** 키패드 세로 길이 */
	private int mXKKeypadHeight = 0;
	/** 키 가로 길이 */
	private int mXKKeyWidth = 0;
	/** 키 세로 길이 */
	private int mXKKeyHeight = 0;
	/** 각 키 사이의 가로 마진 */
	private int mXKKeyWidthMargin = 0;
	/** 각 키 사이의 세로 마진 */
	private int mXKKeyHeightMargin = 0;
	/** 키패드 인덱스 텍스트 배열 */
	private String[] mXKKeypadIndexText = null;
	/** 키패드 입력 이미지 표시 영역 */
	private ImageView mInputImageView = null;

	/** 키패드 블랭크 로고 이미지 */
	private Drawable mXKBlankLogoImage = null;

	/** EditText wrapper 객체 */
	private XKEditText mXKEditText = null;
	/** CoreLibrary wrapper 객체 */
	private XKCoreWrapper mXKCoreWrapper = null;
	/** 키패드 Resource 관련 객체 */
	private XKKeypadResources mXKKeypadResources = null;
	/** 키패드 INTERFACE 관련 객체 */
	private XKKeypadInterface mXKKeypadInterface = null;
	/** 키패드 상단 정보 Layout 객체 */
	private XKKeypadTopLayout mXKKeypadTopLayout = null;
	
	/**
	 * Holds at most one pending reset of the input image and is replaced on every accepted key.
	 */
	private Timer mInputKeyTimer = null;

	private EditText mDummyEditText = null;
	/**
	 * In full view this holds one '*' per entered key, shown in mDummyEditText.
	 */
	private StringBuffer mDummyBuffer = new StringBuffer();
	
	/** 키패드 LinearLayout 객체 배열 */
	private ArrayList<LinearLayout> mKeypadLayoutList = null;
	/** 키패드 버튼(키) 객체 배열 */
	private ArrayList<XKKeyButton> mXKKeyList = null;
	/** 키패드 Delete 버튼 */
	private XKKeyButton mDeleteButton = null;
	/** 키패드 Refresh 버튼 */
	private XKKeyButton mRefreshButton = null;
	/** 키패드 Complete 버튼 */
	private XKKeyButton mCompleteButton = null;

	/** 키패드 활동 클래스의 Context 객체 */
	private Context mContext = null;
	/** 키패드 활동 클래스의 Activity 객체 */
	private Activity mActivity = null;

	/**
	 * 숫자 키패드 메인 클래스 생성자
	 * 
	 * @param context
	 *            키패드 활동 클래스의 Context 객체
	 */
	public XKNumberKeypad(Context context) {
		mContext = context;
		// The context must be an Activity; any other Context makes this cast throw
		// ClassCastException.
		mActivity = (Activity) mContext;
	}

	/**
	 * 숫자 키패드 초기 객체 초기화
	 */
	public void initKeypad() {
		// setXKEditText and setXKCoreWrapper must be called before this, because the interface
		// below is built from both.
		mXKViewType = mXKEditText.getKeypadViewType();

		// 키패드 이미지 리소스 객체 생성
		mXKKeypadResources = new XKKeypadResources(mActivity);

		// 키패드 인터페이스 객체 생성
		mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
		mXKKeypadInterface.clearIndex();

		// 키패드 상단
		mXKKeypadTopLayout = (XKKeypadTopLayout) mActivity
				.findViewById(mActivity.getResources().getIdentifier(
						"xk_keypad_top_layout", "id",
						mActivity.getPackageName()));
		// The top layout is optional. mInputImageView is set only when it exists, and later code
		// checks mXKKeypadTopLayout before touching the image.
		if (mXKKeypadTopLayout != null) {
			// 입력 모드 이미지 표시 영역 가져오기
			mInputImageView = mXKKeypadTopLayout.getInputImageView();
			// 처음 초기화 상태의 입력 이미지 가져오기
			mInputImageView.setImageResource(mXKKeypadResources
					.getClickedSpaceImageID());
		}

		// 닫기 버튼 클래스 생성(Full view 인 경우)
		if (mXKViewType == 1) {
			ImageButton buttonCancel = (ImageButton) mActivity
					.findViewById(mActivity.getResources().getIdentifier(
							"cancel_button", "id",
							mActivity.getPackageName()));
			if (buttonCancel != null) {
				buttonCancel.setContentDescription("닫기");
				buttonCancel.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						inputCancel();
					}
				});
			}
		}

		// 숫자 키패드를 위한 레이아웃 생성
		mKeypadLayoutList = new ArrayList<LinearLayout>();

		// 키패드 줄 수 초기값(한줄에 6개 키 배치)
		mKeypadRowCount = NUMBER_KEYPAD_BLANK_COUNT;
		// 키패드 칸 수 계산
		mKeypadColumnCount = (NUMBER_KEYPAD_KEY_COUNT + NUMBER_KEYPAD_BLANK_COUNT)
				/ mKeypadRowCount;
		// 키패드 줄 수 총 개수(기능키를 포함하여 3줄)
		mKeypadRowCount++;

		// This must run after the row and column counts above are set, because key sizes divide by
		// them. With 10 keys and 2 blanks, columns = 12 / 2 = 6, and rows end at 3: two key rows
		// plus the function row.
		initKeypadButton();

		// 레이아웃 생성 및 추가
		for (int i = 0; i < mKeypadRowCount; i++) {
			LinearLayout layout = new LinearLayout(mContext);
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			// 두번째 줄부터는 이전 줄 레이아웃 아래에 배치
			if (i != 0) {
				// The BELOW rule points at the id given to the previous row in the prior
				// iteration, so rows must be created in order and each id must differ from the
				// others.
				layoutParams.addRule(RelativeLayout.BELOW, mKeypadLayoutList
						.get(i - 1).getId());
			}
			// 레이아웃 간 간격 두기 위해 상단 마진 설정
			layoutParams.topMargin = mXKKeyHeightMargin;

			// 레이아웃 아이디 설정
			layout.setId(layoutParams.hashCode());
			// 레이아웃 설정
			layout.setLayoutParams(layoutParams);

			// 마지막 줄(기능키 줄)에는 하단 패딩 값 지정
			if (i == (mKeypadRowCount - 1)) {
				// Only the last row carries bottom padding. Together with each row's top margin,
				// this gives the rows + 1 vertical gaps assumed in the key height formula.
				layout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin,
						mXKKeyHeightMargin);
			} else {
				layout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
			}

			// 레이아웃 배열에 레이아웃 추가
			mKeypadLayoutList.add(layout);
		}
	}

	/**
	 * 숫자 키패드 버튼(키) 초기화
	 */
	private void initKeypadButton() {

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Worked example for a 1080 x 1920 display: width margin = 1620 / 100 = 16, row margin =
		// 1920 / 100 = 19, keypad height = 576, key height = (576 - 4 * 19) / 3 = 166, key width =
		// (1080 - 7 * 16) / 6 = 161. The +1 on rows and columns counts the gaps on both outer
		// edges.
		int displayWidth = dm.widthPixels;
		int displayHeight = dm.heightPixels;

		// 각 키 사이의 가로 마진 설정
		mXKKeyWidthMargin = ((int) (displayWidth * 1.5f)) / 100;
		// 각 줄 사이의 세로 마진 설정
		mXKKeyHeightMargin = ((int) (displayHeight * 1.0f)) / 100;

		// 전체 키패드 높이 설정(화면 크기의 30%)
		mXKKeypadHeight = (displayHeight * 30) / 100;
		// 개별 버튼 높이 설정(전체 - 간격 / 줄개수)
		mXKKeyHeight = (mXKKeypadHeight - (mKeypadRowCount + 1)
				* mXKKeyHeightMargin)
				/ mKeypadRowCount;

		// 개별 버튼 가로 크기 설정(전체 - 간격 / 칸개수)
		mXKKeyWidth = (displayWidth - (mKeypadColumnCount + 1)
				* mXKKeyWidthMargin)
				/ (mKeypadColumnCount);

		// 키 버튼 생성
		mXKKeyList = new ArrayList<XKKeyButton>();

		// 키 레이아웃 선언
		LinearLayout.LayoutParams keypadFuntionLayoutParams = null;
		LinearLayout.LayoutParams keypadLayoutParams = null;

		// 키 레이아웃 생성 및 설정(새로고침, 삭제 키는 오른쪽 간격이 설정된 레이아웃)
		keypadLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
		keypadLayoutParams.weight = 1;
		keypadLayoutParams.gravity = Gravity.CENTER;

		// 기능키 버튼 생성
		mRefreshButton = new XKKeyButton(mContext);
		mDeleteButton = new XKKeyButton(mContext);
		mCompleteButton = new XKKeyButton(mContext);

		// Refresh and delete share this one LayoutParams object, so any change made through either
		// button's params, as changeConfiguration does, applies to both. The complete key gets its
		// own params so its right margin can stay 0.
		keypadLayoutParams.rightMargin = mXKKeyWidthMargin;
		mRefreshButton.setLayoutParams(keypadLayoutParams);
		mDeleteButton.setLayoutParams(keypadLayoutParams);
		// 마지막 버튼에는 오른쪽 간격 0
		keypadFuntionLayoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
		keypadFuntionLayoutParams.weight = 1;
		keypadFuntionLayoutParams.gravity = Gravity.CENTER;
		keypadFuntionLayoutParams.rightMargin = 0;
		mCompleteButton.setLayoutParams(keypadFuntionLayoutParams);

		// 키 버튼 레이아웃 생성
		for (int i = 0; i < NUMBER_KEYPAD_KEY_COUNT
				+ NUMBER_KEYPAD_BLANK_COUNT; i++) {
			keypadLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
			keypadLayoutParams.weight = 1;
			keypadLayoutParams.gravity = Gravity.CENTER;
			// The first key of each row has no left margin because the row's own left padding
			// already provides the outer gap.
			if (i % mKeypadColumnCount == 0) {
				keypadLayoutParams.leftMargin = 0;
			} else {
				keypadLayoutParams.leftMargin = mXKKeyWidthMargin;
			}

			// 일반 키버튼 객체 생성
			XKKeyButton keyButton = new XKKeyButton(mContext);
			keyButton.initKeyButton();
			keyButton.setLayoutParams(keypadLayoutParams);
			// 키 배열에 키버튼 삽입
			mXKKeyList.add(keyButton);
		}
	}

	/**
	 * 숫자 키패드 버튼(키)을 레이아웃에 배치
	 */
	public void setXKKeypad() {

		// 만일 E2E 설정이 되어 있으면
		if (mXKEditText.getE2EURL() != null && mXKKeypadTopLayout != null) {
			mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper
					.getE2ESessionTime());
		}

		// 레이아웃들에 키 배열의 키버튼들을 순서대로 배치
		for (int i = 0, j = 0; i < NUMBER_KEYPAD_KEY_COUNT
				+ NUMBER_KEYPAD_BLANK_COUNT; i++) {
			// j moves to the next row after every mKeypadColumnCount keys: keys 0–5 fill row 0 and
			// keys 6–11 fill row 1. A second call would add views that already have a parent,
			// which addView rejects.
			mKeypadLayoutList.get(j).addView(mXKKeyList.get(i));
			if ((i + 1) % mKeypadColumnCount == 0) {
				j++;
			}
		}

		// 마지막 레이아웃에 Refresh, Del, Ent 버튼 추가
		LinearLayout layout = mKeypadLayoutList.get(mKeypadRowCount - 1);
		layout.addView(mRefreshButton);
		layout.addView(mDeleteButton);
		layout.addView(mCompleteButton);
	}

	/**
	 * 랜덤으로 받아온 인덱스 번호를 키 버튼에 배치
	 * 
	 * @param keypadIndex
	 *            CoreLib에서 생성된 인덱스 번호 배열
	 */
	private void setKeyIndex(int[] keypadIndex) {

		// One blank position is drawn by getRandom with the first row's bounds (0, 5) and one with
		// the second row's bounds (6, 11). The array length must match these two draws.
		int[] blankIndexes = new int[NUMBER_KEYPAD_BLANK_COUNT];

		// 키들의 인덱스 번호 초기화
		for (int i = 0; i < mXKKeyList.size(); i++) {
			// Every key is reset first so that indexes from the previous layout do not survive a
			// refresh.
			mXKKeyList.get(i).initKeyButton();
		}

		// 블랭크위치 설정
		mXKKeypadInterface.initRandom();
		// 첫째 줄과 둘째 줄에 각각 하나씩 블랭크(빈공간) 위치를 랜덤하게 지정
		blankIndexes[0] = mXKKeypadInterface.getRandom(0, 5);
		blankIndexes[1] = mXKKeypadInterface.getRandom(6, 11);

		// 키패드에 블랭크 부분이 아닐때만 해당 인덱스를 삽입
		for (int i = 0, j = 0; i < NUMBER_KEYPAD_KEY_COUNT
				+ NUMBER_KEYPAD_BLANK_COUNT; i++) {
			int size = 0;
			// Blank slots get -1, the marker every other method checks. Non-blank slots take
			// keypadIndex entries in order, so entry j lands on the j-th non-blank key.
			if (isBlankIndex(blankIndexes, NUMBER_KEYPAD_BLANK_COUNT, i)) {
				size = -1;
			} else {
				size = keypadIndex[j++];
			}

			mXKKeyList.get(i).setIndex(size);
		}
	}

	/**
	 * 블랭크 인덱스 위치인지 판별
	 * 
	 * @param blankIndexes
	 *            블랭크 위치 배열
	 * @param size
	 *            검사할 블랭크 위치 개수
	 * @param index
	 *            검사할 키 위치
	 * @return 블랭크 위치이면 true
	 */
	private boolean isBlankIndex(int[] blankIndexes, int size, int index) {
		boolean result = false;
		for (int i = 0; i < size; i++) {
			if (blankIndexes[i] == index) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 숫자 키패드 버튼(키)들을 배치 후 실제 버튼 이미지 설정
	 */
	public void setXKKeypadButtonImage() {
		// 버튼입력 설정 값 얻기
		boolean useButton = mXKEditText.getUseInputButton();

		// FULL_VIEW 인 경우
		if (mXKViewType == 1 && useButton) {
			// Full view + 버튼입력 처리
			setButtonLayout();
		}

		// 키패드 버튼(키)들에 배치된 인덱스번호에 따라 각각 적절한 이미지 설정
		int[] numberImages = mXKKeypadResources.getNumberImageIDs();
		int[] clickedNumberImages = mXKKeypadResources.getClickedNumberImageIDs();

		// 일반키 이미지 설정
		for (int i = 0, j = 0; i < NUMBER_KEYPAD_KEY_COUNT
				+ NUMBER_KEYPAD_BLANK_COUNT; i++) {
			// 미리 가져온 로고 이미지 리소스 먼저 설정
			if (mXKKeyList.get(i).getIndex() == -1) {
				// A logo set through setXKBlankLogoImage is used as is. Otherwise the blank
				// resource is scaled to the key size.
				Drawable img = mXKBlankLogoImage;
				if (img == null) {
					img = resizeBackgroundImage(
							mXKKeypadResources.getNumberBlankImageID(),
							mXKKeyWidth, mXKKeyHeight);
				}
				// With no image at all, the size is fixed explicitly so the empty slot still takes
				// up a full key.
				if (img == null) {
					mXKKeyList.get(i).setWidth(mXKKeyWidth);
					mXKKeyList.get(i).setHeight(mXKKeyHeight);
				}

				mXKKeyList.get(i).setBackgroundDrawable(img);
				// Blank slots get no content description, so accessibility services have nothing
				// to announce for them.
				mXKKeyList.get(i).setContentDescription(null);
			} else {
				// 블랭크가 아닌 키 순서대로 이미지 배열에서 이미지 아이디 추출
				Drawable numberImage = resizeBackgroundImage(
						numberImages[j], mXKKeyWidth, mXKKeyHeight);
				
				// j counts only non-blank keys, in the same order setKeyIndex used, so image j,
				// clicked image j and text j all belong to the same index entry.
				// mXKKeypadIndexText must already be filled by a successful makeXKKeypadIndex.
				mXKKeyList.get(i).setBackgroundDrawable(numberImage);
				mXKKeyList.get(i).setClickedImageID(
						clickedNumberImages[j]);
				
				mXKKeyList.get(i).setContentDescription(
						mXKKeypadIndexText[j]);

				j++;
			}
		}

		// 기능키 이미지 설정
		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// The three function keys share one row, so each image is scaled to a third of the screen
		// width, for example 1080 / 3 = 360 px.
		int funcButtonWidth = dm.widthPixels / 3;
		
		// 새로고침 버튼 이미지 설정
		Drawable refresh = resizeBackgroundImage(
				mXKKeypadResources.getNumberRefreshImageID(), funcButtonWidth,
				mXKKeyHeight);
		mRefreshButton.setBackgroundDrawable(refresh);
		mRefreshButton.setContentDescription("리프레쉬");
		// 삭제 버튼 이미지 설정
		Drawable del = resizeBackgroundImage(
				mXKKeypadResources.getNumberDeleteImageID(), funcButtonWidth,
				mXKKeyHeight);
		mDeleteButton.setBackgroundDrawable(del);
		mDeleteButton.setContentDescription("백스페이스");
		// 엔터 버튼 이미지 설정
		Drawable close = resizeBackgroundImage(
				mXKKeypadResources.getNumberCloseImageID(), funcButtonWidth,
				mXKKeyHeight);
		mCompleteButton.setBackgroundDrawable(close);
		mCompleteButton.setContentDescription("엔터");

		// 버튼에 이벤트 설정
		setClickedEvent();
	}

	/**
	 * Full view + 버튼입력 레이아웃 설정
	 */
	private void setButtonLayout() {
		Configuration nowConfig = mActivity.getResources().getConfiguration();

		LinearLayout buttonAreaLayout = (LinearLayout) mActivity
				.findViewById(mActivity.getResources().getIdentifier(
						"edittext_button_layout", "id",
						mActivity.getPackageName()));
		// 버튼영역 레이아웃에 포함된 버튼 레이아웃이 있나 확인
		View inputButtonArea = buttonAreaLayout
				.findViewWithTag("input_button_layout");
		// 있다면 삭제
		if (inputButtonArea != null) {
			// Removes the row added by an earlier call, so repeated calls on refresh or rotation
			// do not stack button rows.
			buttonAreaLayout.removeView(inputButtonArea);
		}

		// 버튼영역 레이아웃을 포함하는 레이아웃(EditText 와 버튼영역 레이아웃을 포함하는 레이아웃)
		LinearLayout editTextLayout = (LinearLayout) mActivity
				.findViewById(mActivity.getResources().getIdentifier(
						"edittext_layout", "id",
						mActivity.getPackageName()));
		LinearLayout.LayoutParams editTextLayoutParams = (LinearLayout.LayoutParams) editTextLayout
				.getLayoutParams();

		// 버튼 영역 새로 생성
		LinearLayout layout = new LinearLayout(mActivity);
		layout.setOrientation(LinearLayout.HORIZONTAL);

		Button completeButton = new Button(mActivity);
		Button cancelButton = new Button(mActivity);
		// setClickedEvent finds these buttons by these tags, so the tags must stay in step with
		// it.
		completeButton.setTag("input_complete_button");
		cancelButton.setTag("input_cancel_button");
		LinearLayout.LayoutParams layoutParams = null;
		if (nowConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			buttonAreaLayout.setOrientation(LinearLayout.HORIZONTAL);
			// In landscape the edit field takes weight 5 and the button area weight 2, so the
			// buttons get 2/7 of the width, which setButtonImage relies on.
			editTextLayoutParams.width = 0;
			editTextLayoutParams.weight = 5;
			editTextLayout.setLayoutParams(editTextLayoutParams);

			layoutParams = new LinearLayout.LayoutParams(0,
					editTextLayoutParams.height, 2);
			layoutParams.rightMargin = editTextLayoutParams.rightMargin;

			layout.setLayoutParams(layoutParams);
			layout.setGravity(Gravity.CENTER);

			// 확인 버튼
			layoutParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			completeButton.setLayoutParams(layoutParams);

			// 취소 버튼
			layoutParams = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			layoutParams.leftMargin = (int) (5 * mActivity.getResources()
					.getDisplayMetrics().density);
			cancelButton.setLayoutParams(layoutParams);

			// 버튼영역에 버튼들 추가
			layout.addView(completeButton);
			layout.addView(cancelButton);
		} else if (nowConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			buttonAreaLayout.setOrientation(LinearLayout.VERTICAL);
			editTextLayoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
			editTextLayoutParams.weight = 0;
			editTextLayout.setLayoutParams(editTextLayoutParams);

			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					editTextLayoutParams.height);
			layoutParams.leftMargin = editTextLayoutParams.leftMargin;
			layoutParams.rightMargin = editTextLayoutParams.rightMargin;
			layoutParams.topMargin = (int) (20 * mActivity.getResources()
					.getDisplayMetrics().density);
			layout.setLayoutParams(layoutParams);
			layout.setGravity(Gravity.RIGHT);

			// 확인 버튼
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			completeButton.setLayoutParams(layoutParams);

			// 취소 버튼
			layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			layoutParams.leftMargin = (int) (5 * mActivity.getResources()
					.getDisplayMetrics().density);
			cancelButton.setLayoutParams(layoutParams);

			// 버튼영역에 버튼들 추가
			layout.addView(completeButton);
			layout.addView(cancelButton);
		}
		layout.setTag("input_button_layout");

		// 버튼영역 레이아웃에 버튼 레이아웃 설정
		buttonAreaLayout.addView(layout);

		// 버튼 이미지 설정
		setButtonImage(completeButton, cancelButton);
	}

	/**
	 * Full view + 버튼입력 레이아웃 이미지 설정
	 * 
	 * @param completeButton
	 *            입력이 끝났음을 의미하는 버튼
	 * @param cancelButton
	 *            입력이 취소되었음을 의미하는 버튼
	 */
	private void setButtonImage(Button completeButton, Button cancelButton) {
		LinearLayout editTextLayout = (LinearLayout) mActivity
				.findViewById(mActivity.getResources().getIdentifier(
						"edittext_layout", "id",
						mActivity.getPackageName()));
		LinearLayout.LayoutParams editTextLayoutParams = (LinearLayout.LayoutParams) editTextLayout
				.getLayoutParams();

		int imageWidth, imageHeight;
		imageWidth = 0;
		// The height comes straight from the field's layout params. If that is a wrap or match
		// constant rather than a pixel size, scaling fails, the image is null and the button is
		// hidden.
		imageHeight = editTextLayoutParams.height;

		Configuration nowConfig = mActivity.getResources().getConfiguration();
		if (nowConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			LinearLayout.LayoutParams cancelButtonParams = (LinearLayout.LayoutParams) cancelButton
					.getLayoutParams();

			DisplayMetrics displayMetrics = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay()
					.getMetrics(displayMetrics);
			// This is half of the 2/7 button area minus margins. For example, width 1400 with
			// margins left 10, right 10 and cancel 5 gives (400 - 10 - 20 - 5) / 2 = 182 px.
			imageWidth = (displayMetrics.widthPixels * 2 / 7
					- editTextLayoutParams.leftMargin
					- editTextLayoutParams.rightMargin * 2 - cancelButtonParams.leftMargin) / 2;
		} else if (nowConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			imageWidth = (int) (100 * mActivity.getResources()
					.getDisplayMetrics().density);
			imageHeight = editTextLayoutParams.height;
		}

		// 이미지 적용
		Drawable completeImage = resizeBackgroundImage(
				mActivity.getResources().getIdentifier("fullview_ok",
						"drawable", mActivity.getPackageName()), imageWidth,
				imageHeight);
		// A missing or unscalable image hides the button rather than leaving an empty one.
		if (completeImage != null) {
			completeButton.setBackgroundDrawable(completeImage);
			completeButton.setVisibility(View.VISIBLE);
		} else {
			completeButton.setVisibility(View.GONE);
		}
		Drawable cancelImage = resizeBackgroundImage(
				mActivity.getResources().getIdentifier("fullview_cancel",
						"drawable", mActivity.getPackageName()), imageWidth,
				imageHeight);
		if (cancelImage != null) {
			cancelButton.setBackgroundDrawable(cancelImage);
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			cancelButton.setVisibility(View.GONE);
		}
	}

	/**
	 * 보안키패드 버튼 포커스 제거
	 */
	private void clearButtonFocus() {
		for (int i = 0; i < mXKKeyList.size(); i++) {
			mXKKeyList.get(i).clearFocus();
		}
	}

	/**
	 * 보안키패드 버튼을 포커스되도록
	 */
	public void setFirstButtonFocus() {
		// The first key may be blank, so focus goes to the first key whose index is not -1.
		for (int i = 0; i < mXKKeyList.size(); i++) {
			XKKeyButton keyButton = mXKKeyList.get(i);
			if (keyButton.getIndex() != -1) {
				keyButton.requestFocus();
				break;
			}
		}
	}

	/**
	 * 숫자 키패드 버튼(키)에 이벤트 지정
	 */
	private void setClickedEvent() {
		// This runs at the end of every setXKKeypadButtonImage call, including refresh and
		// configuration change, so each run replaces the listeners set by the previous one. Blank
		// keys may move between runs and must lose theirs.
		boolean isChecked = mXKEditText.getUseInputButton();
		// FULL_VIEW 인 경우 결과값 입력 버튼 이벤트 처리
		if (mXKViewType == 1 && isChecked) {
			LinearLayout editTextButtonLayout = (LinearLayout) mActivity
					.findViewById(mActivity.getResources().getIdentifier(
							"edittext_button_layout", "id",
							mActivity.getPackageName()));
			Button inputCompleteButton = (Button) editTextButtonLayout
					.findViewWithTag("input_complete_button");
			Button inputCancelButton = (Button) editTextButtonLayout
					.findViewWithTag("input_cancel_button");
			if (inputCompleteButton != null) {
				inputCompleteButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								inputComplete();
							}
						});
			}

			if (inputCancelButton != null) {
				inputCancelButton
						.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								inputCancel();
							}
						});
			}
		}

		for (int i = 0; i < mXKKeyList.size(); i++) {
			XKKeyButton button = mXKKeyList.get(i);

			if (button.getIndex() == -1) {
				button.setOnClickListener(null);
				button.setFocusable(false);
				button.setFocusableInTouchMode(false);
				button.setClickable(false);
			} else {
				button.setFocusable(true);
				button.setFocusableInTouchMode(true);
				button.setClickable(true);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						int maxLength = mXKEditText.getKeypadMaxLength();
						// The Handler is created inside onClick, so it is bound to the UI thread's
						// looper. The timer task posts through it because Timer runs on its own
						// thread, which may not touch views.
						final Handler handler = new Handler();
						XKKeyButton keyButton = (XKKeyButton) v;
						
						// Once the core holds maxLength indexes, further presses are dropped
						// before any state changes.
						if (mXKCoreWrapper.getIndexCount() == maxLength) {
							return;
						}

						// 기존의 입력 이미지 초기화 타이머 해제
						if (mInputKeyTimer != null) {
							// Only the latest key's reset timer may run. Cancelling the old one
							// stops an earlier press from resetting the image too soon.
							mInputKeyTimer.cancel();
							mInputKeyTimer.purge();
							mInputKeyTimer = null;
						}
						// 5초 후 입력 이미지를 초기 상태로 되돌림
						mInputKeyTimer = new Timer();
						TimerTask clearBGTask = new TimerTask() {
							@Override
							public void run() {
								handler.post(new Runnable() {
									@Override
									public void run() {
										// 키패드 입력 이미지 모드 초기화
										if (mXKKeypadTopLayout != null) {
											mInputImageView
													.setImageResource(mXKKeypadResources
															.getClickedSpaceImageID());
										}
									}
								});
							}
						};
						// 5000 ms after the last accepted key, the input image returns to the
						// space image.
						mInputKeyTimer.schedule(clearBGTask, 5000);

						// 키패드 입력 이미지 모드 변경
						if (mXKKeypadTopLayout != null) {
							mInputImageView.setImageResource(keyButton
									.getClickedImageID());
						}

						// 인덱스 추가
						mXKKeypadInterface.getIndexData(keyButton);

						// In full view, one '*' per accepted key mirrors the input length in the
						// dummy field. Delete, long delete and refresh keep the buffer in step.
						if (mXKViewType == 1) {
							// 더미 에딧텍스트에 뷰 생성
							mDummyBuffer.append("*");
							mDummyEditText.setText(mDummyBuffer);
						}
					}
				});
				button.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {

						XKKeyButton button = (XKKeyButton) v;
						final int action = event.getAction();

						// Touches with more than one pointer are not consumed, so a second finger
						// does not enter a key.
						if (event.getPointerCount() > 1) {
							return false;
						}

						// The click fires only on ACTION_UP, and every single-pointer event is
						// consumed.
						if (action == MotionEvent.ACTION_UP) {
							button.performClick();
						}

						return true;
					}
				});
			}
		}

		// 새로고침 버튼 클릭 이벤트 처리
		mRefreshButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// Refresh order matters. The index is cleared, new indexes are made, images and
				// listeners are rebuilt for the new blank positions, and then focus moves to the
				// first non-blank key.
				if (mXKViewType == 1) {
					mDummyBuffer.setLength(0);
					mDummyEditText.setText(mDummyBuffer);
				}
				// 인덱스 초기화
				mXKKeypadInterface.clearIndex();
				// 키패드 랜덤으로 재배치
				makeXKKeypadIndex();
				// 키패드 버튼 이미지 재설정
				setXKKeypadButtonImage();
				// 버튼 포커스 해제
				clearButtonFocus();
				// 버튼 포커스 설정
				setFirstButtonFocus();

				// 키패드 입력 이미지 모드 초기화
				if (mXKKeypadTopLayout != null) {
					mInputImageView.setImageResource(mXKKeypadResources
							.getClickedSpaceImageID());
					if (mXKEditText.getE2EURL() != null) {
						mXKKeypadTopLayout
								.refreshSessionTimer(mXKCoreWrapper
										.getE2ESessionTime());
					}
				}
			}
		});

		// 삭제 버튼 클릭 이벤트 처리
		mDeleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mXKViewType == 1) {
					int dummyBufferLength = mDummyBuffer.length();
					if (dummyBufferLength > 0) {
						// The length check keeps deleteCharAt from throwing on an empty buffer.
						mDummyBuffer.deleteCharAt(dummyBufferLength - 1);
						mDummyEditText.setText(mDummyBuffer);
					}
				}
				// 인덱스 1개 감소
				mXKKeypadInterface.deleteIndex();

				// 키패드 입력 이미지 모드 초기화
				if (mXKKeypadTopLayout != null) {
					mInputImageView.setImageResource(mXKKeypadResources
							.getClickedSpaceImageID());
				}

			}
		});

		// 삭제 버튼 긴 클릭 이벤트 처리
		mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Returning false below leaves the long press unconsumed, so on release the normal
				// delete click can still run on the already cleared state.
				if (mXKViewType == 1) {
					mDummyBuffer.setLength(0);
					mDummyEditText.setText(mDummyBuffer);
				}

				// 키패드 입력 이미지 모드 초기화
				if (mXKKeypadTopLayout != null) {
					mInputImageView.setImageResource(mXKKeypadResources
							.getClickedSpaceImageID());
				}

				// 인덱스 초기화
				mXKKeypadInterface.clearIndex();

				// 이벤트를 소모하지 않음
				return false;
			}
		});

		// 엔터 버튼 클릭 이벤트 처리
		mCompleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 입력 값 > EditText , Core Lib으로 전달
				inputComplete();
			}
		});
	}

	// 드로어블 이미지 축소
	private Drawable resizeBackgroundImage(int resourceID, int newWidth,
			int newHeight) {

		Drawable resizeImage = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			Bitmap bitmap = BitmapFactory.decodeResource(mActivity.getResources(),
					resourceID, options);
			// createScaledBitmap rejects non-positive sizes, and a failed decode leaves bitmap
			// null. Both exceptions are swallowed, so this method returns null and every caller
			// must handle that.
			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			resizeImage = new BitmapDrawable(mActivity.getResources(), bitmap);
		} catch (IllegalArgumentException e) {
		} catch (NullPointerException e) {
		}

		return resizeImage;
	}

	/**
	 * 스크린 방향 변경시 AndroidManiFest.xml 설정에서 Config 변경이 일어났을경우 객체 재배치
	 */
	public void changeConfiguration() {

		DisplayMetrics dm = new DisplayMetrics();
		mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

		// These are the same formulas as initKeypadButton, re-run for the new display size. The
		// keypad height stays local here, so getXKKeypadHeight still returns the value from
		// initKeypadButton.
		int displayWidth = dm.widthPixels;
		int displayHeight = dm.heightPixels;

		// 각 키 사이의 가로 마진 설정
		mXKKeyWidthMargin = ((int) (displayWidth * 1.5f)) / 100;
		// 각 줄 사이의 세로 마진 설정
		mXKKeyHeightMargin = ((int) (displayHeight * 1.0f)) / 100;

		// 전체 키패드 높이 계산(화면 크기의 30%)
		int keypadHeight = (displayHeight * 30) / 100;
		// 개별 버튼 높이 설정(전체 - 간격 / 줄개수)
		mXKKeyHeight = (keypadHeight - (mKeypadRowCount + 1)
				* mXKKeyHeightMargin)
				/ mKeypadRowCount;

		// 개별 버튼 가로 크기 설정(전체 - 간격 / 칸개수)
		mXKKeyWidth = (displayWidth - (mKeypadColumnCount + 1)
				* mXKKeyWidthMargin)
				/ (mKeypadColumnCount);

		// 모든 레이아웃 여백 재지정
		for (int i = 0; i < mKeypadLayoutList.size(); i++) {
			LinearLayout linearLayout = mKeypadLayoutList.get(i);
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearLayout
					.getLayoutParams();
			// 레이아웃 간 간격 두기 위해 상단 마진 설정
			layoutParams.topMargin = mXKKeyHeightMargin;
			linearLayout.setLayoutParams(layoutParams);

			// 마지막 줄(기능키 줄)에는 하단 패딩 값 지정
			if (i == (mKeypadRowCount - 1)) {
				linearLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin,
						mXKKeyHeightMargin);
			} else {
				linearLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin,
						0);
			}
		}

		for (int i = 0; i < mXKKeyList.size(); i++) {
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mXKKeyList
					.get(i).getLayoutParams();
			layoutParams.height = mXKKeyHeight;
			if (i % mKeypadColumnCount == 0) {
				layoutParams.leftMargin = 0;
			} else {
				layoutParams.leftMargin = mXKKeyWidthMargin;
			}
			mXKKeyList.get(i).setLayoutParams(layoutParams);
		}

		// mRefreshButton and mDeleteButton return the same shared LayoutParams object, so this
		// block and the next write the same fields twice.
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mRefreshButton
				.getLayoutParams();
		layoutParams.height = mXKKeyHeight;
		layoutParams.rightMargin = mXKKeyWidthMargin;
		mRefreshButton.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) mDeleteButton
				.getLayoutParams();
		layoutParams.height = mXKKeyHeight;
		layoutParams.rightMargin = mXKKeyWidthMargin;
		mDeleteButton.setLayoutParams(layoutParams);

		layoutParams = (LinearLayout.LayoutParams) mCompleteButton
				.getLayoutParams();
		layoutParams.height = mXKKeyHeight;
		// The complete key keeps its right margin of 0.
		mCompleteButton.setLayoutParams(layoutParams);

		// Rescales all images to the new key sizes. This also rebuilds the full-view buttons and
		// all listeners.
		setXKKeypadButtonImage();

	}

	/**
	 * 숫자 키패드에 인덱스 번호를 생성
	 * 
	 * @return 결과값
	 */
	public int makeXKKeypadIndex() {

		int result = 0;
		// 키패드 인덱스 초기화
		mXKKeypadIndex = new int[NUMBER_KEYPAD_KEY_COUNT];
		String e2eURL =  mXKEditText.getE2EURL();
		// E2E 인 경우
		if (e2eURL != null) {
			result = mXKKeypadInterface.makeIndexE2E(mXKKeypadIndex,
					NUMBER_KEYPAD_KEY_COUNT, 0, e2eURL);
		} else {
			// 일반암호화 인 경우
			result = mXKKeypadInterface.makeIndex(mXKKeypadIndex,
					NUMBER_KEYPAD_KEY_COUNT, 0);
		}

		// 에러 발생시 에러 리턴
		if (result != 0) {
			// On an error code, the keys keep their previous indexes and texts.
			return result;
		}

		// 버튼에 랜덤하게 인덱스 번호 설정
		setKeyIndex(mXKKeypadIndex);

		// 숫자를 저장할 배열 생성
		mXKKeypadIndexText = new String[NUMBER_KEYPAD_KEY_COUNT];
		// 인덱스 번호에 맞는 숫자값들 가져오기
		result = mXKKeypadInterface.getIndexText(mXKKeypadIndexText,
				NUMBER_KEYPAD_KEY_COUNT, 0);

		// A non-zero value from either core call is returned as is.
		return result;
	}

	/**
	 * 입력 완료(엔터버튼) 후 처리
	 */
	private void inputComplete() {
		if (mInputKeyTimer != null) {
			mInputKeyTimer.cancel();
			mInputKeyTimer.purge();
			mInputKeyTimer = null;
		}
		String e2eURL = mXKEditText.getE2EURL();
		//e2eURL 이 있는경우 E2E가 설정되어 있음
		if (mXKKeypadTopLayout != null) {
			if (e2eURL != null) {
				mXKKeypadTopLayout.endSessionTimer();
			}
		}

		// The launching intent is handed back as the result data.
		Intent returnIntent = mActivity.getIntent();
		mActivity.setResult(Activity.RESULT_OK, returnIntent);
		mActivity.finish();
	}

	/**
	 * 입력 취소(닫기버튼) 후 처리
	 */
	private void inputCancel() {

		// 만일 EditText 에 값이 들어가기전에 키패드를 취소처리하면 타이머를 제거
		if (mInputKeyTimer != null) {
			mInputKeyTimer.cancel();
			mInputKeyTimer.purge();
			mInputKeyTimer = null;
		}
		// Cancel clears the collected indexes before finishing, while complete leaves them in
		// place.
		mXKKeypadInterface.clearIndex();
		//e2eURL 이 있는경우 E2E가 설정되어 있음
		String e2eURL = mXKEditText.getE2EURL();
		if (e2eURL != null && mXKKeypadTopLayout != null) {
			mXKKeypadTopLayout.endSessionTimer();
		}

		Intent returnIntent = mActivity.getIntent();
		mActivity.setResult(Activity.RESULT_CANCELED, returnIntent);
		mActivity.finish();
	}

	/**
	 * 키패드 최대 높이 반환
	 * 
	 * @return 키패드 최대 높이 값
	 */
	public int getXKKeypadHeight() {
		return mXKKeypadHeight;
	}

	/**
	 * 키패드 Root Layout 반환
	 * 
	 * @return 레이아웃 객체 배열
	 */
	public ArrayList<LinearLayout> getXKKeypadLayoutList() {
		// The rows carry RelativeLayout params with BELOW rules, which take effect only inside a
		// RelativeLayout parent.
		return mKeypadLayoutList;
	}

	/**
	 * EditText wrapper 클래스 설정
	 * 
	 * @param xKEditText
	 *            EditText wrapper 객체
	 * @param dummyEditText
	 *            Full view 에서 입력 표시용 EditText
	 */
	public void setXKEditText(XKEditText xKEditText, EditText dummyEditText) {
		mXKEditText = xKEditText;
		mDummyEditText = dummyEditText;
	}

	/**
	 * CoreLibrary wrapper 클래스 설정
	 * 
	 * @param coreWrapper
	 *            CoreLibrary wrapper 객체
	 */
	public void setXKCoreWrapper(XKCoreWrapper coreWrapper) {
		mXKCoreWrapper = coreWrapper;
	}

	/**
	 * EditText Blank Logo 이미지 설정
	 * 
	 * @param blankLogoImage
	 *            블랭크 키에 표시할 로고 이미지
	 */
	public void setXKBlankLogoImage(Drawable blankLogoImage) {
		mXKBlankLogoImage = blankLogoImage;
	}
}
