package com.nortevia.xecurekeypad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Secure QWERTY keypad with digits, letters, symbols and a separate symbol mode, laid out as 6
 * rows of 11 columns. The first row is an extra row of 11 keys (mAddSymbolCount), so the *_INDEX
 * constants are offset by 11 wherever they are used. Each refresh randomises which key positions
 * are blank.
 */
public class XKQwertySymbolKeypad
{
    /**
     * Positions counted without the extra first row. Callers add mAddSymbolCount, so shift sits at
     * grid slot 33 + 11 = 44.
     */
    private final int QWERTY_KEYPAD_SHIFT_INDEX 				= 33;	// 쉬프트키 인덱스
    private final int QWERTY_KEYPAD_SPACE_INDEX 				= 42;	// 스페이스키 인덱스
    private final int QWERTY_KEYPAD_DELETE_INDEX 				= 43;	// 삭제키 인덱스
    private final int QWERTY_KEYPAD_REFRESH_INDEX 			= 44;	// 새로고침 인덱스
    private final int QWERTY_KEYPAD_SYMBOL_INDEX 				= 45;	// 특수문자전환키 인덱스
    private final int QWERTY_KEYPAD_COMPLETE_INDEX 			= 47;	// 입력완료키 인덱스
    private final int QWERTY_KEYPAD_FUNCTION_KEY_COUNT 		= 6;	// 기능키 버튼 갯수
    private final int QWERTY_KEYPAD_NUMBER_KEY_COUNT 			= 10;	// 숫자키 버튼 갯수
    private final int QWERTY_KEYPAD_QWERTY_KEY_COUNT 			= 26;	// 영자키 버튼 갯수
    /**
     * These add up to the 53 character keys. In basic mode, 10 symbols + 10 digits + 26 letters +
     * 7 blanks = 53. In symbol mode, 10 digits + 32 symbols + 11 blanks = 53.
     */
    private final int QWERTY_KEYPAD_SYMBOL_KEY_COUNT 			= 32;	// 특수문자키 버튼 갯수
    private final int QWERTY_KEYPAD_NUMBER_BLANK_COUNT 		= 1;	// 숫자배열 공백 배열 값
    private final int QWERTY_KEYPAD_QWERTY_BLANK_COUNT 		= 5;	// 영자배열 공백 배열 값
    private final int QWERTY_KEYPAD_SYMBOL_FIRST_LINE_BLANK_COUNT 	= 1;	// 특수문자 1째줄 공백 배열 값
    private final int QWERTY_KEYPAD_SYMBOL_SECOND_LINE_BLANK_COUNT 	= 3;	// 특수문자 2째줄 공백 배열 값
    private final int QWERTY_KEYPAD_SYMBOL_THIRD_LINE_BLANK_COUNT 	= 3;	// 특수문자 3째줄 공백 배열 값
    private final int QWERTY_KEYPAD_SYMBOL_FOURTH_LINE_BLANK_COUNT 	= 3;	// 특수문자 4째줄 공백 배열 값
    private final int QWERTY_KEYPAD_SYMBOL_BLANK_COUNT 		= 10;	// 특수문자배열 공백 배열 값

    private final int QWERTY_KEYPAD_KEY_COUNT 				= 36;	// 자판구성 버튼 갯수
    private final int QWERTY_KEYPAD_BLANK_COUNT 				= 6;		// 자판구성 공백 배열 값

    private int mXKViewType		= 0;			// 입력창 타입 구분
    private int mKeypadRowCount	= 0;			// 가상키패드 자판 행 개수
    private int mKeypadColumnCount = 0;			// 가상키패드 자판 열 개수

    private int[] mXKKeypadIndex 				= null;	// 가상키패드 인덱스 값 배열

    private int mXKKeypadHeight				= 0;			// 가상키패드 전체 높이
    private int mXKKeyWidth 					= 0;			// 각 가상키패드 버튼 넓이
    private int mXKKeyHeight 					= 0;			// 각 가상키패드 버튼 높이
    private int mXKKeyWidthMargin 			= 0;			// 가상키패드 버튼 사이 가로 마진
    private int mXKKeyHeightMargin 			= 0;			// 가상키패드 버튼 사이 세로 마진
    private int mPopupWindowBackgroundID 	= 0; 			// 팝업창 배경 아이디
    private String[] mXKKeypadIndexText 		= null;		// 가상키패드 신호값 배열

    private boolean mSymbolMode 				= false;	// 특수문자 모드 여부
    private boolean mShiftMode				= false;	// shift 모드 여부

    private ImageView mInputImageView		= null;	// 가상키패드 입력창
    private Drawable mXKBlankLogoImage 	= null;	// 가상키패드 빈 배열 이미지

    private XKEditText mXKEditText 								= null;	// 가상키패드를 호출한 입력창 객체
    private EditText mDummyEditText									= null; // 더미 입력창 객체
    private StringBuffer mDummyBuffer 				= new StringBuffer();	 // 더미 입력창 데이터 관리 객체
    private XKCoreWrapper mXKCoreWrapper 							= null;	// XK 라이브러리 관리 객체
    private XKKeypadInterface mXKKeypadInterface 				= null;	// XK 가상키패드 인터페이스 객체
    private XKKeypadResources mXKKeypadResources 			= null;	// XK 가상키패드 이미지 리소스 객체
    private XKKeypadTopLayout mXKKeypadTopLayout 			= null;	// XK 가상키패드 화면 상단 영역 객체
    private Timer mInputKeyTimer 									= null;	// XK 입력키패드 눌림 이벤트 타이머
    private PopupWindow mXKPopupWindow							= null;	// XK 가상키패드 팝업창
    private ArrayList<LinearLayout> mKeypadLayoutList 	= null; // 가상키패드 버튼 레이아웃 배열

    private ArrayList<XKKeyButton> mXKKeyList 				= null;	// 가상키패드 버튼 배열
    private String mAddSymbolLine 								= null; 	// 추가되는 특수문자 줄
    /**
     * Equals the column count, so "index + mAddSymbolCount" moves a position down by exactly one
     * row.
     */
    private int mAddSymbolCount = 11;	// 추가되는 특수문자 줄의 키 개수

    private XKKeyButton mShiftButton 			= null;	// 쉬프트키 버튼
    private XKKeyButton mDeleteButton 		= null;	// 삭제키 버튼
    private XKKeyButton mRefreshButton 		= null;	// 새로고침 버튼
    private XKKeyButton mSymbolButton 		= null;	// 특수문자전환키 버튼
    private XKKeyButton mCompleteButton 	= null;	// 입력완료키 버튼

    private Context mContext 		= null;
    private Activity mActivity 	= null;

    /**************** XECURE KEYPAD ****************/

    /******************************************************
     * function		:	생성자
     * @param	context		안드로이드 context
     ******************************************************/
    public XKQwertySymbolKeypad(Context context)
    {
        mContext = context;
        // The cast fails unless the context is an Activity. Window metrics, resources, setResult
        // and finish all go through mActivity.
        mActivity = (Activity)mContext;
    }

    /******************************************************
     * function		:	영자 특수문자 가상키패드 초기화
     * @return 	void
     ******************************************************/
    public void initKeypad()
    {
        // setXKEditText and setXKCoreWrapper must already have been called, because both objects
        // are used here and in every handler.
        mXKViewType = mXKEditText.getKeypadViewType();	// 입력창 타입 구분

        // 가상키패드 이미지 리소스 객체 생성
        mXKKeypadResources = new XKKeypadResources(mActivity);

        // 가상키패드 인터페이스 객체 생성
        mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);
        mXKKeypadInterface.clearIndex();	// index 초기화

