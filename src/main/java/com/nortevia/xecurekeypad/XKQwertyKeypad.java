/*
 * Builds and drives an on-screen QWERTY keypad inside the hosting Activity, drawing every key from
 * image resources and placing a randomly chosen set of blank keys on each layer. initKeypad
 * creates five row layouts, 43 key buttons and five function buttons; setXKKeypad places them into
 * an 11-column grid; makeXKKeypadIndex fetches 95 index values from XKKeypadInterface and spreads
 * them over the non-blank keys; setXKKeypadButtonImage paints the number/letter or symbol layer
 * and wires the listeners. A key press hands the pressed button to XKKeypadInterface, updates a
 * preview image and, in view type 1, a masked echo field, while complete and cancel finish the
 * Activity with a result code. The shift and symbol flags, key sizes and key list are shared by
 * all of these, and setXKEditText and setXKCoreWrapper must be called before initKeypad.
 */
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
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class XKQwertyKeypad {

    /**
     * Cells of the 48-cell grid walked by setXKKeypad, counted row by row over 11 columns: 33
     * opens row 3 with shift, 43 closes it with delete, 44 and 45 open row 4 with refresh and
     * symbol, 47 closes it with complete. SPACE_INDEX is the exception: 42 is the space key's slot
     * in mXKKeyList, and its grid cell is 42 + 4 = 46.
     */
    private final int QWERTY_KEYPAD_SHIFT_INDEX      = 33;
    private final int QWERTY_KEYPAD_SPACE_INDEX      = 42;
    private final int QWERTY_KEYPAD_DELETE_INDEX     = 43;
    private final int QWERTY_KEYPAD_REFRESH_INDEX    = 44;
    private final int QWERTY_KEYPAD_SYMBOL_INDEX     = 45;
    private final int QWERTY_KEYPAD_COMPLETE_INDEX   = 47;

    /**
     * mXKKeyList holds KEY_COUNT + FUNCTION_KEY_COUNT + 1 = 36 + 6 + 1 = 43 buttons, slot 42 being
     * space; the grid has KEY_COUNT + FUNCTION_KEY_COUNT + BLANK_COUNT = 48 cells.
     */
    private final int QWERTY_KEYPAD_FUNCTION_KEY_COUNT = 6;
    private final int QWERTY_KEYPAD_NUMBER_KEY_COUNT   = 10;
    private final int QWERTY_KEYPAD_QWERTY_KEY_COUNT   = 26;
    private final int QWERTY_KEYPAD_SYMBOL_KEY_COUNT   = 32;

    /**
     * Blank slots per layer: 10 numbers + 1 blank fill slots 0..10, 26 letters + 5 blanks fill
     * slots 11..41, and 32 symbols + 10 blanks fill slots 0..41 when symbol mode is on.
     */
    private final int QWERTY_KEYPAD_NUMBER_BLANK_COUNT  = 1;
    private final int QWERTY_KEYPAD_QWERTY_BLANK_COUNT  = 5;
    private final int QWERTY_KEYPAD_SYMBOL_BLANK_COUNT  = 10;

    private final int QWERTY_KEYPAD_KEY_COUNT   = 36;
    private final int QWERTY_KEYPAD_BLANK_COUNT = 6;

    /**
     * Value 1 turns on the cancel button, the complete/cancel buttons beside the edit field and
     * the masked echo in mDummyEditText.
     */
    private int mXKViewType   = 0;
    private int mKeypadRowCount    = 0;
    private int mKeypadColumnCount = 0;
    /**
     * 95 entries filled by makeXKKeypadIndex: 10 number, 26 lowercase, 26 uppercase and 32 symbol
     * entries, then one for space.
     */
    private int[] mXKKeypadIndex = null;

    /**
     * Pixel sizes derived from the display in initKeypadButton and recomputed in
     * changeConfiguration; every image, popup and layout param is scaled from them.
     */
    private int mXKKeypadHeight = 0;
    private int mXKKeyWidth        = 0;
    private int mXKKeyHeight       = 0;
    private int mXKKeyWidthMargin  = 0;
    private int mXKKeyHeightMargin = 0;

    /**
     * Scratch value for setPopupWindow, overwritten for each key before use.
     */
    private int mPopupWindowBackgroundID = 0;

    /**
     * Parallel to mXKKeypadIndex; the image setters read offsets 0..9 for numbers, 10..35
     * lowercase, 36..61 uppercase and from 62 on for symbols, as accessibility descriptions.
     */
    private String[] mXKKeypadIndexText = null;

    /**
     * Symbol mode takes priority: the shift handler ignores presses while it is on, and the symbol
     * layer repaints slots 0..41 without reading mShiftMode.
     */
    private boolean mSymbolMode = false;
    private boolean mShiftMode  = false;

    /**
     * Preview of the last pressed key inside the top layout; every write is guarded by a null
     * check on mXKKeypadTopLayout because that layout is optional.
     */
    private ImageView mInputImageView = null;

    /**
     * Optional drawable shared by every blank key; when null each blank is drawn from the resource
     * blank image instead.
     */
    private Drawable mXKBlankLogoImage = null;

    private XKEditText mXKEditText    = null;
    private EditText mDummyEditText   = null;
    /**
     * Holds one "*" per accepted key press so mDummyEditText shows only how many keys were
     * entered.
     */
    private StringBuffer mDummyBuffer = new StringBuffer();

    private XKCoreWrapper       mXKCoreWrapper       = null;
    private XKKeypadInterface   mXKKeypadInterface   = null;
    private XKKeypadResources   mXKKeypadResources   = null;
    private XKKeypadTopLayout   mXKKeypadTopLayout   = null;

    /**
     * At most one pending preview reset; replaced on each key press and cancelled by inputComplete
     * and inputCancel.
     */
    private Timer mInputKeyTimer = null;
    /**
     * Last popup built; each key keeps its own popup through XKKeyButton.setPopupWindow, so this
     * field is only a working reference.
     */
    private PopupWindow mXKPopupWindow = null;

    private ArrayList<LinearLayout> mKeypadLayoutList = null;
    /**
     * Buttons in layer-independent order: slots 0..10 are row 0, 11..21 row 1, 22..32 row 2,
     * 33..41 row 3 and 42 is space.
     */
    private ArrayList<XKKeyButton>  mXKKeyList = null;

    /**
     * The five function buttons are kept outside mXKKeyList, so index assignment, blank handling
     * and popups never touch them.
     */
    private XKKeyButton mShiftButton    = null;
    private XKKeyButton mDeleteButton   = null;
    private XKKeyButton mRefreshButton  = null;
    private XKKeyButton mSymbolButton   = null;
    private XKKeyButton mCompleteButton = null;

    private Context mContext     = null;
    private Activity mActivity   = null;

    /**
     * The context must be an Activity, since the cast below throws ClassCastException otherwise;
     * views, results and finish() all go through it.
     */
    public XKQwertyKeypad(Context context)
    {
        mContext  = context;
        mActivity = (Activity)mContext;
    }

    /**
     * Requires setXKEditText and setXKCoreWrapper first, because the view type and the core
     * wrapper are read here; it builds the rows and buttons but adds no button to a row.
     */
    public void initKeypad()
    {
        mXKViewType = mXKEditText.getKeypadViewType();

        mXKKeypadResources = new XKKeypadResources(mActivity);
        mXKKeypadInterface = new XKKeypadInterface(mXKEditText, mXKCoreWrapper);

        // Starts from an empty input by discarding anything the interface still holds.
        mXKKeypadInterface.clearIndex();

        // The id is resolved by name at run time; findViewById yields null when the screen lacks
        // this view, which disables the preview everywhere.
        mXKKeypadTopLayout = (XKKeypadTopLayout)(mActivity.findViewById(mActivity.getResources().getIdentifier("xk_keypad_top_layout", "id", mActivity.getPackageName())));

        if (mXKKeypadTopLayout != null)
        {
            mInputImageView = mXKKeypadTopLayout.getInputImageView();
            // The pressed-space image serves throughout as the idle "nothing pressed" preview.
            mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
        }

        //캔슬버튼 추가.
        if(mXKViewType == 1) {
            // Only view type 1 wires a close button; a screen without it is tolerated by the null
            // check.
            ImageButton cancel_button = (ImageButton) (mActivity.findViewById(mActivity.getResources().getIdentifier("cancel_button", "id", mActivity.getPackageName())));

            if (cancel_button != null) {
                cancel_button.setContentDescription("닫기");
                cancel_button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        inputCancel();
                    }
                });
            }
        }

        // 쿼티키패드 Layout 설정
        mKeypadLayoutList = new ArrayList<LinearLayout>();
        LinearLayout layout = null;

        // The counts must be set before initKeypadButton, which divides by both; left at 0 the
        // key-size formulas would throw ArithmeticException.
        mKeypadRowCount     = 5;
        mKeypadColumnCount  = 11;

        // 쿼티키패드 버튼 초기화
        initKeypadButton();

        for (int rowPos = 0; rowPos < mKeypadRowCount; rowPos++)
        {
            layout = new LinearLayout(mContext);

            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                                                                        LayoutParams.MATCH_PARENT,
                                                                        LayoutParams.WRAP_CONTENT);

            if (rowPos != 0)
            {
                // Each row is stacked under the previous one by id; row 0 gets no rule and stays
                // at the top of its RelativeLayout parent.
                relativeParams.addRule(RelativeLayout.BELOW, mKeypadLayoutList.get(rowPos - 1).getId());
            }

            relativeParams.topMargin = mXKKeyHeightMargin;

            // RelativeLayout.BELOW needs an id on the referenced row, and the layout's hash code
            // is used as that id.
            layout.setId(layout.hashCode());

            layout.setLayoutParams(relativeParams);

            // Five top margins plus this bottom padding give six vertical gaps, matching the (rows
            // + 1) term in the key height formula.
            if (rowPos == (mKeypadRowCount - 1))
            {
                layout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
            }
            else
            {
                layout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
            }

            mKeypadLayoutList.add(layout);
        }
    }

    /**
     * Sizes keys from the display. Example 1080x1920: width gap 1080/100 = 10, height gap 960/100
     * = 9, keypad height 1920*38/100 = 729, key height (729 - 6*9)/5 = 135, key width (1080 -
     * 12*10)/11 = 87.
     */
    private void initKeypadButton()
    {
        // 쿼티키패드 버튼 설정
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int deviceWidth = dm.widthPixels;
        int deviceHeight = dm.heightPixels;

        mXKKeyWidthMargin  = (int)(deviceWidth * 1.0f) / 100;
        mXKKeyHeightMargin = (int)(deviceHeight * 0.5f) / 100;

        mXKKeypadHeight = (int)(deviceHeight * 38) / 100;

        // Rows need rows + 1 gaps and columns need columns + 1 gaps; integer division drops the
        // remainder, so the keys may fall a few pixels short of the full width.
        mXKKeyHeight = (mXKKeypadHeight - ((mKeypadRowCount + 1) * mXKKeyHeightMargin)) / mKeypadRowCount;
        mXKKeyWidth  = (deviceWidth - ((mKeypadColumnCount + 1) * mXKKeyWidthMargin)) / mKeypadColumnCount;

        mXKKeyList = new ArrayList<XKKeyButton>();

        int keyPos = 0;

        LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mXKKeyHeight);
        keyParams.weight = 1.0f;
        keyParams.gravity = Gravity.CENTER;

        // Only created here; their images come from setFunctionButtonImages and their listeners
        // from setClickedEvent.
        mRefreshButton  = new XKKeyButton(mContext);
        mDeleteButton   = new XKKeyButton(mContext);
        mCompleteButton = new XKKeyButton(mContext);
        mShiftButton    = new XKKeyButton(mContext);
        mSymbolButton   = new XKKeyButton(mContext);

        // Refresh, shift and symbol stand left of other keys, so their gap is a right margin; keys
        // 33 and 42 that follow them get a zero left margin.
        keyParams.rightMargin = mXKKeyWidthMargin;

        mRefreshButton.setLayoutParams(keyParams);
        mShiftButton.setLayoutParams(keyParams);
        mSymbolButton.setLayoutParams(keyParams);

        // A new params object is needed because the previous one is shared by three buttons, and
        // changing it would move them too.
        keyParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mXKKeyHeight);
        keyParams.weight = 1.0f;
        keyParams.gravity = Gravity.CENTER;
        keyParams.rightMargin = 0;
        // Delete and complete close their rows, so their gap goes on the left and the row padding
        // supplies the right edge.
        keyParams.leftMargin = mXKKeyWidthMargin;

        mCompleteButton.setLayoutParams(keyParams);
        mDeleteButton.setLayoutParams(keyParams);

        for (keyPos = 0; keyPos < (QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_FUNCTION_KEY_COUNT + 1); keyPos++)
        {
            // Every key gets its own params object, since margins differ per key and params are
            // shared by reference.
            keyParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, mXKKeyHeight);
            keyParams.weight    = 1.0f;
            keyParams.gravity   = Gravity.CENTER;

            // Zero left margin for slots 0, 11, 22 and 33 and for space at 42; row padding or the
            // preceding function button's right margin supplies that gap.
            if (((keyPos % mKeypadColumnCount) == 0) || (keyPos == 42))
            {
                keyParams.leftMargin = 0;
            }
            else
            {
                keyParams.leftMargin = mXKKeyWidthMargin;
            }

            XKKeyButton keypadButton = new XKKeyButton(mContext);
            // Clears the button's state; the real indices are assigned later by setQwertyKeyIndex.
            keypadButton.initKeyButton();
            keypadButton.setLayoutParams(keyParams);

            mXKKeyList.add(keypadButton);
        }
    }

    /**
     * Places buttons into rows once after initKeypad; a second call would make addView throw
     * because every button would already have a parent.
     */
    public void setXKKeypad()
    {
        // The session timer exists only in E2E mode, which a non-null E2E URL selects.
        if(mXKKeypadTopLayout != null && mXKEditText.getE2EURL() != null)
            mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());

        int buttonPos = 0;
        int layoutPos = 0;
        int keyPos    = 0;

        for (buttonPos = 0; buttonPos < (QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_FUNCTION_KEY_COUNT + QWERTY_KEYPAD_BLANK_COUNT); buttonPos++)
        {
            // Trace: cells 0..32 take keys 0..32, 33 is shift, 34..42 take keys 33..41, 43 is
            // delete, 44 refresh, 45 symbol, 46 space (key 42) and 47 complete.
            if (buttonPos == QWERTY_KEYPAD_SHIFT_INDEX)
            {
                mKeypadLayoutList.get(layoutPos).addView(mShiftButton);
            }
            else if (buttonPos == QWERTY_KEYPAD_SPACE_INDEX + 4)
            {
                mKeypadLayoutList.get(layoutPos).addView(mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX));
                // Keeps keyPos in step with the list even though no further key follows.
                keyPos++;
            }
            else if (buttonPos == QWERTY_KEYPAD_DELETE_INDEX)
            {
                mKeypadLayoutList.get(layoutPos).addView(mDeleteButton);
            }
            else if (buttonPos == QWERTY_KEYPAD_REFRESH_INDEX)
            {
                mKeypadLayoutList.get(layoutPos).addView(mRefreshButton);
            }
            else if (buttonPos == QWERTY_KEYPAD_SYMBOL_INDEX)
            {
                mKeypadLayoutList.get(layoutPos).addView(mSymbolButton);
            }
            else if (buttonPos == QWERTY_KEYPAD_COMPLETE_INDEX)
            {
                mKeypadLayoutList.get(layoutPos).addView(mCompleteButton);
            }
            else
            {
                mKeypadLayoutList.get(layoutPos).addView(mXKKeyList.get(keyPos));
                keyPos++;
            }

            // Moves to the next row after cells 10, 21, 32 and 43, so the last row receives the
            // four cells 44..47.
            if((buttonPos + 1) % mKeypadColumnCount == 0)
            {
                layoutPos++;
            }
        }
    }

    /**
     * Repaints the current layer and rewires all listeners; call it after makeXKKeypadIndex,
     * because content descriptions are read from mXKKeypadIndexText. Refresh, shift, symbol and
     * changeConfiguration all call it again.
     */
    public void setXKKeypadButtonImage()
    {
        boolean useInputButton = mXKEditText.getUseInputButton();

        // setButtonLayout removes its previous copy first, so repeated repaints do not stack
        // button rows.
        if(mXKViewType == 1 && useInputButton)  setButtonLayout();

        // The symbol layer covers slots 0..41 on its own, so the number and character setters are
        // skipped; function buttons are painted in both layers.
        if(mSymbolMode)
        {
            setSymbolButtonImages();
            setFunctionButtonImages();
        }
        else
        {
            setNumberButtonImages();
            setCharacterButtonImages();

            setFunctionButtonImages();
        }

        // Listeners are wired last because whether a key is blank (index -1) decides if it is
        // clickable.
        setClickedEvent();
    }

    private void clearButtonFocus()
    {
        for(int i = 0; i < mXKKeyList.size(); i++)
        {
            XKKeyButton curKey = mXKKeyList.get(i);
            curKey.clearFocus();
        }
    }

    /**
     * Focus goes to the first key, in list order, whose index is not -1; if every key were blank
     * none would get focus.
     */
    public void setFirstButtonFocus()
    {
        for(int i = 0; i < mXKKeyList.size(); i++)
        {
            XKKeyButton curKey = mXKKeyList.get(i);

            if(curKey.getIndex() != -1) {
                curKey.requestFocus();
                break;
            }
        }
    }

    /**
     * setOnClickListener, setOnLongClickListener and setOnTouchListener each keep a single
     * listener, so calling this after every repaint replaces handlers instead of stacking them.
     */
    private void setClickedEvent()
    {
        boolean useInputButton = mXKEditText.getUseInputButton();

        if(mXKViewType == 1 && useInputButton){
            // The complete and cancel buttons are found by the tags that setButtonLayout gave
            // them, which is why setButtonLayout runs before this method.
            LinearLayout button_layout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_button_layout","id",mActivity.getPackageName()));

            Button confirm_button = (Button) button_layout.findViewWithTag("input_complete_button");
            Button cancel_button = (Button) button_layout.findViewWithTag("input_cancel_button");


            if(confirm_button != null)
            {
                confirm_button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        inputComplete();
                    }
                });
            }

            if(cancel_button != null)
            {
                cancel_button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        inputCancel();
                    }
                });
            }
        }

        for (int keyPos = 0; keyPos < mXKKeyList.size(); keyPos++)
        {
            XKKeyButton currentKey = mXKKeyList.get(keyPos);

            // Blank keys lose their click listener and are made unclickable, so a tap on them
            // never reaches getIndexData.
            if(currentKey.getIndex() == -1)
            {
                currentKey.setOnClickListener(null);
                currentKey.setClickable(false);
            }
            else
            {
                currentKey.setClickable(true);

                currentKey.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // When the core already holds maxInputLength indices the press is dropped
                        // entirely: no preview, no mask character.
                        int maxInputLength = mXKEditText.getKeypadMaxLength();
                        // Created inside onClick, so the Handler is bound to the UI thread's
                        // Looper; the TimerTask runs on the Timer's own thread and has to post
                        // back through it to touch views.
                        final Handler aHandler = new Handler();

                        XKKeyButton keyButton = (XKKeyButton)v;

                        if(mXKCoreWrapper.getIndexCount() == maxInputLength) return;

                        // Cancelling the previous timer keeps only the latest press's reset alive:
                        // presses at 0 s and 3 s reset the preview at 8 s, not at 5 s.
                        if (mInputKeyTimer != null)
                        {
                            mInputKeyTimer.cancel();
                            mInputKeyTimer.purge();

                            mInputKeyTimer = null;
                        }

                        mInputKeyTimer = new Timer();

                        TimerTask timerTask = new TimerTask()
                        {
                            @Override
                            public void run()
                            {
                                aHandler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        if (mXKKeypadTopLayout != null)
                                        {
                                            mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                                        }
                                    }
                                });
                            }
                        };

                        // Five seconds after the last accepted press the preview returns to the
                        // idle image.
                        mInputKeyTimer.schedule(timerTask, 5000L);

                        if (mXKKeypadTopLayout != null) {
                            mInputImageView.setImageResource(keyButton.getClickedImageID());
                        }

                        // The pressed button itself goes to the interface; the keypad keeps no
                        // record of the key beyond the mask character.
                        mXKKeypadInterface.getIndexData(keyButton);

                        if (mXKViewType == 1) {
                            mDummyBuffer.append("*");
                            mDummyEditText.setText(mDummyBuffer);
                        }
                    }
                });

                // Shows the key's popup while it is pressed and hides it on release or cancel;
                // returning false leaves the event unconsumed so the click listener still fires.
                currentKey.setOnTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        XKKeyButton keyButton = (XKKeyButton) v;
                        int action = event.getAction();

                        if (action == MotionEvent.ACTION_DOWN) {
                            if (keyButton.getIndex() != -1) {
                                keyButton.showPopupWindow();
                            }
                        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                            keyButton.dismissPopupWindow();
                        }

                        return false;
                    }
                });
            }
        }

        // Refresh draws a new random layout and drops all input entered so far.
        mRefreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mXKViewType == 1) {
                    mDummyBuffer.setLength(0);
                    mDummyEditText.setText(mDummyBuffer);
                }

                mXKKeypadInterface.clearIndex();
                // The return code is ignored here; on a nonzero result makeXKKeypadIndex returns
                // before reassigning keys, so the old indices and texts stay in place.
                makeXKKeypadIndex();

                setXKKeypadButtonImage();
                clearButtonFocus();
                // Blank slots move on refresh, so focus is cleared and reset onto a key that is
                // not blank.
                setFirstButtonFocus();

                if (mXKKeypadTopLayout != null)
                {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());

                    if(mXKEditText.getE2EURL() != null)
                        mXKKeypadTopLayout.refreshSessionTimer(mXKCoreWrapper.getE2ESessionTime());
                }
            }
        });

        mDeleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mXKViewType == 1) {
                    // The guard keeps deleteCharAt from throwing on an empty mask.
                    int inputLength = mDummyBuffer.length();
                    if (inputLength > 0) {
                        mDummyBuffer.deleteCharAt(inputLength - 1);
                        mDummyEditText.setText(mDummyBuffer);
                    }
                }

                mXKKeypadInterface.deleteIndex();

                if (mXKKeypadTopLayout != null) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });

        // Long press clears everything; returning false leaves the long press unconsumed, so the
        // delete click handler also runs on release.
        mDeleteButton.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (mXKViewType == 1) {
                    mDummyBuffer.setLength(0);
                    mDummyEditText.setText(mDummyBuffer);
                }

                if (mXKKeypadTopLayout != null) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }

                mXKKeypadInterface.clearIndex();
                return false;
            }
        });

        mCompleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                inputComplete();
            }
        });

        mShiftButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shift has no effect while symbols are shown, since the letter layer is not on
                // screen.
                if (mSymbolMode) {
                    return;
                } else {
                    mShiftMode = !mShiftMode;
                }

                setXKKeypadButtonImage();

                if (mXKKeypadTopLayout != null) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });

        mSymbolButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Blank slots differ between the two layers, so focus is moved to a key that is
                // not blank in the new layer.
                mSymbolMode = !mSymbolMode;

                setXKKeypadButtonImage();
                clearButtonFocus();
                setFirstButtonFocus();

                if (mXKKeypadTopLayout != null) {
                    mInputImageView.setImageResource(mXKKeypadResources.getClickedSpaceImageID());
                }
            }
        });
    }

    /**
     * Builds the enlarged preview popup for one key and hands it to the button with its display
     * offsets; called for each slot on every repaint.
     */
    private void setPopupWindow(XKKeyButton keyButton)
    {
        // Column tests below use the slot in mXKKeyList, not the grid cell, so row 3's slots are
        // shifted one cell right of their list position.
        int buttonIndex = mXKKeyList.indexOf(keyButton);

        // The space key never gets a popup.
        if (buttonIndex == QWERTY_KEYPAD_SPACE_INDEX)
        {
            return;
        }

        LinearLayout popupLayout = new LinearLayout(mContext);
        LinearLayout.LayoutParams popupParams= new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);

        popupLayout.setLayoutParams(popupParams);
        popupLayout.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        popupLayout.setPadding(0, 10, 0, 0);


        int orientation_tmp = mActivity.getResources().getConfiguration().orientation;
        // The pressed image is scaled to one key, while the popup frame around it is larger.
        Drawable clickBackgroundImage = resizeBackgroundImage(keyButton.getClickedImageID(), mXKKeyWidth, mXKKeyHeight);

        ImageView clickImageView = new ImageView(mContext);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        clickImageView.setLayoutParams(layoutParams);
        clickImageView.setBackgroundDrawable(clickBackgroundImage);
        popupLayout.addView(clickImageView);

        mXKPopupWindow = new PopupWindow(popupLayout);

        int popHeight_tmp = 0;
        int popWidth_tmp  = 0;

        // Landscape popups are 1.65 keys wide, portrait ones 2 keys; both are 2 keys tall. With an
        // 87 px key: 143 px wide in landscape, 174 px in portrait.
        if (orientation_tmp == Configuration.ORIENTATION_LANDSCAPE)
        {
            popHeight_tmp =  (mXKKeyHeight * 2);
            popWidth_tmp  =  mXKKeyWidth + ((mXKKeyWidth * 65) / 100);
        }
        else
        {
            popHeight_tmp =  (mXKKeyHeight * 2);
            popWidth_tmp  =  (mXKKeyWidth * 2);
        }

        // The vertical offset is minus the popup height; both offsets are passed to the button
        // below.
        int dispHPos = 0 - popHeight_tmp;
        int dispWPos = 0;

        mXKPopupWindow.setHeight(popHeight_tmp);
        mXKPopupWindow.setWidth(popWidth_tmp);

        //left column
        if (((buttonIndex % mKeypadColumnCount) == 0) && (buttonIndex != QWERTY_KEYPAD_SHIFT_INDEX))
        {
            mPopupWindowBackgroundID = mXKKeypadResources.getQwertyLeftMagImageID();
        }
        else if((buttonIndex % mKeypadColumnCount) == (mKeypadColumnCount - 1))
        {
            mPopupWindowBackgroundID = mXKKeypadResources.getQwertyRightMagImageID();

            if (orientation_tmp == Configuration.ORIENTATION_LANDSCAPE)
            {
                dispWPos = dispWPos - (popWidth_tmp - mXKKeyWidth);
            }
            else
            {
                dispWPos = dispWPos - mXKKeyWidth;
            }
        }
        else
        {
            mPopupWindowBackgroundID = mXKKeypadResources.getQwertyCenterMagImageID();

            // Centre keys shift by half the extra width: an 87 px key gives -(143 - 87)/2 = -28 in
            // landscape and -87/2 = -43 in portrait.
            if (orientation_tmp == Configuration.ORIENTATION_LANDSCAPE)
            {
                dispWPos = dispWPos - ((popWidth_tmp - mXKKeyWidth) / 2);
            }
            else
            {
                dispWPos = dispWPos - (mXKKeyWidth / 2);
            }
        }

        Drawable popupBackgroundDrawable = resizeBackgroundImage(mPopupWindowBackgroundID, popWidth_tmp, popHeight_tmp);
        popupLayout.setBackgroundDrawable(popupBackgroundDrawable);

        mXKPopupWindow.setContentView(popupLayout);

        // 팝업창 애니메이션
        int animID = mActivity.getResources().getIdentifier("XKKeypadAnimations.PopupWindow", "style", mActivity.getPackageName());
        mXKPopupWindow.setAnimationStyle(animID);

        keyButton.setPopupWindow(mXKPopupWindow, dispWPos, dispHPos);
    }

    /**
     * Rebuilds the complete/cancel button row next to the edit field for the current orientation,
     * then sizes their images through setButtonImage.
     */
    private void setButtonLayout(){

        Configuration config = mActivity.getResources().getConfiguration();

        LinearLayout button_layout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_button_layout","id",mActivity.getPackageName()));

        //제거할 레이아웃 이름
        String rm_label_tag="input_button_layout";

        //레이아웃의 태그와 같은 태그가 있는것은 제거.(들어가기전 초기화를 위해)
        View removeview = button_layout.findViewWithTag(rm_label_tag);
        if(removeview != null)
            button_layout.removeView(removeview);

        LinearLayout edittext_layout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_layout","id",mActivity.getPackageName()));

        LinearLayout.LayoutParams edittext_layout_params = (LinearLayout.LayoutParams) edittext_layout.getLayoutParams();

        LinearLayout buttonlayout = new LinearLayout(mActivity);
        buttonlayout.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams button_layoutparams;

        Button input_button = new Button(mActivity);
        Button cancel_button = new Button(mActivity);

        // Display density converts dp values to pixels: 5 dp is 15 px at density 3.
        final float s = mActivity.getResources().getDisplayMetrics().density;

        String input_complete_button_tag = "input_complete_button";
        String cancel_button_tag = "input_cancel_button";

        input_button.setTag(input_complete_button_tag);
        cancel_button.setTag(cancel_button_tag);

        // Landscape puts the field and buttons side by side with weights 5 and 2, giving the
        // buttons 2/7 of the width, which setButtonImage relies on.
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE){

            button_layout.setOrientation(LinearLayout.HORIZONTAL);

            edittext_layout_params.width = 0;
            edittext_layout_params.weight = 5;
            edittext_layout.setLayoutParams(edittext_layout_params);

            // The button block takes the edit layout's height and right margin so both line up.
            button_layoutparams = new LinearLayout.LayoutParams(0,edittext_layout_params.height,2f);
            button_layoutparams.rightMargin = edittext_layout_params.rightMargin;
            buttonlayout.setLayoutParams(button_layoutparams);
            buttonlayout.setGravity(Gravity.CENTER);

            input_button.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1));
            LinearLayout.LayoutParams cancel_button_params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT,1);
            cancel_button_params.leftMargin = (int) (5f*(s));
            cancel_button.setLayoutParams(cancel_button_params);


            buttonlayout.addView(input_button);
            buttonlayout.addView(cancel_button);
        }else if(config.orientation == Configuration.ORIENTATION_PORTRAIT){
            button_layout.setOrientation(LinearLayout.VERTICAL);

            edittext_layout_params.width=LayoutParams.MATCH_PARENT;
            edittext_layout_params.weight = 0;
            edittext_layout.setLayoutParams(edittext_layout_params);

            button_layoutparams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,edittext_layout_params.height);
            button_layoutparams.leftMargin = edittext_layout_params.leftMargin;
            button_layoutparams.rightMargin = edittext_layout_params.rightMargin;
            button_layoutparams.topMargin = (int)(20f*(s));
            buttonlayout.setLayoutParams(button_layoutparams);
            buttonlayout.setGravity(Gravity.RIGHT);

            input_button.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams cancel_button_params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            cancel_button_params.leftMargin = (int) (5f*(s));
            cancel_button.setLayoutParams(cancel_button_params);

            buttonlayout.addView(input_button);
            buttonlayout.addView(cancel_button);
        }


        // The tag lets the next call locate and remove this row.
        buttonlayout.setTag(rm_label_tag);

        button_layout.addView(buttonlayout);


        setButtonImage(input_button,cancel_button);
    }

    /**
     * Sizes the complete and cancel images to the space computed for each orientation and hides a
     * button whose image cannot be produced.
     */
    private void setButtonImage(Button complete_button,Button cancel_button){
        LinearLayout edittext_layout = (LinearLayout) mActivity.findViewById(mActivity.getResources().getIdentifier("edittext_layout","id",mActivity.getPackageName()));
        LinearLayout.LayoutParams edittext_layout_params = (LinearLayout.LayoutParams) edittext_layout.getLayoutParams();


        Drawable background_complete = null;
        Drawable background_cancel = null;

        int width = 0;
        int height = edittext_layout_params.height;



        Configuration config = mActivity.getResources().getConfiguration();
        if(config.orientation == Configuration.ORIENTATION_LANDSCAPE) {



            LinearLayout.LayoutParams ly = (LinearLayout.LayoutParams)cancel_button.getLayoutParams();

            //현재 단말기의 가로세로길이
            DisplayMetrics dm = new DisplayMetrics();
            mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

            int deviceWidth = dm.widthPixels;

            // Landscape example: width 1920, left margin 0, right margin 10, cancel gap 15:
            // 1920*2/7 = 548, 548 - 0 - 20 - 15 = 513, halved to 256 per button.
            width = deviceWidth * 2/7 - edittext_layout_params.leftMargin -(edittext_layout_params.rightMargin*2) - ly.leftMargin ;
            width = width / 2;
        }else if(config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            final float s = mActivity.getResources().getDisplayMetrics().density;

            // Portrait buttons are a fixed 100 dp wide, 300 px at density 3.
            width = (int) (100f * (s));
            height = edittext_layout_params.height;
        }

        // Images are looked up by name; a name with no drawable, or a non-positive height such as
        // a WRAP_CONTENT constant, makes resizeBackgroundImage return null and the button is set
        // GONE.
        background_complete = resizeBackgroundImage(mActivity.getResources().getIdentifier("fullview_ok", "drawable", mActivity.getPackageName()), width, height);
        if (background_complete != null) {
            complete_button.setBackgroundDrawable(background_complete);
            complete_button.setVisibility(View.VISIBLE);
        }else{
            complete_button.setVisibility(View.GONE);
        }

        background_cancel = resizeBackgroundImage(mActivity.getResources().getIdentifier("fullview_cancel", "drawable", mActivity.getPackageName()), width, height);
        if (background_cancel != null) {
            cancel_button.setBackgroundDrawable(background_cancel);
            cancel_button.setVisibility(View.VISIBLE);
        }else{
            cancel_button.setVisibility(View.GONE);
        }
    }

    /**
     * Paints slots 0..10, the ten number keys and the one blank of row 0.
     */
    private void setNumberButtonImages()
    {
        int[] numberQwertyImageIDs = mXKKeypadResources.getNumberQwertyImageIDs();
        int[] clickedNumberQwertyImageIDs = mXKKeypadResources.getClickedNumberQwertyImageIDs();

        int imagePos = 0;
        int keyPos   = 0;

        for (keyPos = 0; keyPos < (QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_NUMBER_BLANK_COUNT); keyPos++)
        {
            mXKKeyList.get(keyPos).setSymbolMode(mSymbolMode);

            if (mXKKeyList.get(keyPos).getIndex() == -1)
            {
                // A blank uses the shared logo drawable when one was supplied, otherwise the
                // resource blank image scaled to key size.
                Drawable blankImage = mXKBlankLogoImage;

                if (blankImage == null)
                {
                    blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
                }

                // With no image at all the blank key still gets an explicit key size so the row
                // keeps its shape.
                if(blankImage == null)
                {
                    mXKKeyList.get(keyPos).setWidth(mXKKeyWidth);
                    mXKKeyList.get(keyPos).setHeight(mXKKeyHeight);
                }

                mXKKeyList.get(keyPos).setBackgroundDrawable(blankImage);

                // Blank keys carry no accessibility description.
                mXKKeyList.get(keyPos).setContentDescription(null);
            }
            else
            {
                // imagePos advances only on keys that are not blank: with a blank at slot 4, slot
                // 5 gets image 4 and text 4.
                Drawable numberImage = resizeBackgroundImage(numberQwertyImageIDs[imagePos], mXKKeyWidth, mXKKeyHeight);

                mXKKeyList.get(keyPos).setBackgroundDrawable(numberImage);
                mXKKeyList.get(keyPos).setClickedImageID(clickedNumberQwertyImageIDs[imagePos]);
                mXKKeyList.get(keyPos).setContentDescription(mXKKeypadIndexText[imagePos]);

                imagePos++;
            }

            // The popup is rebuilt from the key's current pressed image; blank keys get one too,
            // but the touch handler checks the index before showing it.
            setPopupWindow(mXKKeyList.get(keyPos));
        }
    }

    /**
     * Paints slots 11..41 with the 26 letters and 5 blanks, lowercase or uppercase according to
     * mShiftMode.
     */
    private void setCharacterButtonImages()
    {
        int[] qwertyImageIDs = null;
        int[] clickedQwertyImageIDs = null;

        int imagePos = 0;
        int keyPos   = 0;
        int textPos  = 0;

        if(mShiftMode)
        {
            qwertyImageIDs = mXKKeypadResources.getUpperQwertyImageIDs();
            clickedQwertyImageIDs = mXKKeypadResources.getClickedUpperQwertyImageIDs();

            // Uppercase descriptions start at 10 + 26 = 36, after the numbers and the lowercase
            // block; lowercase ones start at 10.
            textPos = QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_QWERTY_KEY_COUNT;
        }
        else
        {
            qwertyImageIDs = mXKKeypadResources.getLowerQwertyImageIDs();
            clickedQwertyImageIDs = mXKKeypadResources.getClickedLowerQwertyImageIDs();

            textPos = QWERTY_KEYPAD_NUMBER_KEY_COUNT;
        }

        for (keyPos = (QWERTY_KEYPAD_NUMBER_KEY_COUNT + QWERTY_KEYPAD_NUMBER_BLANK_COUNT); keyPos < (QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_BLANK_COUNT); keyPos++)
        {
            mXKKeyList.get(keyPos).setShiftMode(mShiftMode);
            mXKKeyList.get(keyPos).setSymbolMode(mSymbolMode);

            if (mXKKeyList.get(keyPos).getIndex() == -1)
            {
                Drawable blankImage = this.mXKBlankLogoImage;

                if (blankImage == null)
                {
                    blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
                }

                if(blankImage == null)
                {
                    mXKKeyList.get(keyPos).setWidth(mXKKeyWidth);
                    mXKKeyList.get(keyPos).setHeight(mXKKeyHeight);
                }

                mXKKeyList.get(keyPos).setBackgroundDrawable(blankImage);
                mXKKeyList.get(keyPos).setContentDescription(null);
            }
            else
            {
                Drawable qwertyImage = resizeBackgroundImage(qwertyImageIDs[imagePos], mXKKeyWidth, mXKKeyHeight);

                mXKKeyList.get(keyPos).setBackgroundDrawable(qwertyImage);
                mXKKeyList.get(keyPos).setClickedImageID(clickedQwertyImageIDs[imagePos]);
                mXKKeyList.get(keyPos).setContentDescription(mXKKeypadIndexText[textPos]);

                imagePos++;
                textPos++;
            }

            setPopupWindow(mXKKeyList.get(keyPos));
        }
    }

    /**
     * Paints slots 0..41 with the 32 symbols and 10 blanks; descriptions start at 10 + 26*2 = 62.
     */
    private void setSymbolButtonImages()
    {
        int[] symbolImageIDs = mXKKeypadResources.getSymbolImageIDs();
        int[] clickedSymbolImageIDs = mXKKeypadResources.getClickedSymbolImageIDs();

        int imagePos = 0;
        int keyPos   = 0;
        int textPos  = QWERTY_KEYPAD_NUMBER_KEY_COUNT + (QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2);


        for (keyPos = 0; keyPos < (QWERTY_KEYPAD_SYMBOL_KEY_COUNT + QWERTY_KEYPAD_SYMBOL_BLANK_COUNT); keyPos++)
        {
            mXKKeyList.get(keyPos).setSymbolMode(mSymbolMode);

            if (mXKKeyList.get(keyPos).getIndex() == -1)
            {
                Drawable blankImage = this.mXKBlankLogoImage;

                if (blankImage == null)
                {
                    blankImage = resizeBackgroundImage(mXKKeypadResources.getBlankImageID(), mXKKeyWidth, mXKKeyHeight);
                }

                if(blankImage == null)
                {
                    mXKKeyList.get(keyPos).setWidth(mXKKeyWidth);
                    mXKKeyList.get(keyPos).setHeight(mXKKeyHeight);
                }

                mXKKeyList.get(keyPos).setBackgroundDrawable(blankImage);
                mXKKeyList.get(keyPos).setContentDescription(null);
            }
            else
            {
                Drawable symbolImage = resizeBackgroundImage(symbolImageIDs[imagePos], mXKKeyWidth, mXKKeyHeight);

                mXKKeyList.get(keyPos).setBackgroundDrawable(symbolImage);
                mXKKeyList.get(keyPos).setClickedImageID(clickedSymbolImageIDs[imagePos]);
                mXKKeyList.get(keyPos).setContentDescription(mXKKeypadIndexText[textPos]);

                imagePos++;
                textPos++;
            }

            setPopupWindow(mXKKeyList.get(keyPos));
        }
    }

    /**
     * Function images are scaled to the span each button covers: n keys plus n - 1 gaps.
     */
    private void setFunctionButtonImages()
    {
        Drawable buttonImage = null;

        // Refresh and symbol span two keys and one gap: 87*2 + 10 = 184 px with the earlier sizes.
        int buttonWidth = (mXKKeyWidth * 2) + (mXKKeyWidthMargin);

        buttonImage = resizeBackgroundImage(mXKKeypadResources.getRefreshImageID(), buttonWidth, mXKKeyHeight);
        mRefreshButton.setBackgroundDrawable(buttonImage);
        mRefreshButton.setContentDescription("리프레쉬");

        buttonImage = resizeBackgroundImage(mXKKeypadResources.getSymbolImageID(), buttonWidth, mXKKeyHeight);
        mSymbolButton.setBackgroundDrawable(buttonImage);
        mSymbolButton.setContentDescription("특수문자 전환");

        // Complete spans three keys: 87*3 + 20 = 281 px.
        buttonWidth = (mXKKeyWidth * 3) + (mXKKeyWidthMargin * 2);

        buttonImage = resizeBackgroundImage(mXKKeypadResources.getCloseImageID(), buttonWidth, mXKKeyHeight);
        mCompleteButton.setBackgroundDrawable(buttonImage);
        mCompleteButton.setContentDescription("엔터");

        // Space spans four keys: 87*4 + 30 = 378 px, so row 4 totals 2 + 2 + 4 + 3 = 11 columns.
        buttonWidth = (mXKKeyWidth * 4) + (mXKKeyWidthMargin * 3);

        buttonImage = resizeBackgroundImage(mXKKeypadResources.getSpaceImageID(), buttonWidth, mXKKeyHeight);
        mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX).setBackgroundDrawable(buttonImage);
        mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX).setClickedImageID(mXKKeypadResources.getClickedSpaceImageID());
        mXKKeyList.get(QWERTY_KEYPAD_SPACE_INDEX).setContentDescription("스페이스");

        // Shift and delete take one column each, so row 3 totals 1 + 9 + 1 = 11.
        buttonImage = resizeBackgroundImage(mXKKeypadResources.getShiftImageID(), mXKKeyWidth, mXKKeyHeight);
        mShiftButton.setBackgroundDrawable(buttonImage);
        mShiftButton.setContentDescription("대소문자 전환");

        buttonImage = resizeBackgroundImage(mXKKeypadResources.getDeleteImageID(), mXKKeyWidth, mXKKeyHeight);
        mDeleteButton.setBackgroundDrawable(buttonImage);
        mDeleteButton.setContentDescription("백스페이스");
    }

    /**
     * Decodes a drawable resource as ARGB_8888 and scales it to exactly width by height with
     * filtering, ignoring its aspect ratio.
     */
    private Drawable resizeBackgroundImage(int imageID, int width, int height)
    {
        BitmapDrawable background = null;

        try
        {
            BitmapFactory.Options opts = new BitmapFactory.Options();

            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

            Bitmap resizedBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(mActivity.getResources(), imageID, opts), width, height, true);

            background = new BitmapDrawable(mActivity.getResources(), resizedBitmap);
        }
        catch(IllegalArgumentException e)
        {
            background = null;
        }
        catch(NullPointerException e)
        {
            background = null;
        }

        return background;
    }

    /**
     * Re-randomises which slots are blank in each layer and gives every key its lowercase,
     * uppercase and symbol index values from numberIndex.
     */
    private void setQwertyKeyIndex(int[] numberIndex)
    {
        int[] qwertyTmpPos1 = new int[QWERTY_KEYPAD_BLANK_COUNT];
        int[] qwertyTmpPos2 = new int[QWERTY_KEYPAD_SYMBOL_BLANK_COUNT];

        XKKeyButton currentKey = null;


        int keyPos = 0;

        // Every key is reset before new blanks and indices are applied.
        for (keyPos = 0; keyPos < mXKKeyList.size(); keyPos++)
        {
            currentKey = mXKKeyList.get(keyPos);
            currentKey.initKeyButton();
        }

        // The interface's random source is initialised before any draw.
        mXKKeypadInterface.initRandom();

        // Normal layer: one blank in row 0 (slots 0..10), one in row 1 (11..21), two in row 2
        // (22..32) and two in row 3 (33..41), leaving 10 number keys and 11 + 11 + 9 - 5 = 26
        // letter keys.
        qwertyTmpPos1[0] = mXKKeypadInterface.getRandom(0, 10);
        qwertyTmpPos1[1] = mXKKeypadInterface.getRandom(11, 21);
        qwertyTmpPos1[2] = mXKKeypadInterface.getRandom(22, 32);

        // Redrawing until the value differs guarantees two distinct blanks in the same row.
        do
        {
            qwertyTmpPos1[3] = mXKKeypadInterface.getRandom(22, 32);
        }
        while(qwertyTmpPos1[3] == qwertyTmpPos1[2]);

        qwertyTmpPos1[4] = mXKKeypadInterface.getRandom(33, 41);

        do
        {
            qwertyTmpPos1[5] = mXKKeypadInterface.getRandom(33, 41);
        }
        while(qwertyTmpPos1[5] == qwertyTmpPos1[4]);

        // Symbol layer: one blank in row 0 and three in each of rows 1..3, 10 in all, leaving 42 -
        // 10 = 32 symbol keys.
        qwertyTmpPos2[0] = mXKKeypadInterface.getRandom(0, 10);
        qwertyTmpPos2[1] = mXKKeypadInterface.getRandom(11, 21);

        do
        {
            qwertyTmpPos2[2] = mXKKeypadInterface.getRandom(11, 21);
        }
        while (qwertyTmpPos2[2] == qwertyTmpPos2[1]);

        do
        {
            qwertyTmpPos2[3] = mXKKeypadInterface.getRandom(11, 21);
        }
        while ((qwertyTmpPos2[3] == qwertyTmpPos2[1]) || (qwertyTmpPos2[3] == qwertyTmpPos2[2]));

        qwertyTmpPos2[4] = mXKKeypadInterface.getRandom(22, 32);

        do
        {
            qwertyTmpPos2[5] = mXKKeypadInterface.getRandom(22, 32);
        }
        while (qwertyTmpPos2[5] == qwertyTmpPos2[4]);

        do
        {
            qwertyTmpPos2[6] = mXKKeypadInterface.getRandom(22, 32);
        }
        while ((qwertyTmpPos2[6] == qwertyTmpPos2[4]) || (qwertyTmpPos2[6] == qwertyTmpPos2[5]));

        qwertyTmpPos2[7] = mXKKeypadInterface.getRandom(33, 41);

        do
        {
            qwertyTmpPos2[8] = mXKKeypadInterface.getRandom(33, 41);
        }
        while(qwertyTmpPos2[8] == qwertyTmpPos2[7]);

        do
        {
            qwertyTmpPos2[9] = mXKKeypadInterface.getRandom(33, 41);
        }
        while ((qwertyTmpPos2[9] == qwertyTmpPos2[7]) || (qwertyTmpPos2[9] == qwertyTmpPos2[8]));

        // Starts at the first symbol entry, 10 + 26*2 = 62; after the 32 symbol keys it has
        // reached 94, the last of the 95 entries.
        int tmpSymbolIndex = QWERTY_KEYPAD_NUMBER_KEY_COUNT + (QWERTY_KEYPAD_QWERTY_KEY_COUNT * 2);
        // Walks entries 0..35 over the 36 keys of the normal layer that are not blank.
        int tmpLo = 0;

        // the space key keeps the upper index left by the previous key
        int up = 0;

        // Runs over all 43 slots, including space at slot 42.
        for (keyPos = 0; keyPos < (QWERTY_KEYPAD_KEY_COUNT + QWERTY_KEYPAD_FUNCTION_KEY_COUNT + 1); keyPos++)
        {
            int lo = -1;
            int sy = -1;

            if(isBlankIndex(qwertyTmpPos1, qwertyTmpPos1.length, keyPos))
            {
                lo = -1;
                up = -1;
            }
            else
            {
                // Space takes the entry at tmpSymbolIndex, 94 after the symbol keys, without
                // advancing tmpLo.
                if (keyPos == 42)
                {
                    lo = numberIndex[tmpSymbolIndex];
                }
                else
                {
                    // The uppercase value sits 26 entries after the lowercase one: the first
                    // letter key takes entry 10 for lo and entry 36 for up.
                    lo = numberIndex[tmpLo];
                    up = numberIndex[tmpLo + QWERTY_KEYPAD_QWERTY_KEY_COUNT];

                    tmpLo++;
                }
            }

            // The symbol layer's blanks come from a separate set, so a key can be blank in one
            // layer and live in the other.
            if(isBlankIndex(qwertyTmpPos2, qwertyTmpPos2.length, keyPos))
            {
                sy = -1;
            }
            else
            {
                sy = numberIndex[tmpSymbolIndex];
                tmpSymbolIndex++;
            }

            mXKKeyList.get(keyPos).setIndex(lo, up, sy);
        }
    }

    /**
     * Recomputes key sizes with the same formulas as initKeypadButton (keep them in sync), updates
     * the existing layout params in place and repaints so bitmaps and popups match the new size;
     * requires initKeypad and makeXKKeypadIndex first.
     */
    public void changeConfiguration()
    {
        DisplayMetrics dm = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        int deviceWidth = dm.widthPixels;
        int deviceHeight = dm.heightPixels;

        mXKKeyWidthMargin  = (int)(deviceWidth * 1.0f) / 100;
        mXKKeyHeightMargin = (int)(deviceHeight * 0.5f) / 100;

        mXKKeypadHeight = (int)(deviceHeight * 38) / 100;

        mXKKeyHeight = (mXKKeypadHeight - ((mKeypadRowCount + 1) * mXKKeyHeightMargin)) / mKeypadRowCount;
        mXKKeyWidth  = (deviceWidth - ((mKeypadColumnCount + 1) * mXKKeyWidthMargin)) / mKeypadColumnCount;

        int layoutPos = 0;
        int buttonPos = 0;

        LinearLayout targetLayout = null;
        RelativeLayout.LayoutParams relativeParams = null;

        for (layoutPos = 0; layoutPos < mKeypadLayoutList.size(); layoutPos++)
        {
            targetLayout = mKeypadLayoutList.get(layoutPos);

            // Rows were created with RelativeLayout params in initKeypad, so this cast holds.
            relativeParams = (RelativeLayout.LayoutParams)targetLayout.getLayoutParams();
            relativeParams.topMargin = mXKKeyHeightMargin;

            targetLayout.setLayoutParams(relativeParams);

            if (layoutPos == (mKeypadRowCount - 1))
            {
                targetLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, mXKKeyHeightMargin);
            }
            else
            {
                targetLayout.setPadding(mXKKeyWidthMargin, 0, mXKKeyWidthMargin, 0);
            }
        }

        XKKeyButton targetButton = null;
        LinearLayout.LayoutParams buttonParams = null;

        for (buttonPos = 0; buttonPos < mXKKeyList.size(); buttonPos++)
        {
            targetButton = mXKKeyList.get(buttonPos);
            buttonParams = (LinearLayout.LayoutParams)targetButton.getLayoutParams();

            buttonParams.height = mXKKeyHeight;

            // Same margin rule as initKeypadButton: zero for slots 0, 11, 22, 33 and for space.
            if (((buttonPos % mKeypadColumnCount) == 0) || (buttonPos == 42))
            {
                buttonParams.leftMargin = 0;
            }
            else
            {
                buttonParams.leftMargin = mXKKeyWidthMargin;
            }

            targetButton.setLayoutParams(buttonParams);
        }

        // Each function button gets a new height and only the margin it was created with; the
        // other margin is left as is.
        buttonParams = (LinearLayout.LayoutParams)mRefreshButton.getLayoutParams();

        buttonParams.height      = mXKKeyHeight;
        buttonParams.rightMargin = mXKKeyWidthMargin;

        mRefreshButton.setLayoutParams(buttonParams);

        buttonParams = (LinearLayout.LayoutParams)mShiftButton.getLayoutParams();

        buttonParams.height      = mXKKeyHeight;
        buttonParams.rightMargin = mXKKeyWidthMargin;

        mShiftButton.setLayoutParams(buttonParams);

        buttonParams = (LinearLayout.LayoutParams)mSymbolButton.getLayoutParams();

        buttonParams.height      = mXKKeyHeight;
        buttonParams.rightMargin = mXKKeyWidthMargin;

        mSymbolButton.setLayoutParams(buttonParams);

        buttonParams = (LinearLayout.LayoutParams)mDeleteButton.getLayoutParams();

        buttonParams.height      = mXKKeyHeight;
        buttonParams.leftMargin  = mXKKeyWidthMargin;

        mDeleteButton.setLayoutParams(buttonParams);

        buttonParams = (LinearLayout.LayoutParams)mCompleteButton.getLayoutParams();

        buttonParams.height      = mXKKeyHeight;
        buttonParams.leftMargin  = mXKKeyWidthMargin;

        mCompleteButton.setLayoutParams(buttonParams);

        // Repainting rescales every bitmap and rebuilds every popup at the new key size.
        setXKKeypadButtonImage();
    }

    /**
     * Linear search over the first blankIndexCount entries; true as soon as one equals keyPos.
     */
    private boolean isBlankIndex(int[] blankIndex, int blankIndexCount, int keyPos)
    {
        boolean isBlankIndex = false;

        for(int i = 0 ; i < blankIndexCount; i++)
        {
            if(blankIndex[i] == keyPos)
            {
                isBlankIndex = true;
                break;
            }
        }

        return isBlankIndex;
    }

    /**
     * Returns 0 on success, otherwise the interface's code; on failure it returns before the keys
     * and texts change, although mXKKeypadIndex has already been replaced.
     */
    public int makeXKKeypadIndex()
    {
        // 95 = 10 numbers + 26 lowercase + 26 uppercase + 32 symbols + 1 space, matching the
        // offsets used by setQwertyKeyIndex and the image setters.
        mXKKeypadIndex = new int[95];

        int ret = 0;

        String e2eURL = mXKEditText.getE2EURL();

        // A non-null E2E URL selects the E2E variant of index creation; both fill the same array.
        if(e2eURL != null) {
            ret =  mXKKeypadInterface.makeIndexE2E(mXKKeypadIndex, mXKKeypadIndex.length, 1, e2eURL);
        } else {
            ret = mXKKeypadInterface.makeIndex(mXKKeypadIndex, mXKKeypadIndex.length, 1);
        }

        if( ret != 0)
            return ret;

        setQwertyKeyIndex(mXKKeypadIndex);

        // Texts share their positions with the index entries.
        mXKKeypadIndexText = new String[mXKKeypadIndex.length];

        ret = mXKKeypadInterface.getIndexText(mXKKeypadIndexText, mXKKeypadIndex.length, 1);

        return ret;
    }

    /**
     * Stops the preview timer so no reset is posted to a finishing Activity, ends the E2E session
     * timer when one runs, and finishes with RESULT_OK carrying the Activity's own launch intent.
     */
    private void inputComplete()
    {
        String e2eURL = mXKEditText.getE2EURL();

        if (mInputKeyTimer != null)
        {
            mInputKeyTimer.cancel();
            mInputKeyTimer.purge();

            mInputKeyTimer = null;
        }

        if (mXKKeypadTopLayout != null && e2eURL != null) mXKKeypadTopLayout.endSessionTimer();

        Intent intent = mActivity.getIntent();
        mActivity.setResult(Activity.RESULT_OK, intent);

        mActivity.finish();
    }

    /**
     * Same shutdown as inputComplete, but the interface's input is cleared first and the result is
     * RESULT_CANCELED.
     */
    private void inputCancel()
    {
        if (mInputKeyTimer != null)
        {
            mInputKeyTimer.cancel();
            mInputKeyTimer.purge();

            mInputKeyTimer = null;
        }

        mXKKeypadInterface.clearIndex();

        if(mXKKeypadTopLayout != null && mXKEditText.getE2EURL() != null) mXKKeypadTopLayout.endSessionTimer();

        Intent intent = mActivity.getIntent();
        mActivity.setResult(Activity.RESULT_CANCELED, intent);
        mActivity.finish();
    }

    /**
     * 38% of the display height as of the last initKeypad or changeConfiguration.
     */
    public int getXKKeypadHeight()
    {
        return mXKKeypadHeight;
    }

    /**
     * Rows carry RelativeLayout params with BELOW rules, so the caller is expected to add them to
     * a RelativeLayout.
     */
    public ArrayList<LinearLayout> getXKKeypadLayoutList()
    {
        return mKeypadLayoutList;
    }

    public void setXKEditText(XKEditText xkEditText)
    {
        this.mXKEditText = xkEditText;
    }

    /**
     * Use this overload for view type 1, whose key, delete and refresh handlers write the mask
     * into the second field; with the one-argument form it stays null.
     */
    public void setXKEditText(XKEditText xkEditText, EditText e2eEditText)
    {
        this.mXKEditText = xkEditText;
        this.mDummyEditText = e2eEditText;
    }

    /**
     * Must be set before initKeypad, which hands it to XKKeypadInterface; key presses and
     * session-timer refreshes also read it.
     */
    public void setXKCoreWrapper(XKCoreWrapper xkCoreWrapper) { this.mXKCoreWrapper = xkCoreWrapper; }

    /**
     * Takes effect at the next repaint, and the one drawable is shared by every blank key.
     */
    public void setXKBlankLogoImage(Drawable blankLogoImage) {
        this.mXKBlankLogoImage = blankLogoImage;
    }
}