        // 가상키패드 화면 상단 영역 설정
        mXKKeypadTopLayout = (XKKeypadTopLayout)mActivity.findViewById(mActivity.getResources().getIdentifier("xk_keypad_top_layout", "id", mActivity.getPackageName()));
        // The top area is optional. mInputImageView is only assigned when it exists, so every
        // later use checks mXKKeypadTopLayout first.
        if (mXKKeypadTopLayout != null) {
            mInputImageView = mXKKeypadTopLayout.getInputImageView();
            mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
        }

        // 타입 1: 더미 입력창을 사용하는 화면
        if (mXKViewType == 1) {
            ImageButton close = (ImageButton)mActivity.findViewById(mActivity.getResources().getIdentifier("cancel_button", "id", mActivity.getPackageName()));
            if (close != null) {
                close.setContentDescription("닫기");
                close.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Stops the pending preview-reset task so it cannot post to views of a
                        // finishing Activity.
                        if (mInputKeyTimer != null) {
                            mInputKeyTimer.cancel();
                            mInputKeyTimer.purge();
                            mInputKeyTimer = null;
                        }

                        mXKKeypadInterface.clearIndex();	// index 초기화

                        // The session timer only runs when an E2E URL is set, so it is only ended
                        // in that case.
                        if (mXKKeypadTopLayout != null && mXKEditText.getE2EURL() != null) {
                            mXKKeypadTopLayout.endSessionTimer();
                        }

                        Intent intent = mActivity.getIntent();
                        mActivity.setResult(Activity.RESULT_CANCELED, intent);
                        mActivity.finish();
                    }
                });
            }
        }

        mKeypadLayoutList = new ArrayList<LinearLayout>();

        // 특수문자 포함 키보드 배열 결정
        mKeypadRowCount = 6;
        mKeypadColumnCount = 11;

        initKeypadButton();

        LinearLayout linearLayout;
        // 배열 수만큼 Layout 을 생성한다.
        for(int rowIndex = 0; rowIndex < mKeypadRowCount; rowIndex++)
        {
            // 버튼 넓이와 버튼 높이 설정을 하기 위한 LayoutParams 을 정의 한다.
            linearLayout = new LinearLayout(mContext);
            RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Row 0 is placed at the top and each later row goes BELOW the previous row's id. Rows
            // must therefore be built in order, and the id set just below is what the next row
            // refers to.
            if(rowIndex != 0)
            {
                // Layout 의 아래 위치는 바로 윗단에 Layout 을 지정한다.
                layoutParam.addRule(RelativeLayout.BELOW, mKeypadLayoutList.get(rowIndex - 1).getId());
            }

            // 키패드 버튼 사이에 layout 높이 마진값
            layoutParam.topMargin = mXKKeyHeightMargin;

            // layoutParam 의 hashcode 값을 Layout 의 id 로 사용한다.
            linearLayout.setId(layoutParam.hashCode());

            // 버튼의 넓이 높이가 설정된 LayoutParams 을 등록 시킨다.
            linearLayout.setLayoutParams(layoutParam);


            // Only the last row gets bottom padding, leaving a margin under the keypad.
            if(rowIndex == mKeypadRowCount - 1)
            {
                linearLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
            }
            else
            {
                linearLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
            }

            // mKeypadLayoutList 에 설정된 Layout 을 저장한다.
            mKeypadLayoutList.add(linearLayout);
        }
    }

    /**
     * 영자 특수문자 가상키패드 버튼 생성
     * @return void mXKKeyList 에 추가 시키는 형식
     */
    private void initKeypadButton()
    {
        // Sizes come from the current window. For 1080x1920: width margin 10, height margin 9,
        // keypad height 864, key height (864 - 7*9) / 6 = 133, key width (1080 - 12*10) / 11 = 87.
        // changeConfiguration repeats these formulas and must stay identical.
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth	= dm.widthPixels;
        int screenHeight	= dm.heightPixels;

        // 키 좌우 여백 크기를 전체 width 의 1% 로 설정
        mXKKeyWidthMargin = (int)((screenWidth * 1.0f) / 100);
        // 키 상 하 여백 크기를 전체 height 의 0.5% 로 설정
        mXKKeyHeightMargin = (int)((screenHeight * 0.5f) / 100);
        // 키패드 전체 높이를 단말 전체 height 의 45% 로 설정
        mXKKeypadHeight = (screenHeight * 45) / 100;
        // 키 높이는 전체 키 패드 높이를 버튼 수로 나눈다.
        mXKKeyHeight = (mXKKeypadHeight - (mKeypadRowCount + 1) * mXKKeyHeightMargin) / mKeypadRowCount;
        // 키 너비는 단말 전체 너비를 자판 수로 나눈다.
        mXKKeyWidth = (screenWidth - (mKeypadColumnCount + 1) * mXKKeyWidthMargin) / mKeypadColumnCount;

        mXKKeyList = new ArrayList<XKKeyButton>();

        // Button 의 Weight 값은 1로 한다.
        LinearLayout.LayoutParams buttonLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
        buttonLayoutParam.weight = 1;
        buttonLayoutParam.gravity = Gravity.CENTER;

        // 기능키 버튼 생성
        mRefreshButton = new XKKeyButton(mContext);
        mDeleteButton = new XKKeyButton(mContext);
        mCompleteButton = new XKKeyButton(mContext);
        mShiftButton = new XKKeyButton(mContext);
        mSymbolButton = new XKKeyButton(mContext);

        // One LayoutParams object is shared by refresh, shift and symbol, so a change to it
        // affects all three. Their right margin supplies the gap to the next key.
        buttonLayoutParam.rightMargin = mXKKeyWidthMargin;
        mRefreshButton.setLayoutParams(buttonLayoutParam);
        mShiftButton.setLayoutParams(buttonLayoutParam);
        mSymbolButton.setLayoutParams(buttonLayoutParam);

        LinearLayout.LayoutParams buttonSubLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
        buttonSubLayoutParam.weight = 1;
        buttonSubLayoutParam.gravity = Gravity.CENTER;
        buttonSubLayoutParam.rightMargin = 0;
        buttonSubLayoutParam.leftMargin = mXKKeyWidthMargin;

        mCompleteButton.setLayoutParams(buttonSubLayoutParam);
        mDeleteButton.setLayoutParams(buttonSubLayoutParam);

        // 54 buttons: list entries 0..52 are character keys and entry 53 is the space key.
        int totalKeyCount = QWERTY_KEYPAD_DELETE_INDEX + mAddSymbolCount;
        int spaceIndex = QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount;

        /********************** 버튼 LayoutParams 생성 끝 ********************/

        // 가상키패드 보안키보드 키버튼 배열 생성
        for(int i = 0; i < totalKeyCount; i++)
        {
            // 버튼 넓이와 버튼 높이 설정을 하기 위한 Button 의 LayoutParams 을 정의 한다.
            buttonLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, mXKKeyHeight);
            buttonLayoutParam.weight = 1;
            buttonLayoutParam.gravity = Gravity.CENTER;

            // The first key of a row and the space key get no left margin. The space key follows
            // the symbol button, whose right margin already provides the gap.
            if((i % mKeypadColumnCount) == 0 || i == spaceIndex)
            {
                // 각 Horizontal Layout 의 첫번째 이므로 margin 은 0이다.
                buttonLayoutParam.leftMargin = 0;
            }
            else
            {
                // Horizontal Layout 의 중간 버튼은 가로 마진을 준다.
                buttonLayoutParam.leftMargin = mXKKeyWidthMargin;
            }

            XKKeyButton keyButton = new XKKeyButton(mContext);
            // Clears the button's index state; real values are set later by
            // setQwertySymbolKeyIndex.
            keyButton.initKeyButton();

            // 버튼의 넓이 높이가 설정된 LayoutParams 을 등록 시킨다.
            keyButton.setLayoutParams(buttonLayoutParam);

            // 버튼을 mXKKeyList 에 추가한다.
            mXKKeyList.add(keyButton);
        }
    }

    /**
     * 영자 특수문자 가상키패드 화면에 적절한 버튼 위치에 맞춰 버튼 추가
     * @return void mKeypadLayoutList 에 추가 시키는 형식
     */
    public void setXKKeypad()
    {
        // Requires initKeypad first. Each view can be added only once, because addView rejects a
        // view that already has a parent.
        if (mXKKeypadTopLayout != null && (mXKEditText.getE2EURL() != null)) {
            mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
        }

        // 59 grid slots, 11 per row. Rows 0-3 hold list keys 0..43. Row 4 is shift (44), keys
        // 44..52 and delete (54). Row 5 is refresh (55), symbol (56), space (57) and complete
        // (58).
        int totalKeyCount = QWERTY_KEYPAD_COMPLETE_INDEX + 1 + mAddSymbolCount;
        int verticalRotatePosition = 0;
        int buttonRotatePosition = 0;

        for(int i = 0; i < totalKeyCount; i++)
        {
            LinearLayout seletedLayout = mKeypadLayoutList.get(verticalRotatePosition);

            // 버튼 바인딩
            if (i == (QWERTY_KEYPAD_SHIFT_INDEX + mAddSymbolCount)) {   //============= 쉬프트 =============
                seletedLayout.addView(mShiftButton);
            } else if (i == (46 + mAddSymbolCount)) {	//============ 스페이스 (마지막 줄 배치 위치) =============
                seletedLayout.addView(mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount));
                // Keeps the counter in step even though no list key follows the space key.
                buttonRotatePosition ++;
            } else if (i == (QWERTY_KEYPAD_DELETE_INDEX + mAddSymbolCount)) {	//============ 삭제 =============
                seletedLayout.addView(mDeleteButton);
            } else if (i == (QWERTY_KEYPAD_REFRESH_INDEX + mAddSymbolCount)) {   //============= 새로고침 =============
                seletedLayout.addView(mRefreshButton);
            } else if (i == (QWERTY_KEYPAD_SYMBOL_INDEX + mAddSymbolCount)) {	//============ 특수문자전환 =============
                seletedLayout.addView(mSymbolButton);
            } else if (i == (QWERTY_KEYPAD_COMPLETE_INDEX + mAddSymbolCount)) {	//============ 입력완료 =============
                seletedLayout.addView(mCompleteButton);
            } else {
                // Only the character keys consume list entries, so list index and grid slot differ
                // by one from slot 45 on.
                seletedLayout.addView(mXKKeyList.get(buttonRotatePosition));
                buttonRotatePosition ++;
            }

            // Moves to the next row after every 11th slot.
            if(((i+1) % mKeypadColumnCount) == 0) {
                verticalRotatePosition++;
            }
	}
    }

    /**
     * 영자 특수문자 가상키패드 모드에 따라 버튼 이미지 설정
     */
    public void setXKKeypadButtonImage()
    {
        // Ranges are disjoint, so call order does not matter. In symbol mode, list 0..10 take
        // digits and 11..52 take symbols, so letters are never drawn. In basic mode, 0..10 are
        // symbols, 11..21 digits and 22..52 letters.
        if(mSymbolMode)
        {
            setNumberButtonImages();
            setSymbolButtonImages();

            setFunctionButtonImages();
        }
        else
        {
            setSymbolButtonImages();
            setNumberButtonImages();

            setCharacterButtonImages();
            setFunctionButtonImages();
        }

        // Listeners are rebuilt after every image update, so a key that turned blank after a
        // refresh or mode switch loses its listener and focus.
        setClickedEvent();
    }
	
    /**
     * 영자 특수문자 가상키패드 모든 버튼 Focus 정리
     */
    private void clearButtonFocus()
    {
        for (int i = 0; i < mXKKeyList.size(); i++) {
            mXKKeyList.get(i).clearFocus();
        }
    }

    /**
     * 영자 특수문자 가상키패드 첫번째 버튼 Focus 설정
     */
    public void setFirstButtonFocus()
    {
        // Focuses the first key whose index is not -1, skipping blanks. Nothing gets focus if all
        // keys are blank.
        XKKeyButton xkbutton = null;
        for (int i = 0; i < mXKKeyList.size(); i++) {
            xkbutton = mXKKeyList.get(i);
            if (xkbutton.getIndex() != -1) {
                xkbutton.requestFocus();
                break;
            }
        }
    }

    /**
     * 영자 특수문자 가상키패드 버튼 클릭 이벤트 설정
     */
    private void setClickedEvent()
    {
        for(int i = 0; i < mXKKeyList.size(); i++)
        {
            XKKeyButton xkbutton = mXKKeyList.get(i);

            // Blank keys (-1) must not react or take focus, so their listener is removed.
            if (xkbutton.getIndex() == -1) {
                xkbutton.setOnClickListener(null);
                xkbutton.setFocusable(false);
                xkbutton.setFocusableInTouchMode(false);
                xkbutton.setClickable(false);
            } else {
                xkbutton.setFocusable(true);
                xkbutton.setFocusableInTouchMode(true);
                xkbutton.setClickable(true);

                xkbutton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        int inputMaxLength = mXKEditText.getKeypadMaxLength();
                        final Handler aHandler = new Handler();
                        final XKKeyButton selectedButton = (XKKeyButton)v;

                        int currentIndexCount = mXKCoreWrapper.getIndexCount();
                        // At the maximum length the press is ignored entirely: no timer, no
                        // preview and no dummy "*".
                        if(currentIndexCount == inputMaxLength)
                        {
                            return;
                        }

                        // Only the most recent press may reset the preview, so any earlier pending
                        // reset is cancelled.
                        if (mInputKeyTimer != null) {
                            mInputKeyTimer.cancel();
                            mInputKeyTimer.purge();
                            mInputKeyTimer = null;
                        }

                        mInputKeyTimer = new Timer();

                        // 일정 시간 후 입력창 이미지 원복
                        TimerTask aTask = new TimerTask()
                        {
                            public void run()
                            {
                                // The Timer runs on a background thread. The Handler was created
                                // in onClick on the UI thread, so the view update is posted there.
                                aHandler.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        if(mXKKeypadTopLayout != null)
                                        {
                                            mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                                        }
                                    }
                                });
                            }
                        };

                        // Five seconds after the last key press, the preview goes back to the
                        // space image.
                        mInputKeyTimer.schedule(aTask, 5000);

                        // 입력창 눌린 이미지 변경
                        if(mXKKeypadTopLayout != null)
                        {
                            mInputImageView.setImageResource(selectedButton.getClickedImageID());
                        }

                        // Index 값을 IME에 입력
                        mXKKeypadInterface.getIndexData(selectedButton);

                        // Mirrors the input length only; the real value goes to the engine through
                        // getIndexData.
                        if(mXKViewType == 1)
                        {
                            mDummyBuffer.append("*");
                            mDummyEditText.setText(mDummyBuffer);
                        }

                    }
                });

                xkbutton.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final XKKeyButton selectedButton = (XKKeyButton)v;
                        final int eventAction = event.getAction();

                        // Multi-touch is ignored, leaving the event unconsumed.
                        int pointerCount = event.getPointerCount();
                        if(pointerCount > 1)
                        {
                            return false;
                        }
                        // Shows at most one magnifier, on touch-down of a non-blank key.
                        if(eventAction == MotionEvent.ACTION_DOWN && selectedButton.getIndex() != -1)
                        {
                            if(mXKPopupWindow == null)
                            {
                                showPopupWindow(selectedButton);
                            }
                        }
                        else if(eventAction == MotionEvent.ACTION_UP)
                        {
                            if(mXKPopupWindow != null)
                            {
                                mXKPopupWindow.dismiss();
                                mXKPopupWindow = null;
                            }

                            // The click is fired from touch-up here. Returning true consumes the
                            // event, so the view's own click handling never runs and each tap
                            // enters one value.
                            selectedButton.performClick();
                        }
                        else if(eventAction == MotionEvent.ACTION_CANCEL)
                        {
                            if(mXKPopupWindow != null)
                            {
                                mXKPopupWindow.dismiss();
                                mXKPopupWindow = null;
                            }
                        }

                        return true;
                    }
                });
            }
        }

        // 가상키패드 새로고침 버튼 클릭 이벤트 설정
        mRefreshButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Starts a fresh entry: the dummy text and engine index are cleared, then a new
                // random layout is built.
                if(mXKViewType == 1)
                {
                    mDummyBuffer.setLength(0);
                    mDummyEditText.setText(mDummyBuffer);
                }

                // makeXKKeypadIndex must precede setXKKeypadButtonImage, which reads the new index
                // text and the per-key values.
                mXKKeypadInterface.clearIndex();	// index 초기화
                makeXKKeypadIndex();	// index 생성
                setXKKeypadButtonImage();	// 버튼 이미지 변경
                clearButtonFocus();	// 버튼 포커스 제거
                setFirstButtonFocus();	// 첫번째 버튼 포커스 설정

                if(mXKKeypadTopLayout != null)
                {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());

                    if (mXKEditText.getE2EURL() != null) {
                        mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
                    }
                }
            }
        });

        // 가상키패드 삭제 버튼 클릭 이벤트 설정
        mDeleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(mXKViewType == 1)
                {
                    // Removes one "*" per delete; an empty buffer is left alone.
                    int bufferSize = mDummyBuffer.length();

                    if(bufferSize > 0)	// 비어있는 버퍼의 삭제 기능 방지
                    {
                        mDummyBuffer.deleteCharAt(bufferSize - 1 );
                        mDummyEditText.setText(mDummyBuffer);
                    }
                }

                mXKKeypadInterface.deleteIndex();	// xkengine 인덱스 삭제

                if(mXKKeypadTopLayout != null)
                {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });

        // 가상키패드 삭제 버튼 길게 누름 이벤트 설정
        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                if(mXKViewType == 1)
                {
                    mDummyBuffer.setLength(0);
                    mDummyEditText.setText(mDummyBuffer);
                }

                if(mXKKeypadTopLayout != null)
                {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }

                mXKKeypadInterface.clearIndex();	// index 초기화

                // Returning false leaves the long press unconsumed, so the click handler also runs
                // on release. Its empty-buffer guard covers that.
                return false;
            }
        });

        // 가상키패드 입력완료 버튼 클릭 이벤트 설정
        mCompleteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String e2eUrl = mXKEditText.getE2EURL();

                if (mInputKeyTimer != null) {
                    mInputKeyTimer.cancel();
                    mInputKeyTimer.purge();
                    mInputKeyTimer = null;
                }

                // The session timer is only ended when an E2E URL exists and the top area is
                // present.
                if(mXKKeypadTopLayout != null && e2eUrl != null)
                {
                    mXKKeypadTopLayout.endSessionTimer();
                }

                Intent intent = mActivity.getIntent();

                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }
        });

        // 가상키패드 쉬프트 버튼 클릭 이벤트 설정
        mShiftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
		
                // Case does not apply in symbol mode, so shift does nothing there.
                if (mSymbolMode == true)
                    return;
				
                mShiftMode = !mShiftMode;
                setXKKeypadButtonImage();	// 버튼 이미지 변경

                if(mXKKeypadTopLayout != null)
                {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });

        // 가상키패드 특수문자전환 버튼 클릭 이벤트 설정
        mSymbolButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Toggling redraws every key range. Focus moves to the first non-blank key because
                // blanks differ between modes.
                mSymbolMode = !mSymbolMode;
                setXKKeypadButtonImage();	// 버튼 이미지 변경
                clearButtonFocus();			// 버튼 포커스 제거
                setFirstButtonFocus();		// 첫번째 버튼 포커스 설정

                if(mXKKeypadTopLayout != null)
                {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });
    }

    /**
     * 영자 특수문자 가상키패드 터치 시 팝업창 출력
     */
    private void showPopupWindow(XKKeyButton selectedButton)
    {
        // Only list keys get this touch listener, so the index is never -1 here.
        int selectedButtonIndex = mXKKeyList.indexOf(selectedButton);
        int xOffset = 0;
        int yOffset = 0;
        int popupWindowWidth = 0;
        int popupWindowHeight = 0;

        // No magnifier is shown for the space key.
        if (selectedButtonIndex == (QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount))
            return;

        // 팝업창 안에 들어갈 이미지 레이아웃 설정
        LinearLayout magnifiedImageLayout = new LinearLayout(mContext);
        magnifiedImageLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.FILL_PARENT));
        magnifiedImageLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        magnifiedImageLayout.setPadding(0,10,0,0);

        Drawable magnifiedImage;

        // 눌려진 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
        magnifiedImage = resizeBackgroundImage(selectedButton.getClickedImageID(), mXKKeyWidth, mXKKeyHeight);
        ImageView magnifiedImageView = new ImageView(mContext);
        magnifiedImageView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        magnifiedImageView.setBackgroundDrawable(magnifiedImage);
        magnifiedImageLayout.addView(magnifiedImageView);
        // 돋보기 팝업 이미지 적용
        mXKPopupWindow = new PopupWindow(magnifiedImageLayout);

        int orientationMode = mActivity.getResources().getConfiguration().orientation;

        // Height is two key heights. Width is 1.65 key widths in landscape and 2 in portrait; for
        // an 87 px key that is 87 + 56 = 143 or 174.
        if(orientationMode == Configuration.ORIENTATION_LANDSCAPE)	// 가로 모드는 너비 1.65배
        {
            // 돋보기 팝업 창 크기 설정
            popupWindowHeight = mXKKeyHeight * 2;
            popupWindowWidth = mXKKeyWidth + (mXKKeyWidth * 65) / 100;
            // The dropdown normally starts under the key. Lifting it by its own height puts its
            // bottom edge at the key's bottom.
            yOffset -= popupWindowHeight;
        }
        else
        {
            // 돋보기 팝업 창 크기 설정
            popupWindowHeight = mXKKeyHeight * 2;
            popupWindowWidth = mXKKeyWidth * 2;
            yOffset -= popupWindowHeight;
        }

        mXKPopupWindow.setHeight(popupWindowHeight);
        mXKPopupWindow.setWidth(popupWindowWidth);

        // 돋보기 배경 및 화살표 위치 설정
        if((selectedButtonIndex % mKeypadColumnCount) == 0 && selectedButtonIndex != (QWERTY_KEYPAD_SHIFT_INDEX + mAddSymbolCount))
        {
            // Left edge of a row, so no x shift. List index 44 is excluded because it follows the
            // shift button and is the second key in its row.
            mPopupWindowBackgroundID = mXKKeypadResources.getQwertyLeftMagImageID();
        }
        else if((selectedButtonIndex % mKeypadColumnCount) == mKeypadColumnCount - 1)
        {
            mPopupWindowBackgroundID = mXKKeypadResources.getQwertyRightMagImageID();
            if(orientationMode == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Right-aligns the popup with the key. For an 87 px key: 143 - 87 = 56 in
                // landscape, and 174 - 87 = 87 (one key width) in portrait.
                xOffset = popupWindowWidth - mXKKeyWidth;
            }
            else
            {
                xOffset = mXKKeyWidth;
            }

            xOffset = 0 - xOffset;
        }
        else
        {
            mPopupWindowBackgroundID = mXKKeypadResources.getQwertyCenterMagImageID();
            if(orientationMode == Configuration.ORIENTATION_LANDSCAPE)
            {
                // Centres the popup over the key by shifting left half the excess: (143 - 87) / 2
                // = 28 in landscape, and 87 / 2 = 43 in portrait.
                xOffset = popupWindowWidth - mXKKeyWidth;
                xOffset /= 2;
            }
            else
            {
                xOffset = mXKKeyWidth / 2;
            }

            xOffset = 0 - xOffset;
        }

        // 화살표가 있는 배경 이미지 적용
        Drawable popupWindowBackground = null;

        // The arrow background is scaled to the popup size, not the key size.
        popupWindowBackground = resizeBackgroundImage(mPopupWindowBackgroundID, popupWindowWidth, popupWindowHeight);
        magnifiedImageLayout.setBackgroundDrawable(popupWindowBackground);

        mXKPopupWindow.setContentView(magnifiedImageLayout);
        // 팝업창 애니메이션 스타일 설정
        int styleId = mActivity.getResources().getIdentifier("XKKeypadAnimations.PopupWindow", "style", mActivity.getPackageName());
        mXKPopupWindow.setAnimationStyle(styleId);
        // The animation style is looked up by name; 0 is passed if the app does not define it.
        mXKPopupWindow.showAsDropDown(selectedButton, xOffset, yOffset);
    }

    /**
     * 영자 특수문자 가상키패드 숫자 버튼 이미지 생성
     * @return void mXKKeyList 에 세팅하는 형식
     */
    private void setNumberButtonImages()
    {
        // Symbol mode uses list 0..10 and basic mode uses 11..21. Each row has 11 positions: 10
        // digits and one blank.
        int startKeyIndex = 0;
        int endKeyIndex = 0;

        // 특수문자 모드인 경우 첫째 줄에 숫자 버튼 설정
        if(mSymbolMode)
        {
            startKeyIndex = 0;
            endKeyIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + 1;
        }
        else	// 기본 모드인 경우 둘째 줄에 숫자 버튼 설정
        {
            startKeyIndex = mAddSymbolCount;
            endKeyIndex = startKeyIndex + QWERTY_KEYPAD_NUMBER_KEY_COUNT + 1;
        }

        int[] numberQwertyIDs = mXKKeypadResources.getNumberQwertyImageIDs();
        int[] clickedNumberQwertyIDs = mXKKeypadResources.getClickedNumberQwertyImageIDs();
        int imageArrayIndex = 0;
        int defineArrayIndex = 0;

        Drawable magnifiedImage;

        for(int i = startKeyIndex; i < endKeyIndex; i++)
        {
            mXKKeyList.get(i).setSymbolMode(mSymbolMode);

            if(mXKKeyList.get(i).getIndex() == -1)	// 공백의 경우
            {
                // 공백의 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
                Drawable blankImage = mXKBlankLogoImage;
                if(blankImage == null)
                {
                    blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
                }

                // If no blank image can be loaded, the size is set directly so the blank still
                // takes a key's space.
                if(blankImage == null)
                {
                    mXKKeyList.get(i).setWidth(mXKKeyWidth);
                    mXKKeyList.get(i).setHeight(mXKKeyHeight);
                }

                // 공백 백그라운드 적용
                mXKKeyList.get(i).setBackgroundDrawable(blankImage);
                mXKKeyList.get(i).setContentDescription(null);
            }
            else
            {
                // 숫자 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
                magnifiedImage = resizeBackgroundImage(numberQwertyIDs[imageArrayIndex], mXKKeyWidth, mXKKeyHeight);

                // 숫자 백그라운드 적용
                mXKKeyList.get(i).setBackgroundDrawable(magnifiedImage);

                // 누를때 이미지 세팅
                mXKKeyList.get(i).setClickedImageID(clickedNumberQwertyIDs[imageArrayIndex]);
                // Image and text counters only advance on non-blank keys, so the 10 digits map to
                // text 0..9 whatever the blank position.
                mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[defineArrayIndex]);

                imageArrayIndex ++;		// 버튼의 Image ID를 내장하고 있는 배열의 Index 값을 변경 시킨다.
                defineArrayIndex ++;	// 신호 값을 내장하고 있는 배열의 Index 값을 변경 시킨다.
            }
        }
    }

    /**
     * 영자 특수문자 가상키패드 문자 버튼 이미지 생성
     * @return void mXKKeyList 에 세팅하는 형식
     */
    private void setCharacterButtonImages()
    {
        // Letters fill list 22..52: rows 2 and 3 have 11 keys and row 4 has 9. Those 31 positions
        // hold 26 letters and 5 blanks.
        int startKeyIndex = 0;
        int endKeyIndex = 0;

        // 숫자 줄 다음부터 스페이스 버튼 전까지 영자 버튼 설정
        startKeyIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + 1 + mAddSymbolCount;
        endKeyIndex = QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount;

        int[] qwertyIDs = null;
        int[] clickedQwertyIDs = null;
        int imageArrayIndex = 0;
        int defineArrayIndex = 0;

        Drawable magnifiedImage;

        // shift 모드에 따라 대소문자 이미지 변경
        if (mShiftMode) {
            qwertyIDs = mXKKeypadResources.getUpperQwertyImageIDs();
            clickedQwertyIDs = mXKKeypadResources.getClickedUpperQwertyImageIDs();
            // Text layout is 0..9 digits, 10..35 lower case, 36..61 upper case and 62..93 symbols.
            defineArrayIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + 26;	// QWERTY_KEYPAD_NUMBER_KEY_COUNT + 26 == 36 , 상수 및 배열 36번부터 대문자가 시작한다.
        } else {
            qwertyIDs = mXKKeypadResources.getLowerQwertyImageIDs();
            clickedQwertyIDs = mXKKeypadResources.getClickedLowerQwertyImageIDs();
            defineArrayIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT;	// 숫자의 갯수 이후부터 영자 신호값을 위한 상수/배열은 시작한다.
        }

        for(int i = startKeyIndex; i < endKeyIndex; i++)
        {
            // Only letter keys get the shift flag.
            mXKKeyList.get(i).setShiftMode(mShiftMode);
            mXKKeyList.get(i).setSymbolMode(mSymbolMode);

            if(mXKKeyList.get(i).getIndex() == -1)	// 공백의 경우
            {
                // 공백의 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
                Drawable blankImage = mXKBlankLogoImage;
                if(blankImage == null)
                {
                    blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
                }

                if(blankImage == null)
                {
                    mXKKeyList.get(i).setWidth(mXKKeyWidth);
                    mXKKeyList.get(i).setHeight(mXKKeyHeight);
                }

                // 공백 백그라운드 적용
                mXKKeyList.get(i).setBackgroundDrawable(blankImage);
                mXKKeyList.get(i).setContentDescription(null);
            }
            else
            {
                // 영자 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
                magnifiedImage = resizeBackgroundImage(qwertyIDs[imageArrayIndex], mXKKeyWidth, mXKKeyHeight);

                // 영자 백그라운드 적용
                mXKKeyList.get(i).setBackgroundDrawable(magnifiedImage);

                // 누를때 이미지 세팅
                mXKKeyList.get(i).setClickedImageID(clickedQwertyIDs[imageArrayIndex]);
                mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[defineArrayIndex]);

                imageArrayIndex ++;		// 버튼의 Image ID를 내장하고 있는 배열의 Index 값을 변경 시킨다.
                defineArrayIndex ++;	// 신호 값을 내장하고 있는 배열의 Index 값을 변경 시킨다.
            }
        }
    }

    /**
     * 영자 특수문자 가상키패드 특수문자 버튼 이미지 생성
     * @return void mXKKeyList 에 세팅하는 형식
     */
    private void setSymbolButtonImages()
    {
        int startKeyIndex = 0;
        int endKeyIndex = 0;

        // 특수문자 모드인 경우 둘째 줄부터 스페이스 버튼 전까지 설정
        if(mSymbolMode)
        {
            // Symbol mode fills list 11..52, which is 42 positions with 32 symbols and 10 blanks.
            // Basic mode fills list 0..10 with the first 10 symbols.
            startKeyIndex = mAddSymbolCount;
            endKeyIndex = QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount;
        }
        else	// 기본 모드인 경우 첫째 줄 특수문자 버튼 설정
        {
            startKeyIndex = 0;
            endKeyIndex = mAddSymbolCount;
        }

        int[] symbolIDs = mXKKeypadResources.getSymbolImageIDs();	// 특수문자 배열 이미지 얻어오기
        int[] clickedSymbolIDs = mXKKeypadResources.getClickedSymbolImageIDs();
        int imageArrayIndex = 0;
        // Both modes start at text 62, so the basic first row shows the first 10 of the 32
        // symbols.
        int defineArrayIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + 2 * QWERTY_KEYPAD_QWERTY_KEY_COUNT;	// 10 + 26 * 2 == 62, 상수 및 배열 62번부터 특수문자가 시작한다.

        Drawable magnifiedImage;

        for(int i = startKeyIndex; i < endKeyIndex; i++)
        {
            mXKKeyList.get(i).setSymbolMode(mSymbolMode);

            if(mXKKeyList.get(i).getIndex() == -1)	// 공백의 경우
            {
                // 공백의 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
                Drawable blankImage = mXKBlankLogoImage;
                if(blankImage == null)
                {
                    blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
                }

                if(blankImage == null)
                {
                    mXKKeyList.get(i).setWidth(mXKKeyWidth);
                    mXKKeyList.get(i).setHeight(mXKKeyHeight);
                }

                // 공백 백그라운드 적용
                mXKKeyList.get(i).setBackgroundDrawable(blankImage);
                mXKKeyList.get(i).setContentDescription(null);
            }
            else
            {
                // 특수문자 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
                magnifiedImage = resizeBackgroundImage(symbolIDs[imageArrayIndex], mXKKeyWidth, mXKKeyHeight);

                // 특수문자 백그라운드 적용
                mXKKeyList.get(i).setBackgroundDrawable(magnifiedImage);

                // 누를때 이미지 세팅
                mXKKeyList.get(i).setClickedImageID(clickedSymbolIDs[imageArrayIndex]);
                mXKKeyList.get(i).setContentDescription(mXKKeypadIndexText[defineArrayIndex]);

                imageArrayIndex ++;		// 버튼의 Image ID를 내장하고 있는 배열의 Index 값을 변경 시킨다.
                defineArrayIndex ++;	// 신호 값을 내장하고 있는 배열의 Index 값을 변경 시킨다.
            }
        }
    }

    /**
     * 영자 특수문자 가상키패드 기능 버튼들 이미지 생성
     * @return void mXKKeyList 에 세팅하는 형식
     */
    private void setFunctionButtonImages()
    {
        // Image widths span whole columns including the inner margins. In the last row, refresh 2
        // + symbol 2 + space 4 + complete 3 = 11 columns.
        Drawable functionImage;

        // 새로고침 버튼의 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
        functionImage = resizeBackgroundImage(mXKKeypadResources.getRefreshImageID(), mXKKeyWidth * 2 + mXKKeyWidthMargin, mXKKeyHeight); // 2칸
        mRefreshButton.setBackgroundDrawable(functionImage);
        mRefreshButton.setContentDescription("리프레쉬");

        // 특수문자전환 버튼의 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
        functionImage = resizeBackgroundImage(mXKKeypadResources.getSymbolImageID(), mXKKeyWidth * 2 + mXKKeyWidthMargin, mXKKeyHeight); // 2칸
        mSymbolButton.setBackgroundDrawable(functionImage);
        mSymbolButton.setContentDescription("특수문자 전환");

        // 완료 버튼의 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
        functionImage = resizeBackgroundImage(mXKKeypadResources.getCloseImageID(), mXKKeyWidth * 3 + mXKKeyWidthMargin * 2, mXKKeyHeight); // 3칸
        mCompleteButton.setBackgroundDrawable(functionImage);
        mCompleteButton.setContentDescription("엔터");

        // 스페이스 버튼의 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
        functionImage = resizeBackgroundImage(mXKKeypadResources.getSpaceImageID(), mXKKeyWidth * 4 + mXKKeyWidthMargin * 3, mXKKeyHeight); // 4칸
        // The space key is list entry 53 and keeps its clicked image for the preview.
        mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount).setBackgroundDrawable(functionImage);
        mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount).setClickedImageID(mXKKeypadResources.getClickedSpaceImageID());
        mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount).setContentDescription("스페이스");

        // 쉬프트 버튼의 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
        functionImage = resizeBackgroundImage(mXKKeypadResources.getShiftImageID(), mXKKeyWidth, mXKKeyHeight); // 1칸
        mShiftButton.setBackgroundDrawable(functionImage);
        mShiftButton.setContentDescription("대소문자 전환");

        // 삭제 버튼의 이미지를 디스플레이 해상도에 따라 이미지 크기 변경
        functionImage = resizeBackgroundImage(mXKKeypadResources.getDeleteImageID(), mXKKeyWidth, mXKKeyHeight); // 1칸
        mDeleteButton.setBackgroundDrawable(functionImage);
        mDeleteButton.setContentDescription("백스페이스");
    }

    /**
     * 영자 특수문자 가상키패드 이미지 리소스 크기 조정
     * @param imageResourceID
     * @param width
     * @param height
     * @return Drawable 지정한 크기로 scale한 이미지
     */
    private Drawable resizeBackgroundImage(int imageResourceID, int width, int height)
    {
        // Returns null if the resource cannot be decoded, because scaling a null bitmap throws
        // NullPointerException, which is caught here. Callers must handle null.
        BitmapDrawable resizedImageDrawable = null;
        try
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Resources resource = mActivity.getResources();
            Bitmap orgImage = BitmapFactory.decodeResource(resource, imageResourceID, options);	// 이미지를 입력받는다.
            Bitmap resizeImage = Bitmap.createScaledBitmap(orgImage, width, height, true);	// Bitmap 형식으로 생성
            resizedImageDrawable = new BitmapDrawable(resource, resizeImage);	// Drawable 형식으로 선언
        }
        catch(NullPointerException e)
        {
            // 이미지를 읽지 못한 경우 null 을 반환한다.
        }

        return resizedImageDrawable;
    }

    /**
     * 영자 특수문자 가상키패드 index 정보 리턴
     * @return int  실제 index값의 길이
     */
    public int makeXKKeypadIndex()
    {
        // 95 values: 10 digits, 26 lower case, 26 upper case, 32 symbols and the space at 94.
        mXKKeypadIndex = new int[95];		// 신호 값을 담을 int 배열을 생성한다.

        String e2EURL = mXKEditText.getE2EURL();
        if(e2EURL != null)
        {
            mXKKeypadInterface.makeIndexE2E(mXKKeypadIndex, 95, 0, e2EURL);
        }
        else
        {
            mXKKeypadInterface.makeIndex(mXKKeypadIndex, 95, 0);	// Index 값 생성
        }

        // Buttons get their values before the text array is filled; both use the same 95-slot
        // layout.
        setQwertySymbolKeyIndex(mXKKeypadIndex);	// Index 값을 XKKeyButton에 저장

        mXKKeypadIndexText = new String[95];	// Index text 값 생성을 위한 배열 생성
        return	mXKKeypadInterface.getIndexText(mXKKeypadIndexText, 95, 0); // 빈 공백을 index 값에서 제외한 index text 값 생성
    }

    /**
     * 영자 특수문자 가상키패드 신호값 설정
     * @param keypadIndexTexts
     * @return void mXKKeyList 에 신호값 추가 시키는 형식
     */
    private void setQwertySymbolKeyIndex(int[] keypadIndexTexts)
    {
        // 7 basic-mode blanks (1+1+1+2+2) and 11 symbol-mode blanks (1+1+3+3+3).
        int[] randomBlank = new int[7];		// 기본 모드 공백 위치
        int[] symbolBlank = new int[11];	// 특수문자 모드 공백 위치

        for(int i = 0; i < mXKKeyList.size(); i++)
        {
            XKKeyButton xkbutton = mXKKeyList.get(i);
            xkbutton.initKeyButton();		// 버튼 정보 초기화
        }

        // Ranges are list indices per row: 0..10, 11..21, 22..32, 33..43 and 44..52 (row 4 has
        // only 9 keys). The second argument pair places each row's blanks in randomBlank.
        mXKKeypadInterface.initRandom();

        // 기본 모드 줄별 공백 위치를 랜덤으로 설정
        setBlankIndex(randomBlank, 0, 10, 0, 1);
        setBlankIndex(randomBlank, 11, 21, 1, 1);
        setBlankIndex(randomBlank, 22, 32, 2, 1);
        setBlankIndex(randomBlank, 33, 43, 3, 2);
        setBlankIndex(randomBlank, 44, 52, 5, 2);

        // 특수문자 모드 줄별 공백 위치를 서로 겹치지 않게 랜덤으로 설정
        symbolBlank[0] = mXKKeypadInterface.getRandom(0, 10);
        symbolBlank[1] = mXKKeypadInterface.getRandom(11, 21);

        symbolBlank[2] = mXKKeypadInterface.getRandom(22, 32);
        // Redraws until the blanks within a row are distinct, so each symbol-mode row loses
        // exactly the counted number of keys.
        do {
            symbolBlank[3] = mXKKeypadInterface.getRandom(22, 32);
        } while (symbolBlank[3] == symbolBlank[2]);

        do {
            symbolBlank[4] = mXKKeypadInterface.getRandom(22, 32);
        } while ((symbolBlank[4] == symbolBlank[2]) || (symbolBlank[4] == symbolBlank[3]));

        symbolBlank[5] = mXKKeypadInterface.getRandom(33, 43);
        do {
            symbolBlank[6] = mXKKeypadInterface.getRandom(33, 43);
        } while (symbolBlank[6] == symbolBlank[5]);

        do {
            symbolBlank[7] = mXKKeypadInterface.getRandom(33, 43);
        } while ((symbolBlank[7] == symbolBlank[5]) || (symbolBlank[7] == symbolBlank[6]));

        symbolBlank[8] = mXKKeypadInterface.getRandom(44, 52);
        do {
            symbolBlank[9] = mXKKeypadInterface.getRandom(44, 52);
        } while (symbolBlank[9] == symbolBlank[8]);

        do {
            symbolBlank[10] = mXKKeypadInterface.getRandom(44, 52);
        } while ((symbolBlank[10] == symbolBlank[8]) || (symbolBlank[10] == symbolBlank[9]));

        // Symbol mode takes values from 62 upward. After 32 non-blank symbol keys it reaches 94,
        // the space slot.
        int symbolSymbolIndex = 62;		// 특수문자 모드의 특수문자 신호값 위치
        int totalKeyCount = QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount;
        int qwertyIndex = 0;				// 기본 모드의 숫자, 영자 신호값 위치
        int addSymbolIndex = 62;			// 기본 모드 첫째 줄 특수문자 신호값 위치
        int symbolNumberIndex = 0;		// 특수문자 모드 첫째 줄 숫자 신호값 위치
        // Not reset per key. A blank sets it to -1 and the space key keeps whatever value the
        // previous key left.
        int buttonShiftText = 0;			// shift 모드 신호값 (스페이스는 이전 값을 이어 받는다)

        // Runs through 53 inclusive so the space key is covered.
        for(int i = 0; i < totalKeyCount + 1; i++)
        {
            int buttonText;
            int buttonSymbol;

            if(isBlankIndex(randomBlank, randomBlank.length, i))
            {
                // 공백 버튼은 신호값이 -1 이다
                buttonText = -1;
                buttonShiftText = -1;
            }
            else if(i == (QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount))
            {
                // By i = 53 all 32 symbols have been used, so this reads slot 94. The symbol
                // branch below gives the space the same value.
                buttonText = keypadIndexTexts[symbolSymbolIndex];
            }
            else if(i < mAddSymbolCount)
            {
                buttonText = keypadIndexTexts[addSymbolIndex];
                // Symbols in the basic first row have no shifted form, so both values are equal.
                buttonShiftText = keypadIndexTexts[addSymbolIndex];
                addSymbolIndex++;
            }
            else
            {
                // 소문자 다음 26개가 대문자 신호값이다
                buttonText = keypadIndexTexts[qwertyIndex];
                // The upper-case value sits 26 after the lower-case one; lower case at 10 maps to
                // upper case at 36.
                buttonShiftText = keypadIndexTexts[qwertyIndex + QWERTY_KEYPAD_QWERTY_KEY_COUNT];
                qwertyIndex++;
            }

            if(isBlankIndex(symbolBlank, symbolBlank.length, i))
            {
                buttonSymbol = -1;
            }
            else if(i < mAddSymbolCount)
            {
                // In symbol mode, row 0 takes the 10 digit values.
                buttonSymbol = keypadIndexTexts[symbolNumberIndex];
                symbolNumberIndex++;
            }
            else
            {
                buttonSymbol = keypadIndexTexts[symbolSymbolIndex];
                symbolSymbolIndex++;
            }

            XKKeyButton xkbutton = mXKKeyList.get(i);
            // Each key stores its basic, shifted and symbol-mode values, and -1 marks a blank in
            // that mode.
            xkbutton.setIndex(buttonText, buttonShiftText, buttonSymbol);	// 버튼에 신호값 설정
        }
    }

    /**
     * 영자 특수문자 가상키패드 공백 배열 index 설정. 랜덤 위치로 shuffling
     * @param blankBuffer : 전체 index 배열
     * @param start : 시작위치의 index 값
     * @param end : 끝위치의 index 값
     * @param arrayIndex : 공백의 index를 배열에 할당
     * @param blankCount : 하나의 row에 있는 공백의 개수
     * @return void
     */
    private void setBlankIndex(int[] blankBuffer, int start, int end, int arrayIndex, int blankCount)
    {
        // Draws blankCount distinct positions in start..end. blankCount must not exceed the number
        // of values getRandom can return in that range, or the loop never ends.
        ArrayList<Integer>tempBlankList = new ArrayList<Integer>();

        for (int i = 0 ; i < blankCount; ++i) {
            int index = -1;
            do {
                index = mXKKeypadInterface.getRandom(start, end);
            } while (tempBlankList.indexOf(index) != -1);
            tempBlankList.add(index);
        }

        for (int i = 0; i < blankCount; i++) {
            blankBuffer[arrayIndex + i] = tempBlankList.get(i);
        }
    }

    /**
     * 영자 특수문자 가상키패드 화면 설정 변경 시 크기 재설정
     */
    public void changeConfiguration()
    {
        // 단말 전체 width와 height를 구한다.
        DisplayMetrics dm = new DisplayMetrics();
        // Must use the same formulas as initKeypadButton so sizes match after rotation.
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenWidth	= dm.widthPixels;
        int screenHeight	= dm.heightPixels;

        // 키 좌우 여백 크기를 전체 width 의 1% 로 설정
        mXKKeyWidthMargin = (int)((screenWidth * 1.0f) / 100);
        // 키 상 하 여백 크기를 전체 height 의 0.5% 로 설정
        mXKKeyHeightMargin = (int)((screenHeight * 0.5f) / 100);
        // 키패드 전체 높이를 단말 전체 height 의 45% 로 설정
        mXKKeypadHeight = (screenHeight * 45) / 100;
        // 키 높이는 전체 키 패드 높이를 버튼 수로 나눈다.
        mXKKeyHeight = (mXKKeypadHeight - (mKeypadRowCount + 1) * mXKKeyHeightMargin) / mKeypadRowCount;
        // 키 너비는 단말 전체 너비를 자판 수로 나눈다.
        mXKKeyWidth = (screenWidth - (mKeypadColumnCount + 1) * mXKKeyWidthMargin) / mKeypadColumnCount;

        // 각 줄 Layout 의 마진과 패딩을 다시 설정한다.
        for(int i = 0; i < mKeypadLayoutList.size(); i++)
        {
            LinearLayout resizeLinearLayout = mKeypadLayoutList.get(i);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)resizeLinearLayout.getLayoutParams();
            layoutParams.topMargin = mXKKeyHeightMargin;

            resizeLinearLayout.setLayoutParams(layoutParams);

            if(i == mKeypadRowCount - 1)
            {
                resizeLinearLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
            }
            else
            {
                resizeLinearLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
            }
        }

        // 가상 키패드 버튼의 높이와 마진을 다시 설정 한다.
        for(int i = 0; i < mXKKeyList.size(); i++)
        {
            // 버튼의 Height 값을 변경 한다.
            XKKeyButton keyButtonView = (XKKeyButton)mXKKeyList.get(i);
            LinearLayout.LayoutParams buttonLayoutParams = (LinearLayout.LayoutParams) keyButtonView.getLayoutParams();

            // 수정된 height 값으로 변경한다.
            buttonLayoutParams.height = mXKKeyHeight;

            // Same margin rule as initKeypadButton, since the space key is the first margin-less
            // key after the symbol button.
            if((i % mKeypadColumnCount) == 0 || i == QWERTY_KEYPAD_SPACE_INDEX + mAddSymbolCount)	// Layout 의 첫번째 이므로 margin 은 0이다.
            {
                buttonLayoutParams.leftMargin = 0;
            }
            else	// Layout 의 중간 버튼은 가로 마진을 준다.
            {
                buttonLayoutParams.leftMargin = mXKKeyWidthMargin;
            }

            // 보안키패드 버튼의 변경된 값을 설정한다.
            mXKKeyList.get(i).setLayoutParams(buttonLayoutParams);
        }

        // 새로고침 버튼 높이, 마진 설정
        LinearLayout.LayoutParams mRefreshButtonLayoutParams = (LinearLayout.LayoutParams)mRefreshButton.getLayoutParams();

        mRefreshButtonLayoutParams.height = mXKKeyHeight;
        mRefreshButtonLayoutParams.rightMargin = mXKKeyWidthMargin;
        mRefreshButton.setLayoutParams(mRefreshButtonLayoutParams);

        LinearLayout.LayoutParams mShiftButtonLayoutParams = (LinearLayout.LayoutParams)mShiftButton.getLayoutParams();

        mShiftButtonLayoutParams.height = mXKKeyHeight;
        mShiftButtonLayoutParams.rightMargin = mXKKeyWidthMargin;
        mShiftButton.setLayoutParams(mShiftButtonLayoutParams);

        LinearLayout.LayoutParams mSymbolButtonLayoutParams = (LinearLayout.LayoutParams)mSymbolButton.getLayoutParams();

        mSymbolButtonLayoutParams.height = mXKKeyHeight;
        mSymbolButtonLayoutParams.rightMargin = mXKKeyWidthMargin;
        mSymbolButton.setLayoutParams(mSymbolButtonLayoutParams);

        // 삭제 버튼 높이, 마진 설정
        LinearLayout.LayoutParams mDeleteButtonLayoutParams = (LinearLayout.LayoutParams)mDeleteButton.getLayoutParams();

        mDeleteButtonLayoutParams.height = mXKKeyHeight;
        mDeleteButtonLayoutParams.leftMargin = mXKKeyWidthMargin;
        mDeleteButton.setLayoutParams(mDeleteButtonLayoutParams);

        // 입력완료 버튼 높이, 마진 설정
        LinearLayout.LayoutParams mCompleteButtonLayoutParams = (LinearLayout.LayoutParams)mCompleteButton.getLayoutParams();

        mCompleteButtonLayoutParams.height = mXKKeyHeight;
        mCompleteButtonLayoutParams.leftMargin = mXKKeyWidthMargin;
        mCompleteButton.setLayoutParams(mCompleteButtonLayoutParams);

        // 가상키패드 버튼 이미지의 크기를 다시 설정한다.
        setXKKeypadButtonImage();
    }

    /**
     * 영자 특수문자 가상키패드 shuffling 된 공백 인덱스가 일치하는지 확인
     * @param blankBuffer : 전체 index 배열
     * @param totalLength : 전체 버퍼의 길이
     * @param keyIndex : blankBuffer 에서 검색 할 index 값
     * @return boolean
     */
    private boolean isBlankIndex(int[] blankBuffer, int totalLength, int keyIndex)
    {
        // Linear search over the first totalLength entries; a 0 in an unused slot would count as a
        // match for key 0.
        boolean 	isBlankIndex;

        isBlankIndex = false;

        for(int i = 0; i < totalLength; i++)
        {
            if(blankBuffer[i] == keyIndex)
            {
                isBlankIndex = true;
                break;
            }
        }

        return isBlankIndex;
    }

    /**
     * 영자 특수문자 가상키패드 높이 획득
     * @return int mXKKeypadHeight
     */
    public int getXKKeypadHeight()
    {
        return mXKKeypadHeight;
    }

    /**
     * 영자 특수문자 가상키패드 버튼 LinearLayout 들 획득
     * @return ArrayList<LinearLayout> mKeypadLayoutList
     */
    public ArrayList<LinearLayout> getXKKeypadLayoutList()
    {
        return mKeypadLayoutList;
    }

    /**
     * 가상키패드를 호출한 입력창 객체 데이터 설정
     * @param editText
     * @return none
     */
    public void setXKEditText(XKEditText editText)
    {
        mXKEditText = editText;
    }


    /**
     * Overload for type 1 screens; the second field receives the "*" mirror text.
     */
    public void setXKEditText(XKEditText editText, EditText dothisEditText)
    {
        mXKEditText = editText;
        mDummyEditText = dothisEditText;
    }

    /**
     * Library 관리 객체를 입력 받는다.
     * @param xkcoreWrapper
     * @return none
     */
    public void setXKCoreWrapper(XKCoreWrapper xkcoreWrapper)
    {
        mXKCoreWrapper = xkcoreWrapper;
    }

    /**
     * 빈 배열 이미지 설정
     * @param blankLogoImage
     * @return none
     */
    public void setXKBlankLogoImage(Drawable blankLogoImage)
    {
        mXKBlankLogoImage = blankLogoImage;
    }
}
