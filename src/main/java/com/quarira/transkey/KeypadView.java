/*
 * Builds an on-screen keypad view whose character keys are laid out from a fixed code table with
 * blank dummy keys inserted at random positions, and reports key presses to an
 * IKeypadActionListener. Each constructor stores layout options and calls initKeypad. initKeypad
 * fills keyChars, places the blanks through initReArrange, inflates the row layout and calls
 * createKeyboardLayOut. createKeyboardLayOut first runs DetectResolution to compute scaleRate,
 * gaps and column edges. It then adds one KeyButton per keyChars entry to four rows plus a bottom
 * row of special keys, and registers each character key's computed rectangle in keyButtons. In
 * touch mode 0, onInterceptTouchEvent hit-tests those rectangles to drive the popup and key
 * callbacks; in other modes click listeners call onKey, and Utils stores the blank positions so a
 * later keypad can replay them.
 */
package com.quarira.transkey;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The KeypadView which will be popped up for users to input texts or numbers
 * securely.
 */
public class KeypadView extends RelativeLayout implements View.OnClickListener,
		View.OnTouchListener {

	public static final String LABEL_SPACE_NUMPAD = "";
	public static final String LABEL_BLACK_ALT = "";
	public static final String LABEL_WHITE_L_SHIFT = "";
	public static final String LABEL_NUMPAD = "";
	private static final String LABEL_WHITE_SHIFT = "";
	public static final String LABEL_WHITE_BACK_SPACE = "";
	public static final String LABEL_LG_BACK = "";
	private static final String LABEL_LG_ENTER = "";
	public static final String LABEL_WHITE_BK_SPACE = "";
	public static final String LABEL_BLACK_BKSPACE = "";
	public static final String LABEL_WHITE_ALT = "";
	public static final String LABEL_WHITE_ENTER = "";
	public static final String LABEL_WHITE_BACKSPACE_UP = "";
	public static final String LABEL_SPACE_KEY = "";
	public static final String LABEL_BLACK_L_SHIFT = "";
	public static final String LABEL_RED_BACKSPACE_UP = "";
	public static final String LABEL_BLACK_BACK = "";
	public static final String LABEL_BLACK_SHIFT = "";
	public static final String LABEL_WHITE_BK_SP = "";
	public static final String LABEL_BLACK_ENTER = "";

	/**
	 * Alt keycode.
	 */
	public final static int KEY_ALT = -6;
	/**
	 * Enter keycode.
	 */
	public final static int KEY_ENTER = -5;
	/**
	 * Space keycode.
	 */
	public final static int KEY_SPACE = -4;
	/**
	 * Space touch keycode.
	 */
	public final static int KEY_SPACE_TOUCH = -9;
	/**
	 * Symbol keycode.
	 */
	public final static int KEY_SYMBOL = -3;
	/**
	 * Switch keycode.
	 */
	public final static int KEY_SWITCH = -2;
	/**
	 * Shift and alt keycode.
	 */
	public final static int KEY_SHIFT_ALT = -1;
	/**
	 * Shift keycode.
	 */
	public final static int KEY_SHIFT = -7;
	/**
	 * Done keycode.
	 */
	public final static int KEY_DONE = -10;
	/**
	 * Backspace keycode.
	 */
	public final static int KEY_BACKSPACE = -8;

	/**
	 * Keypad type codes as used here: TYPE_FOUR selects numberKeyCodes and the four-column number
	 * layout, and TYPE_FIVE through TYPE_NINE select textKeyCodes, symbolKeyCodes, punctKeyCodes,
	 * extraKeyCodes and specialKeyCodes in initKeypad. TYPE_TWO and TYPE_THREE appear only in
	 * choosing where blank positions are saved and loaded.
	 */
	public static final int TYPE_FOUR = 4;
	public static final int TYPE_FIVE = 5;
	public static final int TYPE_SIX = 6;
	public static final int TYPE_SEVEN = 7;
	public static final int TYPE_EIGHT = 8;
	public static final int TYPE_NINE = 9;
	public static final int FLAG_ONE = 1;
	public static final int STATE_ONE = 1;
	public static final int TYPE_ONE = 1;
	public static final int STATE_TWO = 1;
	public static final int TYPE_TWO = 2;
	public static final int STATE_THREE = 1;
	public static final int TYPE_THREE = 3;
	public static final int STATE_FOUR = 2;
	public static final int STATE_FOUR_A = 0;
	public static final int TYPE_FOUR_B = 4;
	public static final int STATE_FIVE = 3;
	public static final int TYPE_FOUR_A = 4;
	public static final int CODE_ZERO_A = 0;
	public static final int CODE_ZERO_B = 0;
	public static final int CODE_ZERO_C = 0;
	public static final int CODE_ZERO_D = 0;

	/**
	 * Static and shared by all instances. With the starting value 2, neither early-return check in
	 * createKeyboardLayOut fires, and neither the 480/800 fixed width in DetectResolution nor the
	 * done-key skip applies, because all of these need 0 or 1.
	 */
	protected static int galaxyTabSupport = 2;

	/**
	 * Row view-id names, resolved through resources.getIdentifier. Entries 0 to 3 are the
	 * character rows filled by the loop in createKeyboardLayOut, and entry 4 is the bottom row of
	 * special keys that getSpaceKey also scans.
	 */
	static final String[] rowIds = { PrefStrings.decode(""), PrefStrings.decode(""),
			PrefStrings.decode(""), PrefStrings.decode(""), PrefStrings.decode("") };

	/**
	 * Per-type key tables. initKeypad casts each entry to a char and appends it to keyChars, and
	 * createKeyboardLayOut uses the selected table's length as keyCount, the number of non-blank
	 * keys to place.
	 */
	public static int[] numberKeyCodes = {};
	public static int[] textKeyCodes = {};
	public static int[] symbolKeyCodes = {};
	public static int[] punctKeyCodes = {};
	public static int[] extraKeyCodes = {};
	public static int[] specialKeyCodes = {};

	static String spaceKeyNameNumpad = "";
	static String spaceKeyNameText = "";

	/**
	 * Indexes into keyPrefixes. A key's drawable name is the chosen prefix followed by a number,
	 * such as the letter offset for letters or the placement index for digits.
	 */
	static int lowerPrefixIndex = 0;
	static int upperPrefixIndex = 1;
	static int digitPrefixIndex = 2;
	static int symbolPrefixIndex = 3;
	static int numpadPrefixIndex = 4;
	static int defaultPrefixIndex = 5;
	static int specialPrefixIndex = 6;
	static String[] keyPrefixes = { PrefStrings.decode(""), PrefStrings.decode(""), PrefStrings.decode(""),
			PrefStrings.decode(""), PrefStrings.decode(""), PrefStrings.decode(""), PrefStrings.decode("") };
	/**
	 * Filled once when the class is initialized, so it holds the lengths the five tables had at
	 * that moment; reassigning a table later does not change these values.
	 */
	static int[] keyTableSizes = { KeypadView.textKeyCodes.length, KeypadView.symbolKeyCodes.length,
			KeypadView.punctKeyCodes.length, KeypadView.extraKeyCodes.length, KeypadView.specialKeyCodes.length };

	/**
	 * The layouts for the text keypad.
	 */
	static final int[][] defaultLayout = {
			{ 1, KEY_ALT }, { 0, KEY_BACKSPACE }, { 3, KEY_SHIFT_ALT },
			{ 2, KEY_SWITCH }, { 4, KEY_SPACE },
			{ 9, KEY_DONE }, { 5, KEY_ENTER },
	};

	/**
	 * The layouts for the symbol keypad.
	 */
	static final int[][] symbolLayout = {
			{ 1, KEY_ALT }, { 0, KEY_BACKSPACE }, { 3, KEY_SHIFT_ALT },
			{ 7, KEY_SYMBOL }, { 4, KEY_SPACE },
			{ 9, KEY_DONE }, { 5, KEY_ENTER },
	};

	/**
	 * The layouts for the number keypad.
	 */
	static final int[][] numberLayout = {
			{ 0, KEY_BACKSPACE },
			{ 9, KEY_DONE }, { 5, KEY_ENTER },
	};

	/**
	 * Each entry, like those in the tables above, is {image index, key code}: the image index is
	 * appended to a key prefix to form a drawable name, and the code goes to the KeyButton. When
	 * the fourth character row reaches both its first and ninth slot, it places the first two
	 * entries itself, so the bottom-row loop starts after them.
	 */
	static final int[][] textLayout = {
		{ 1, KEY_ALT }, { 0, KEY_BACKSPACE }, { 3, KEY_SHIFT_ALT }, { 2, KEY_SWITCH }, { 4, KEY_SPACE },
	};

	static final int[][] tabletSymbolLayout = {
		{ 1, KEY_ALT }, { 0, KEY_BACKSPACE }, { 3, KEY_SHIFT_ALT }, { 7, KEY_SYMBOL }, { 4, KEY_SPACE },
	};

	/**
	 * A table with no entries, so the bottom-row loop in createKeyboardLayOut has nothing to
	 * iterate for the tablet number pad.
	 */
	static final int[][] emptyLayout = new int[0][];

	/**
	 * Built by DetectResolution: key n (from 1) maps to the right edge of column n, which is n key
	 * widths plus n-1 gaps. snapToGrid rounds key widths onto these edges.
	 */
	Map<Integer, Integer> columnOffsets;

	/**
	 * The Key listener.
	 */
	IKeypadActionListener keyListener;

	/**
	 * Root view inflated in initKeypad and added as this layout's child; the row LinearLayouts are
	 * found inside it by id.
	 */
	View keypadRoot;

	private int specialBgPressed;

	LayoutInflater inflater;
	Resources resources;

	/**
	 * Selects the code table, the layout tables, the save slot for blank positions and the
	 * number-pad sizing. initKeypad sets it before any layout work.
	 */
	public int keypadType;

	private int keyBgDefault;
	private int specialBg;
	private int keyBgPressed;

	String packageName;

	private int keyBgAlt;

	/**
	 * Replaced with a fresh instance each time DetectResolution runs. createKeyboardLayOut and
	 * KeyInfoAddList read its orientation and device fields, so DetectResolution must have run
	 * first.
	 */
	PrefStrings deviceProfile;

	/**
	 * The Key details map.
	 */
	Map<Integer, Object> keyButtons = new HashMap<Integer, Object>();

	/**
	 * Scaled size of a character key, taken from the first key registered by KeyInfoAddList and
	 * reused for every later key's rectangle; zero means not measured yet.
	 */
	int keyImageWidth = 0;
	int keyImageHeight = 0;
	/**
	 * Scaled width of the leading special key on the fourth row. KeyInfoAddList compares it with
	 * keyImageWidth to decide how many columns that row's character keys shift right.
	 */
	int spaceWidth = 0;

	/**
	 * Last touch position, in this view's coordinates, as read by onInterceptTouchEvent.
	 */
	int touchX = 0;
	int touchY = 0;

	/**
	 * Character code of the key under the finger. lastKeyCode keeps the previous one so the popup
	 * is redrawn only when the finger reaches a different key, and both reset to 0 on release or
	 * when no key is hit.
	 */
	int lastKeyCode = 0;
	int currentKeyCode = 0;

	/**
	 * When true, initReArrange ignores saved blank positions and generates new ones; every call
	 * clears it.
	 */
	boolean reArrangePending = false;
	/**
	 * Controls whether the number pad's bottom row includes the done key and which image name the
	 * number pad's backspace uses.
	 */
	boolean showNumpadDone = false;

	/**
	 * Extra bottom margin for the fourth row in portrait. createKeyboardLayOut clamps it to the
	 * range -5 to 50 and writes the clamped value back here.
	 */
	private int bottomOffset = 0;
	/**
	 * Added to every row's top margin in portrait, and added once per row, up to and including the
	 * key's own row, to KeyInfoAddList's y position.
	 */
	private int topGap = 0;
	/**
	 * Added to the first row's top margin and to every registered key's y position, so the hit
	 * rectangles move with the rows.
	 */
	private int headerOffset = 0;
	private boolean descriptive = false;
	private boolean secondaryFlag = false;

	/**
	 * When true, the switch key gets no pressed-state image.
	 */
	boolean disableSwitchPressed = false;
	/**
	 * When true, the special keys built in createKeyboardLayOut have their view click sound turned
	 * off.
	 */
	boolean soundEffectsEnabled = false;

	/**
	 * 0 gives character keys a touch listener; any other value gives them a click listener. 1 also
	 * gives them pressed-state backgrounds and makes onInterceptTouchEvent skip its own
	 * hit-testing, which still runs for values other than 1.
	 */
	int touchMode = 0;
	/**
	 * Number of blank keys to insert into keyChars; initKeypad overwrites this default of 4 with
	 * the constructor argument.
	 */
	int keyDummyLength = 4;

	/**
	 * Screen size and density copied from deviceProfile by DetectResolution. A zero width or
	 * height skips the fourth row's bottom-offset handling.
	 */
	int screenWidth = 0;
	int screenHeight = 0;
	float scaleRateBase = 0;
	float density = 1;

	/**
	 * Base y offset added to every registered key's y position in KeyInfoAddList.
	 */
	int startX = 0;
	/**
	 * Layout metrics computed by DetectResolution: keyTopMargin is the vertical gap, keyLeftStart
	 * the centred left inset, and keyGap, keyGapNumpad and keyGapRow the horizontal gaps, which
	 * are all equal after DetectResolution.
	 */
	int keyTopMargin = 0;
	int keyLeftStart = 0;
	int keyGap = 0;
	int keyGapNumpad = 0;
	int keyGapRow = 0;
	int keyPadding = 0;
	int specialKeyFlag = 0;
	boolean shuffleFlag = false;
	/**
	 * Chooses the alternative image name for the fourth row's leading key on TYPE_SIX and
	 * TYPE_EIGHT.
	 */
	boolean altSpaceLabel = false;
	/**
	 * Selects the tablet layout tables, leaves enter, done and backspace out of the bottom row,
	 * and changes several image names.
	 */
	boolean tabletLayout = false;
	/**
	 * Chooses which suffix createKeyboardLayOut appends to certain bottom-row image names. Values
	 * 1 to 7 each have one, and any other value adds none.
	 */
	int shiftState = 0;

	/**
	 * Key slots per character row for text-style keypads; the number pad uses tabletRows (4)
	 * instead.
	 */
	private final int rowLimit = 11;
	private final int columnMargin = 4;
	private final int columnCount = 3;
	private final int rowCount = 4;
	private final int maxRows = 7;
	/**
	 * Used both as the number pad's keys per row and, minus one, as the index of the fourth
	 * character row.
	 */
	private final int tabletRows = 4;
	private final int tabletColumns = 4;
	private final int keyRowSpan = 12;
	private final int spanH = 4;
	private final int spanV = 3;
	private final int spanV2 = 4;

	/**
	 * Ratio from a key image's intrinsic width to its on-screen width, set by DetectResolution.
	 * Every key width, height and hit rectangle is multiplied by it.
	 */
	private float scaleRate = 0;
	/**
	 * Ordered labels for the character rows, where ' ' marks a blank dummy key. initKeypad
	 * replaces this buffer, initReArrange and copySpaces insert the blanks, and
	 * createKeyboardLayOut reads it left to right.
	 */
	StringBuffer keyChars = new StringBuffer(50);

	/**
	 * Both hold the constructor's context; appContext is the one passed to the Utils preference
	 * helpers.
	 */
	Context context;
	Context appContext;

	/**
	 * KeypadView Constructor 1.
	 */
	public KeypadView(Context context, int type, int keyDummyLength,
			int specialKeyFlag, boolean shuffleInitial,
			int keypadVerticalPos, int keyLabelGap, int keypadHeaderPos,
			boolean disableSwitchPressed, boolean soundEffects, int touchMode, int keyboardPadding, boolean descriptiveText,
			boolean visibleNumKeypad, boolean altSpecialKeyLabel, int shiftState, boolean reArrange, boolean tabletLayout, boolean showNumpadDone) {
		// Java runs the field initializers after super(context), so the assignments below override
		// those defaults; initKeypad comes last because it builds the view from these fields.
		// bottomOffset and topGap are stored 5 and 2 below the given values and keyPadding 2
		// above, so keypadVerticalPos 20 gives bottomOffset 15.
		super(context);
		this.context = context;
		appContext = context;
		this.tabletLayout = tabletLayout;
		this.bottomOffset = keypadVerticalPos - 5;
		this.disableSwitchPressed = disableSwitchPressed;
		this.topGap = keyLabelGap - 2;
		this.headerOffset = keypadHeaderPos;
		this.keyPadding = keyboardPadding + 2;
		this.descriptive = descriptiveText;
		this.secondaryFlag = visibleNumKeypad;
		this.shiftState = shiftState;
		this.altSpaceLabel = altSpecialKeyLabel;
		this.reArrangePending = reArrange;
		this.showNumpadDone = showNumpadDone;

		initKeypad(type, keyDummyLength, null, specialKeyFlag, shuffleInitial, soundEffects, touchMode);
	}

	/**
	 * KeypadView Constructor 2.
	 */
	public KeypadView(Context context, int keypadType, int keyDummyLength,
			int specialKeyFlag, boolean shuffleInitial,
			boolean soundEffects, int touchMode, int keypadHeaderPos,
			int keypadVerticalPos, boolean descriptiveText, boolean visibleNumKeypad,
			int shiftState, boolean altSpecialKeyLabel, boolean reArrange, boolean tabletLayout, boolean showNumpadDone) {

		// This form takes no padding or label-gap argument. Starting from the field defaults of 0,
		// bottomOffset becomes -5 and keyPadding 2. topGap comes from keypadHeaderPos minus 2,
		// headerOffset from keypadVerticalPos, and disableSwitchPressed keeps its default false.
		super(context);
		this.bottomOffset -= 5;
		this.keyPadding += 2;
		this.topGap = keypadHeaderPos - 2;
		this.headerOffset = keypadVerticalPos;
		this.descriptive = descriptiveText;
		this.secondaryFlag = visibleNumKeypad;
		this.shiftState = shiftState;
		this.altSpaceLabel = altSpecialKeyLabel;
		this.reArrangePending = reArrange;
		this.context = context;
		this.tabletLayout = tabletLayout;
		this.showNumpadDone = showNumpadDone;

		appContext = context;
		initKeypad(keypadType, keyDummyLength, null, specialKeyFlag, shuffleInitial, soundEffects, touchMode);
	}

	/**
	 * KeypadView Constructor 3.
	 */
	public KeypadView(Context context, int keypadType, int keyDummyLength,
			StringBuffer userMappedKeyboards,
			int specialKeyFlag, boolean shuffleInitial,
			int keypadVerticalPos, int keyLabelGap, int keypadHeaderPos,
			boolean disableSwitchPressed, boolean soundEffects, int touchMode,
			int keyboardPadding, boolean descriptiveText,
			boolean visibleNumKeypad, int shiftState,
			boolean altSpecialKeyLabel, boolean reArrange, boolean tabletLayout, boolean showNumpadDone) {

		// Same field setup as the first constructor, plus userMappedKeyboards, whose blank
		// positions initKeypad copies into keyChars after its own blanks are placed.
		super(context);

		this.context = context;
		appContext = context;
		this.tabletLayout = tabletLayout;
		this.bottomOffset = keypadVerticalPos - 5;
		this.disableSwitchPressed = disableSwitchPressed;
		this.topGap = keyLabelGap - 2;
		this.headerOffset = keypadHeaderPos;
		this.keyPadding = keyboardPadding + 2;
		this.descriptive = descriptiveText;
		this.secondaryFlag = visibleNumKeypad;
		this.shiftState = shiftState;
		this.altSpaceLabel = altSpecialKeyLabel;
		this.reArrangePending = reArrange;
		this.showNumpadDone = showNumpadDone;

		initKeypad(keypadType, keyDummyLength, userMappedKeyboards,
				specialKeyFlag, shuffleInitial, soundEffects,
				touchMode);
	}

	/**
	 * KeypadView Constructor 4.
	 */
	public KeypadView(Context context, int keypadType, int keyDummyLength,
			StringBuffer userMappedKeyboards,
			int specialKeyFlag, boolean shuffleInitial,
			boolean soundEffects, int touchMode,
			boolean descriptiveText, boolean visibleNumKeypad, int shiftState,
			boolean altSpecialKeyLabel, boolean reArrange, boolean tabletLayout, boolean showNumpadDone) {

		// With no position, gap or padding arguments, the offsets come from the field defaults:
		// bottomOffset -5, keyPadding 2, topGap -2 and headerOffset 0. disableSwitchPressed stays
		// false.
		super(context);

		this.context = context;
		appContext = context;
		this.tabletLayout = tabletLayout;
		this.descriptive = descriptiveText;
		this.bottomOffset = bottomOffset - 5;
		this.keyPadding = keyPadding + 2;
		this.topGap = this.topGap - 2;
		this.secondaryFlag = visibleNumKeypad;
		this.shiftState = shiftState;
		this.altSpaceLabel = altSpecialKeyLabel;
		this.reArrangePending = reArrange;
		this.showNumpadDone = showNumpadDone;

		initKeypad(keypadType, keyDummyLength, userMappedKeyboards,
				specialKeyFlag, shuffleInitial, soundEffects, touchMode);
	}

	/**
	 * Returns the scale computed by the most recent DetectResolution call, which construction
	 * already triggers.
	 */
	public float getScaleRate() {
		return scaleRate;
	}

	/**
	 * Places the dummy keys, either freshly or from the saved positions.
	 * @param keypadType The keypadType.
	 */
	public void initReArrange(int keypadType) {
		// A pending re-arrange or a true Utils.getReArrangeKeypad makes fresh random blanks;
		// otherwise the saved list for this keypad's group is replayed. The group is chosen by the
		// keypadType field that initKeypad set.
		if (!reArrangePending) {
			if (!Utils.getReArrangeKeypad(appContext)) {
				ArrayList<Integer> dl = new ArrayList<Integer>();

				// These groupings must match the ones initKeyboardIndexes saves under, or a keypad
				// would replay another group's positions.
				if (this.keypadType == KeypadView.TYPE_SIX
						|| this.keypadType == KeypadView.TYPE_FIVE) {
					dl = Utils.loadDummyTextIndexList(appContext);
				} else if (this.keypadType == KeypadView.TYPE_EIGHT
						|| this.keypadType == KeypadView.TYPE_SEVEN) {
					dl = Utils.readIntArrayPrefs(PrefStrings.decode("") + this.keypadType, appContext);
				} else if (this.keypadType == KeypadView.TYPE_TWO
						|| this.keypadType == KeypadView.TYPE_THREE
						|| this.keypadType == KeypadView.TYPE_NINE) {
					dl = Utils.loadDummySymbolIndexList(appContext);
				} else {
					dl = Utils
							.loadDummyNumberIndexList(appContext);
				}

				// An empty list means nothing has been saved for this group, so new positions are
				// generated and saved.
				if (dl.size() == 0) {
					initKeyboardIndexes(appContext);
				} else {
					applyShuffleIndexes(appContext, dl);
				}
			} else {
				initKeyboardIndexes(appContext);
			}
		} else {
			initKeyboardIndexes(appContext);
		}
		// Cleared so a later call on this view reuses saved positions unless getReArrangeKeypad
		// says otherwise.
		reArrangePending = false;
	}

	@SuppressLint("InlinedApi")
	protected void createKeyboardLayOut() {
		// Must run before anything below: it creates deviceProfile and sets scaleRate, the gaps,
		// keyLeftStart and columnOffsets that every margin and width here uses.
		DetectResolution();

		// Each early exit shows a message and builds no keys at all. galaxyTabSupport 0 or 1
		// rejects deviceCategory 3, and 0 also rejects the listed screen sizes.
		if (deviceProfile.deviceCategory == 3 && (galaxyTabSupport == 0 || galaxyTabSupport == 1)) {
			Toast.makeText(context, PrefStrings.decode(""), Toast.LENGTH_LONG).show();
			return;
		} else if (((this.screenWidth == 1024 && this.screenHeight == 600)
				|| (this.screenWidth == 600 && this.screenHeight == 1024)
				|| (this.screenWidth == 800 && this.screenHeight == 600) || (this.screenWidth == 600 && this.screenHeight == 800))
				&& galaxyTabSupport == 0) {
			Toast.makeText(context, PrefStrings.decode(""), Toast.LENGTH_LONG).show();
			return;
		}

		// vals_top is the bottom-row table: the text layouts by default, the symbol ones for
		// TYPE_NINE, and numberLayout or the empty table for the number pad. kTotal is the key
		// slots per row, 4 for the number pad and 11 otherwise.
		int[][] vals_top = defaultLayout;
		if (tabletLayout) {
			vals_top = textLayout;
		}
		int kTotal;
		if (keypadType == KeypadView.TYPE_FOUR) {
			if (tabletLayout) {
				vals_top = emptyLayout;
			} else {
				vals_top = numberLayout;
			}
			resources.getIdentifier(spaceKeyNameNumpad, PrefStrings.decode(""), packageName);
			kTotal = tabletRows;
		} else {
			if (keypadType == KeypadView.TYPE_NINE) {
				if (tabletLayout) {
					vals_top = tabletSymbolLayout;
				} else {
					vals_top = symbolLayout;
				}
			}
			resources.getIdentifier(spaceKeyNameText, PrefStrings.decode(""), packageName);
			kTotal = rowLimit;
		}

		// keyCount caps how many non-blank keys are placed; characters in keyChars beyond the
		// table length are never placed.
		int keyCount = 0;
		switch (keypadType) {
		case TYPE_FOUR:
			keyCount = numberKeyCodes.length;
			break;
		case TYPE_FIVE:
			keyCount = textKeyCodes.length;
			break;
		case TYPE_SIX:
			keyCount = symbolKeyCodes.length;
			break;
		case TYPE_SEVEN:
			keyCount = punctKeyCodes.length;
			break;
		case TYPE_EIGHT:
			keyCount = extraKeyCodes.length;
			break;
		case TYPE_NINE:
			keyCount = specialKeyCodes.length;
			break;
		}

		// The background ids must be loaded before the first setKeyBackground call.
		loadResourceIds();

		String string = null;
		LinearLayout y = null;
		LinearLayout.LayoutParams xvl;
		LinearLayout.LayoutParams vl;
		KeyButton keyButton = null;
		// vali counts the character keys placed and becomes each one's key code and image number.
		// cari is the read position in keyChars and also advances over blanks.
		int vali = 0;
		int cari = 0;
		// Number of special keys already placed; the bottom row continues from here.
		int buttonCount = 0;

		// Four character rows. The number pad stops after three, so its fourth row and that row's
		// leading and trailing special keys are never built.
		for (int index = 0; index < 4; index++) {

			if (keypadType == TYPE_FOUR && index == 3) {
				break;
			}

			y = (LinearLayout) this.findViewById(resources.getIdentifier(rowIds[index], PrefStrings.decode(""), packageName));

			for (int vall = 0; vall < kTotal; vall++) {
				// xvl sizes the special keys added at the ends of the fourth row, and vl sizes the
				// character and blank keys. Both are fresh for every slot because their margins
				// differ by slot.
				xvl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				vl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);

				if (deviceProfile.isPortrait()) {
					vl.topMargin = keyTopMargin + topGap;
				} else {
					vl.topMargin = keyTopMargin;
				}

				vl.bottomMargin = 0;

				if (deviceProfile.isPortrait()) {
					xvl.topMargin = keyTopMargin + topGap;
				} else {
					xvl.topMargin = keyTopMargin;
				}

				// Only keys using vl on the first row get headerOffset. That pushes every later
				// row down as well, which matches KeyInfoAddList adding headerOffset to every
				// registered key's y.
				if (index == 0) {
					vl.topMargin += headerOffset;
				}

				xvl.bottomMargin = 0;

				// The first slot starts at keyLeftStart, except on the fourth text row, whose
				// first character key follows the leading special key and so uses the normal gap.
				// Later slots use the gap values.
				if (vall == 0) {
					xvl.leftMargin = keyLeftStart;
					xvl.rightMargin = 0;
					if (index == 3 && keypadType != TYPE_FOUR) {
						vl.leftMargin = keyGap;
						vl.rightMargin = 0;
					} else {
						vl.leftMargin = keyLeftStart;
						vl.rightMargin = 0;
					}
				} else {
					if (keypadType == TYPE_FOUR) {
						vl.leftMargin = keyGapNumpad;
						vl.rightMargin = 0;
						xvl.leftMargin = keyGapRow;
						xvl.rightMargin = 0;
						// On the tablet number pad, the third row's keys after the first get a
						// fixed 15-pixel bottom margin.
						if (tabletLayout && index == 2) {
							vl.bottomMargin = 15;
						}
					} else {
						vl.leftMargin = keyGap;
						vl.rightMargin = 0;
						xvl.leftMargin = keyGapRow;
						xvl.rightMargin = 0;
					}
				}

				// tabletRows - 1 is 3, the fourth character row, which only text-style keypads
				// reach.
				if (index == tabletRows - 1) {
					if (Global.debug) {
						Log.d("", PrefStrings.decode("") + screenWidth + PrefStrings.decode("") + screenHeight
								+ PrefStrings.decode("") + bottomOffset);
					}
					// Portrait only: a positive offset is capped at 50 and a negative one raised
					// to -5, then used as both params' bottom margin. For example 55 becomes 50
					// and -8 becomes -5, while 0 adds no margin; the clamped value is written back
					// to bottomOffset.
					if (deviceProfile.isPortrait() && screenHeight != 0 && screenWidth != 0 && bottomOffset >= 1) {
						if (bottomOffset >= 50) {
							bottomOffset = 50;
							if (Global.debug) {
								Log.d("", PrefStrings.decode("") + bottomOffset);
							}
							xvl.bottomMargin = vl.bottomMargin = bottomOffset;
						} else {
							if (Global.debug) {
								Log.d("", PrefStrings.decode("") + bottomOffset);
							}
							xvl.bottomMargin = vl.bottomMargin = bottomOffset;
						}
					} else if (deviceProfile.isPortrait()
							&& screenHeight != 0 && screenWidth != 0) {

						if (bottomOffset < 0) {
							if (bottomOffset < -5) {
								bottomOffset = -5;
							}
							xvl.bottomMargin = vl.bottomMargin = bottomOffset;
						}
					}

					// At the first slot, the leading special key goes in before the first
					// character key, taking its code from defaultLayout's first entry whatever
					// vals_top is. Its scaled width becomes spaceWidth.
					if (vall == 0) {
						if (keypadType != TYPE_SIX && keypadType != TYPE_EIGHT) {
							string = keyPrefixes[defaultPrefixIndex] + PrefStrings.decode("");
						} else {
							string = altSpaceLabel ? keyPrefixes[defaultPrefixIndex] + PrefStrings.decode("")
									: keyPrefixes[defaultPrefixIndex] + "";
						}

						keyButton = new KeyButton(context,
								KeypadView.defaultLayout[0][1]);
						Rect dims = setKeyBackground(keyButton, string, string
								+ PrefStrings.decode(""));
						keyButton.setOnClickListener(this);
						// Width is snapped to a column edge so special keys line up with the
						// character grid; height is only scaled.
						xvl.width = snapToGrid(Math.round(dims.right
								* scaleRate));
						xvl.height = Math.round(dims.bottom * scaleRate);
						keyButton.setLayoutParams(xvl);
						keyButton.setFocusable(false);

						if (keypadType != TYPE_SIX && keypadType != TYPE_EIGHT) {
							keyButton.setContentDescription(PrefStrings.decode(""));
						} else {
							keyButton.setContentDescription(PrefStrings.decode(""));
						}
						y.addView(keyButton);
						if (soundEffectsEnabled) {
							if (Global.debug) {
								Log.d(PrefStrings.decode(""), PrefStrings.decode(""));
							}
							keyButton.setSoundEffectsEnabled(false);
						}
						// Counted so the bottom-row loop skips this layout entry.
						buttonCount++;

						getImageSize(string);
						spaceWidth = Math.round((dims.right - dims.left)
								* scaleRate);
					}

					// At the ninth slot, the key from defaultLayout's second entry closes the row
					// and the break ends it, so the fourth row holds at most eight character or
					// blank keys.
					if (vall == 8) {
						string = keyPrefixes[defaultPrefixIndex] + KeypadView.defaultLayout[1][0];
						keyButton = new KeyButton(context,
								KeypadView.defaultLayout[1][1]);
						Rect dims = setKeyBackground(keyButton, string, string
								+ PrefStrings.decode(""));
						keyButton.setOnClickListener(this);
						xvl.width = snapToGrid(Math.round(dims.right
								* scaleRate));
						xvl.height = Math.round(dims.bottom * scaleRate);
						keyButton.setLayoutParams(xvl);
						keyButton.setFocusable(false);
						if (descriptive) {
							keyButton.setContentDescription(PrefStrings.decode(""));
						} else {
							keyButton.setContentDescription(PrefStrings.decode(""));
						}
						y.addView(keyButton);
						if (soundEffectsEnabled) {
							if (Global.debug) {
								Log.d(PrefStrings.decode(""), PrefStrings.decode(""));
							}
							keyButton.setSoundEffectsEnabled(false);
						}
						buttonCount++;
						break;
					}
				}

				// Running out of labels ends the row, and later rows then get no character keys.
				if (cari >= keyChars.length()) {
					break;
				}

				char label = keyChars.charAt(cari);
				cari++;

				// Blank dummy keys get a touch listener, no click listener and no entry in
				// keyButtons, so neither onClick nor GetCurrentKeyInfo ever reports them.
				if (label == ' ') {
					// Blank dummy key.
					keyButton = new KeyButton(context, KEY_SPACE_TOUCH);
					if (keypadType == TYPE_FOUR) {
						string = spaceKeyNameNumpad;
					} else {
						string = spaceKeyNameText;
					}

					Rect dims = setKeyBackground(keyButton, string, string);
					keyButton.setOnTouchListener(this);

					vl.width = snapToGrid(Math.round(dims.right * scaleRate));
					vl.height = Math.round(dims.bottom * scaleRate);

					keyButton.setLayoutParams(vl);
					if (descriptive) {
						keyButton.setContentDescription("");
					} else {
						keyButton.setContentDescription("");
					}
					y.addView(keyButton);
				} else {
					// Stops the row once keyCount character keys exist; a later row can still
					// place blanks before its first non-blank label stops it.
					if (keyCount <= vali) {
						break;
					}
					// The stored label goes through TransKeyCipher.DEC_WORD before an image is
					// chosen, so the image name and the registered code come from the decoded
					// character.
					label = (char) TransKeyCipher.DEC_WORD(label);
					// Letters use their alphabet offset, so 'c' gives the lower prefix followed by
					// 2. Digits use the placement index vali instead, with the number-pad prefix
					// on TYPE_FOUR.
					if (Character.isLowerCase(label)) {
						string = keyPrefixes[lowerPrefixIndex] + (label - 'a');
					} else if (Character.isUpperCase(label)) {
						string = keyPrefixes[upperPrefixIndex] + (label - 'A');
					} else if (Character.isDigit(label)) {
						if (keypadType == TYPE_FOUR) {
							string = keyPrefixes[numpadPrefixIndex] + vali;
						} else {
							string = keyPrefixes[digitPrefixIndex] + vali;
						}
					} else if (!Character.isSpace(label)) {

						// Other characters at placement 10 to 20 use the digit prefix with vali,
						// and the rest use the symbol prefix, with 11 taken off from 21 upwards.
						// For example vali 25 gives symbol 14 and vali 4 gives symbol 4.
						int a = 21;
						int b = 10;

						if (vali >= b && vali < a) {
							string = keyPrefixes[digitPrefixIndex] + vali;
						} else {
							int i = vali >= a ? vali - 11 : vali;
							string = keyPrefixes[symbolPrefixIndex] + i;
						}
					}

					// The key code is the placement index, not the character. On text-style
					// keypads, setKeyBackground gives codes of 10 and up the alternate background.
					keyButton = new KeyButton(context, vali);

					keyButton.setClickable(true);
					if (descriptive) {
						keyButton.setContentDescription(translateLabel(String
								.valueOf(label)));
					} else {
						keyButton.setContentDescription(PrefStrings.decode(""));
					}
					Rect dims = setKeyBackground(keyButton, string, string
							+ PrefStrings.decode(""));

					// touchMode 0 leaves reporting to onInterceptTouchEvent, so only other modes
					// get a click listener.
					if (touchMode == 0) {
						keyButton.setOnTouchListener(this);
					} else {
						keyButton.setOnClickListener(this);
					}

					vl.width = snapToGrid(Math.round(dims.right * scaleRate));
					vl.height = Math.round(dims.bottom * scaleRate);
					keyButton.setLayoutParams(vl);

					keyButton.setFocusable(false);

					y.addView(keyButton);
					// Registers the key's computed rectangle under the decoded character so touch
					// hit-testing can find it. The rectangle is calculated, not read from the
					// laid-out view.
					KeyInfoAddList(keyButton, label, string, index, vall);
					vali++;
				}
			}
		}

		// For text layouts whose fourth row was completed, this loop begins at index 2, the
		// shift/alt entry; for the number pad it begins at 0 with backspace.
		y = (LinearLayout) this.findViewById(resources.getIdentifier(rowIds[4], PrefStrings.decode(""), packageName));
		// Local flag shadowing the field of the same name. It only marks whether the first
		// bottom-row key has been placed, so that key alone starts at keyLeftStart.
		boolean secondaryFlag = false;
		while (buttonCount < vals_top.length) {
			// Skip the done key where it is not shown.
			if (deviceProfile.deviceType == 8 && galaxyTabSupport == 1) {
				if (vals_top[buttonCount][1] == KEY_DONE) {
					buttonCount++;
					continue;
				}
			} else if (keypadType == TYPE_FOUR && !showNumpadDone) {
				if (vals_top[buttonCount][1] == KEY_DONE) {
					buttonCount++;
					continue;
				}
			}
			vl = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);

			// Every case except the tablet number pad gets keyTopMargin above and below.
			if (tabletLayout) {
				if (keypadType != TYPE_FOUR) {
					vl.bottomMargin = vl.topMargin = keyTopMargin;
				}
			} else {
				vl.bottomMargin = vl.topMargin = keyTopMargin;
			}

			if (secondaryFlag == false) {
				secondaryFlag = true;
				vl.leftMargin = keyLeftStart;
				vl.rightMargin = 0;
			} else {
				if (keypadType == TYPE_FOUR) {
					vl.leftMargin = keyGapNumpad;
					vl.rightMargin = 0;
				} else {
					vl.leftMargin = keyGapRow;
					vl.rightMargin = 0;
				}
				secondaryFlag = true;
			}

			if (vals_top[buttonCount][0] == 11 && specialKeyFlag > 0) {
				vals_top[buttonCount][0] = 12;
			}

			// On the non-tablet number pad, the clauses below together hold for any backspace
			// entry when deviceType is at least 1. Backspace then takes a suffixed image name only
			// when the done key is shown and the deviceType 8 case does not apply; the tablet
			// number pad never reaches here because its table is empty.
			if (keypadType == TYPE_FOUR) {
				if (!tabletLayout) {
					if ((vals_top[buttonCount][1] == KEY_BACKSPACE && deviceProfile.deviceType >= 8)
							|| (vals_top[buttonCount][1] == KEY_BACKSPACE && deviceProfile.deviceType >= 1)
							|| (vals_top[buttonCount][1] == KEY_BACKSPACE && deviceProfile.deviceType >= 2)
							|| (vals_top[buttonCount][1] == KEY_BACKSPACE && deviceProfile.deviceType >= 3)
							|| (vals_top[buttonCount][1] == KEY_BACKSPACE && deviceProfile.deviceType >= 4)
							|| (vals_top[buttonCount][1] == KEY_BACKSPACE && deviceProfile.deviceType >= 5)
							|| (vals_top[buttonCount][1] == KEY_BACKSPACE && deviceProfile.deviceType >= 6)) {
						if (showNumpadDone) {
							if (deviceProfile.deviceType == 8 && galaxyTabSupport == 1) {
								string = keyPrefixes[specialPrefixIndex] + vals_top[buttonCount][0];
							} else {
								string = keyPrefixes[specialPrefixIndex]
										+ vals_top[buttonCount][0]
										+ PrefStrings.decode("");
							}
						} else {
							string = keyPrefixes[specialPrefixIndex]
									+ vals_top[buttonCount][0];
						}
					} else {
						string = keyPrefixes[specialPrefixIndex]
								+ vals_top[buttonCount][0];
					}
				}
			} else {
				// For a space entry on deviceType 8 or above, the name gets a suffix in every
				// branch except the non-tablet one with deviceType 8 and galaxyTabSupport 1.
				// Otherwise the plain name is used, with a suffix added when it equals one
				// particular name (below deviceType 8 always, from 8 up only on tablets).
				if (vals_top[buttonCount][1] == KeypadView.KEY_SPACE && deviceProfile.deviceType >= 8) {
					if (deviceProfile.deviceType == 8 && galaxyTabSupport == 1) {
						if (tabletLayout) {
							string = keyPrefixes[defaultPrefixIndex]
									+ vals_top[buttonCount][0] + PrefStrings.decode("");
						} else {
							string = keyPrefixes[defaultPrefixIndex]
									+ vals_top[buttonCount][0];
						}
					} else {
						if (tabletLayout) {
							string = keyPrefixes[defaultPrefixIndex]
									+ vals_top[buttonCount][0] + PrefStrings.decode("");
						} else {
							string = keyPrefixes[defaultPrefixIndex]
									+ vals_top[buttonCount][0] + PrefStrings.decode("");
						}
					}
				} else if (deviceProfile.deviceType < 8) {
					string = keyPrefixes[defaultPrefixIndex]
							+ vals_top[buttonCount][0];
					if (string.equals(PrefStrings.decode(""))) {
						if (tabletLayout) {
							string = keyPrefixes[defaultPrefixIndex]
									+ vals_top[buttonCount][0] + PrefStrings.decode("");
						} else {
							string = keyPrefixes[defaultPrefixIndex]
									+ vals_top[buttonCount][0] + PrefStrings.decode("");
						}
					}
				} else {
					string = keyPrefixes[defaultPrefixIndex]
							+ vals_top[buttonCount][0];
					if (string.equals(PrefStrings.decode("")) && tabletLayout) {
						string = string + PrefStrings.decode("");
					}
				}
			}

			// The KeyButton gets the layout entry's negative key code, which makes
			// setKeyBackground use the image itself as the background, with a pressed variant.
			keyButton = new KeyButton(context, vals_top[buttonCount][1]);

			// Names in this set get a suffix chosen by shiftState; values 1 to 7 each map to one
			// suffix, and any other value leaves the name alone.
			if (string.equals(PrefStrings.decode("")) || string.equals(PrefStrings.decode(""))
					|| string.equals(PrefStrings.decode("")) || string.equals(PrefStrings.decode(""))
					|| string.equals(PrefStrings.decode("")) || string.equals(PrefStrings.decode(""))
					|| string.equals(PrefStrings.decode("")) || string.equals(PrefStrings.decode(""))
					|| string.equals(PrefStrings.decode("")) || string.equals(PrefStrings.decode(""))) {
				switch (shiftState) {

				case TYPE_ONE: {
					string = string + PrefStrings.decode("");
					break;
				}
				case TYPE_TWO: {
					string = string + PrefStrings.decode("");
					break;
				}
				case TYPE_THREE: {
					string = string + PrefStrings.decode("");
					break;
				}
				case TYPE_FOUR: {
					string = string + PrefStrings.decode("");
					break;
				}
				case TYPE_FIVE: {
					string = string + PrefStrings.decode("");
					break;
				}
				case TYPE_SIX: {
					string = string + PrefStrings.decode("");
					break;
				}
				case TYPE_SEVEN: {
					string = string + PrefStrings.decode("");
					break;
				}
				default:
					break;
				}
			}

			// The pressed image name is the normal name plus a fixed suffix, and setKeyBackground
			// leaves out the pressed state when no drawable of that name exists.
			Rect dims = setKeyBackground(keyButton, string, string + PrefStrings.decode(""));
			keyButton.setOnClickListener(this);

			vl.width = snapToGrid(Math.round(dims.right * scaleRate));
			vl.height = Math.round(dims.bottom * scaleRate);

			keyButton.setLayoutParams(vl);
			keyButton.setFocusable(false);

			// Accessibility text: each listed special key gets its fixed description, and in
			// descriptive mode the space key gets one too. In non-descriptive mode, keys outside
			// the listed codes get a generic one.
			if (tabletLayout) {
				if (keyButton.keyCode == KEY_SHIFT_ALT) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				} else if (keyButton.keyCode == KEY_SWITCH) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				} else if (keyButton.keyCode == KEY_SYMBOL) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				}
			} else {

				if (keyButton.keyCode == KEY_SHIFT_ALT) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				} else if (keyButton.keyCode == KEY_SWITCH) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				} else if (keyButton.keyCode == KEY_SYMBOL) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				} else if (keyButton.keyCode == KEY_ENTER) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				} else if (keyButton.keyCode == KEY_DONE) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				} else if (keyButton.keyCode == KEY_BACKSPACE) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				}
			}

			if (descriptive) {
				if (keyButton.keyCode == KEY_SPACE) {
					keyButton.setContentDescription(PrefStrings.decode(""));
				}
			} else if ((keyButton.keyCode != KEY_SHIFT_ALT) && (keyButton.keyCode != KEY_SWITCH)
					&& (keyButton.keyCode != KEY_SYMBOL) && (keyButton.keyCode != KEY_ENTER)
					&& (keyButton.keyCode != KEY_DONE) && (keyButton.keyCode != KEY_BACKSPACE)) {
				keyButton.setContentDescription(PrefStrings.decode(""));
			}

			// On tablets, enter, done and backspace are built but not added to the row.
			if (tabletLayout) {
				if (keyButton.keyCode != KEY_ENTER && keyButton.keyCode != KEY_DONE
						&& keyButton.keyCode != KEY_BACKSPACE) {
					y.addView(keyButton);
				}
			} else {
				y.addView(keyButton);
			}

			// Only backspace is made long-clickable.
			if (vals_top[buttonCount][1] == KEY_BACKSPACE) {
				keyButton.setLongClickable(true);
			}
			if (soundEffectsEnabled) {
				if (Global.debug) {
					Log.d(PrefStrings.decode(""), PrefStrings.decode(""));
				}
				keyButton.setSoundEffectsEnabled(false);
			}
			buttonCount += 1;
		}
	}

	/**
	 * Runs the same device checks as createKeyboardLayOut against the screen size stored by
	 * DetectResolution and shows a message when either matches; otherwise it returns without
	 * effect.
	 */
	public void SetCompleteButton(boolean nsv) {
		if (deviceProfile.deviceCategory == 3 && (galaxyTabSupport == 0 || galaxyTabSupport == 1)) {
			Toast.makeText(context, PrefStrings.decode(""), Toast.LENGTH_LONG).show();
			return;
		} else if (((this.screenWidth == 1024 && this.screenHeight == 600)
				|| (this.screenWidth == 600 && this.screenHeight == 1024)
				|| (this.screenWidth == 800 && this.screenHeight == 600) || (this.screenWidth == 600 && this.screenHeight == 800))
				&& galaxyTabSupport == 0) {
			Toast.makeText(context, PrefStrings.decode(""), Toast.LENGTH_LONG).show();
			return;
		}
	}

	protected int DetectResolution() {
		// A new profile is created and detected on every call, so each layout pass reads fresh
		// screen values.
		deviceProfile = new PrefStrings();
		deviceProfile.init(context);
		deviceProfile.detect();

		this.screenHeight = deviceProfile.getScreenHeight();
		this.screenWidth = deviceProfile.getScreenWidth();
		this.scaleRateBase = deviceProfile.getBaseScale();
		this.density = deviceProfile.getDensity();

		// A negative keyPadding falls back to 4. The constructors store keyboardPadding + 2, so
		// keyboardPadding 0 gives 2 and keyLeftStart starts at 2 × density.
		int padding = keyPadding;
		if (padding < 0) {
			padding = 4;
		}

		// Key columns the width must hold: 11 text keys or 4 number keys.
		int textKeysPerRow = 11;
		if (keypadType == KeypadView.TYPE_FOUR) {
			textKeysPerRow = 4;
		}

		// gapUnits is later multiplied by density / 1.5. With deviceType 9 or above and density
		// below 2, it is 3 (or 4 when compactLayout) for the number pad and 12 (or 4) otherwise.
		// On other devices it is 4 (or 7 when compactLayout) for the number pad and 4 (or 3)
		// otherwise.
		int gapUnits = 0;
		if (deviceProfile.deviceType >= 9 && density < 2) {
			if (keypadType == KeypadView.TYPE_FOUR) {
				if (!deviceProfile.compactLayout) {
					gapUnits = 3;
				} else {
					gapUnits = 4;
				}
			} else {
				if (!deviceProfile.compactLayout) {
					gapUnits = 12;
				} else {
					gapUnits = 4;
				}
			}
		} else if (keypadType == KeypadView.TYPE_FOUR) {
			if (deviceProfile.compactLayout) {
				gapUnits = 7;
			} else {
				gapUnits = 4;
			}
		} else {
			if (!deviceProfile.compactLayout) {
				gapUnits = 4;
			} else {
				gapUnits = 3;
			}
		}

		// Provisional gap, used only to compute scaleRate and recomputed below once the scale is
		// known.
		keyGap = (int) ((gapUnits * this.density) / 1.5F);
		keyLeftStart = (int) (padding * this.density);
		int keyId = 0;

		// A digit key image serves as the reference size for every key.
		if (keypadType == TYPE_FOUR) {
			keyId = resources.getIdentifier(keyPrefixes[numpadPrefixIndex] + PrefStrings.decode(""), PrefStrings.decode(""),
					packageName);
		} else {
			keyId = resources.getIdentifier(keyPrefixes[digitPrefixIndex] + PrefStrings.decode(""), PrefStrings.decode(""),
					packageName);
		}

		Drawable keyDrawable = resources.getDrawable(keyId);
		int keyWidth = 0;
		int width = 0;

		// The width to fit is a fixed 320 or 800 for deviceType 2/3 or 6 when useFixedWidth says
		// so, or 480 or 800 by orientation for deviceType 8 with galaxyTabSupport 1. Every other
		// case uses the screen width.
		if (deviceProfile.deviceType == 2 || deviceProfile.deviceType == 3) {
			if (deviceProfile.useFixedWidth()) {
				width = 320;
			} else {
				width = screenWidth;
			}
		} else if (deviceProfile.deviceType == 6) {
			if (deviceProfile.useFixedWidth()) {
				width = 800;
			} else {
				width = screenWidth;
			}
		} else if (deviceProfile.deviceType == 8 && galaxyTabSupport == 1) {
			if (deviceProfile.isPortrait()) {
				width = 480;
			} else {
				width = 800;
			}
		} else {
			width = screenWidth;
		}

		// Fits N keys and N-1 provisional gaps inside the width minus both insets. Example: width
		// 1080, density 3, padding 2 (inset 6), gapUnits 4 (gap 8), intrinsic width 90 and N 11
		// give (1080 - 12) / (990 + 80) ≈ 0.998.
		scaleRate = ((width - 0.0f) - (keyLeftStart * 2)) / (keyDrawable.getIntrinsicWidth() * textKeysPerRow + keyGap * (textKeysPerRow - 1));

		// The final gap includes the scale: in the example, 4 × 0.998 × 3 / 1.5 truncates to 7.
		keyGap = (int) ((gapUnits * this.scaleRate * this.density) / 1.5F);

		// deviceType 5 and above double the vertical gap in portrait.
		if (deviceProfile.deviceType >= 5) {
			if (deviceProfile.isPortrait()) {
				keyTopMargin = keyGap * 2;
			} else {
				keyTopMargin = keyGap;
			}
		} else {
			keyTopMargin = keyGap;
		}

		keyGapNumpad = keyGap;
		keyGapRow = keyGap;

		// Re-centres the key block on the real screen width, not the fitting width. In the
		// example, (1080 - (90 × 11 + 7 × 10)) / 2 = 10.
		keyLeftStart = (screenWidth - ((Math.round(keyDrawable.getIntrinsicWidth() * scaleRate) * textKeysPerRow) + (keyGap * (textKeysPerRow - 1)))) / 2;

		keyWidth = Math.round(keyDrawable.getIntrinsicWidth() * scaleRate);
		// Keys 1 to N map to the right edge of that many columns; in the example 1 → 90, 2 → 187,
		// 3 → 284.
		columnOffsets = new HashMap<Integer, Integer>();
		for (int index = 0; index < textKeysPerRow; index++) {
			columnOffsets.put(index + 1, Math.round(keyWidth * (index + 1) + keyGap
					* index));
		}
		return screenWidth;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// touchMode 1 relies on the keys' click listeners, so no hit-testing happens here.
		if (touchMode == 1) {
			return super.onInterceptTouchEvent(event);
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		// Down and move update the popup: a key newly under the finger gets its window position
		// set and is passed to onDrawPopup, and leaving all keys passes null. keyListener must be
		// set before touches arrive when touchMode is not 1.
		case MotionEvent.ACTION_MOVE: {
			touchX = (int) event.getX();
			touchY = (int) event.getY();

			KeyButton icurrent = GetCurrentKeyInfo(touchX, touchY);

			if (icurrent != null) {
				currentKeyCode = icurrent.charCode;
				// Comparing codes keeps the popup from being redrawn on every move event over the
				// same key.
				if (lastKeyCode != currentKeyCode) {
					lastKeyCode = currentKeyCode;
					int[] location = new int[2];
					icurrent.getLocationInWindow(location);
					icurrent.setBallonPos(location[0], location[1]);
					keyListener.onDrawPopup(icurrent);
				}
			} else {
				lastKeyCode = 0;
				currentKeyCode = 0;
				keyListener.onDrawPopup(null);
			}
			break;
		}
		// Release reports the key under the finger at lift time, not the one first pressed, so
		// sliding to another key before lifting enters that key.
		case MotionEvent.ACTION_UP: {
			touchX = (int) event.getX();
			touchY = (int) event.getY();

			KeyButton icurrent = GetCurrentKeyInfo(touchX, touchY);

			if (icurrent != null) {
				keyListener.onKey(icurrent);
			}

			lastKeyCode = 0;
			currentKeyCode = 0;
			break;
		}
		default:
			break;
		}

		// The event is not consumed here, so the children still receive it unless the default
		// ViewGroup handling intercepts it.
		return super.onInterceptTouchEvent(event);
	}

	/**
	 * Inserts blank dummy keys at random positions and stores those positions.
	 */
	private void initKeyboardIndexes(Context context) {
		// The target length is the current length plus keyDummyLength, and the loops below stop
		// once keyChars reaches it.
		int length = keyChars.length();
		int dummyLength = keyDummyLength + length;
		ArrayList<Integer> generatedDummyRandom = new ArrayList<Integer>();
		try {
			SecureRandom r = SecureRandom.getInstance(PrefStrings.decode(""));

			// TYPE_FIVE and TYPE_SIX insert exactly five blanks, whatever keyDummyLength is. Each
			// offset is drawn from a fixed range and added to a row base of 0, 11, 22, 22 or 33,
			// and each insert shifts later characters. The offsets, not the final indexes, are
			// recorded so applyShuffleIndexes can replay them.
			switch (this.keypadType) {
			case KeypadView.TYPE_SIX: {
				int f = 0;
				int n = 0;

				// For example, offsets 3, 0, 9, 2 and 7 insert blanks at 3, 11, 31, 24 and 40 in
				// turn, each index counted in the buffer as it stands at that moment.
				f = r.nextInt(11);
				keyChars.insert(0 + f, ' ');
				generatedDummyRandom.add(f);

				n = r.nextInt(11);
				keyChars.insert(11 + n, ' ');
				generatedDummyRandom.add(n);

				int s = r.nextInt(10);
				keyChars.insert(22 + s, ' ');
				generatedDummyRandom.add(s);

				int t = r.nextInt(11);
				keyChars.insert(22 + t, ' ');
				generatedDummyRandom.add(t);

				int u = r.nextInt(8);
				keyChars.insert(33 + u, ' ');
				generatedDummyRandom.add(u);
				break;
			}

			case KeypadView.TYPE_FIVE: {
				int f = 0;
				int n = 0;

				f = r.nextInt(11);
				keyChars.insert(0 + f, ' ');
				generatedDummyRandom.add(f);

				n = r.nextInt(11);
				keyChars.insert(11 + n, ' ');
				generatedDummyRandom.add(n);

				int s = r.nextInt(10);
				keyChars.insert(22 + s, ' ');
				generatedDummyRandom.add(s);

				int t = r.nextInt(11);
				keyChars.insert(22 + t, ' ');
				generatedDummyRandom.add(t);

				int u = r.nextInt(8);
				keyChars.insert(33 + u, ' ');
				generatedDummyRandom.add(u);
				break;
			}
			// TYPE_SEVEN and TYPE_EIGHT put one blank within the first 11 slots and the rest at 11
			// + n, with n below the original length minus 11, so the table needs more than 11
			// labels. Because length is not refreshed after the first insert, a keyDummyLength of
			// 2 or more gives exactly that many blanks.
			case KeypadView.TYPE_SEVEN:
			case KeypadView.TYPE_EIGHT: {
				int f = 0;

				f = r.nextInt(11);
				keyChars.insert(0 + f, ' ');
				generatedDummyRandom.add(f);

				int bound = length - 11;
				while (length < dummyLength) {
					int n = r.nextInt(bound);
					keyChars.insert(11 + n, ' ');
					generatedDummyRandom.add(n);
					if (length < keyChars.length()) {
						length = keyChars.length();
					}
				}
				break;
			}
			// Other types insert keyDummyLength blanks anywhere, each index drawn below the buffer
			// length before that insert. nextInt needs a positive bound, so keyChars must not be
			// empty here.
			default: {

				while (length < dummyLength) {
					int n = r.nextInt(length);
					keyChars.insert(n, ' ');
					generatedDummyRandom.add(n);
					if (length < keyChars.length()) {
						length = keyChars.length();
					}
				}
				break;
			}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		// The TYPE_NINE tail is appended after the blanks are placed, so the random insertions
		// never land inside it.
		if (keypadType == KeypadView.TYPE_NINE) {
			keyChars.append(PrefStrings.decode(""));
		}

		// Positions are stored only when Utils.getReArrangeKeypad is false, under the same
		// grouping initReArrange loads from; the TYPE_SEVEN/EIGHT slot name includes the type, so
		// each has its own list.
		if (!Utils.getReArrangeKeypad(context)) {
			if (this.keypadType == KeypadView.TYPE_SIX
					|| this.keypadType == KeypadView.TYPE_FIVE) {
				Utils.saveDummyTextIndexList(context, generatedDummyRandom);
				return;
			}
			if (this.keypadType == KeypadView.TYPE_EIGHT
					|| this.keypadType == KeypadView.TYPE_SEVEN) {
				Utils.saveIntListPrefs(PrefStrings.decode("") + this.keypadType, context, generatedDummyRandom);
				return;
			}
			if (this.keypadType == KeypadView.TYPE_TWO
					|| this.keypadType == KeypadView.TYPE_THREE
					|| this.keypadType == KeypadView.TYPE_NINE) {
				Utils.saveDummySymbolIndexList(context, generatedDummyRandom);
				return;
			}
			Utils.saveDummyNumberIndexList(context, generatedDummyRandom);
		}
	}

	/**
	 * Snaps a width to the nearest column boundary.
	 */
	private int snapToGrid(int val) {
		// Without column edges, as before DetectResolution has run, the width is used as it is.
		if (columnOffsets == null) {
			return val;
		}

		int s = 0;

		// Finds the first edge at or above val among keys 1 to size-1 and returns whichever of it
		// and the previous edge is nearer, with ties going to the lower one. With edges 90, 187
		// and 284: 40 becomes 90, 150 becomes 187 (37 against 60), and 130 becomes 90 (57 against
		// 40); a val above every checked edge comes back unchanged.
		for (int index = 1; index < columnOffsets.size(); index++) {
			if (columnOffsets.get(index) != null) {
				if (columnOffsets.get(index) >= val) {
					if (index == 1) {
						return columnOffsets.get(index);
					} else {
						s = (columnOffsets.get(index) - val);
						if (s < val - columnOffsets.get(index - 1)) {
							return columnOffsets.get(index);
						} else {
							return columnOffsets.get(index - 1);
						}
					}
				}
			}
		}
		return val;
	}

	/**
	 * Resolves the five background drawables by name; setKeyBackground chooses among them for
	 * character keys.
	 */
	private void loadResourceIds() {
		keyBgDefault = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
		keyBgAlt = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
		keyBgPressed = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
		specialBg = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
		specialBgPressed = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
	}

	/**
	 * Returns a rectangle at the origin sized to the drawable's intrinsic width and height, or
	 * null when no drawable of that name exists.
	 */
	public Rect getImageSize(String imageid) {
		int keyId = resources.getIdentifier(imageid, PrefStrings.decode(""), getContext().getPackageName());
		if (keyId == 0) {
			return null;
		}
		Drawable k = resources.getDrawable(keyId);
		if (k == null) {
			return null;
		}
		Rect r = new Rect();
		r.left = 0;
		r.right = k.getIntrinsicWidth();
		r.top = 0;
		r.bottom = k.getIntrinsicHeight();
		return r;
	}

	private List<Integer> buildShuffleList() {
		List<Integer> dl = new ArrayList<Integer>();

		int n = 0;
		SecureRandom r;
		int length = keyChars.length();
		int dummyLength = keyDummyLength;

		try {
			dummyLength = dummyLength + length;
			r = SecureRandom.getInstance(PrefStrings.decode(""));
			int u = 0;

			switch (this.keypadType) {
			case KeypadView.TYPE_SIX: {
				int f = r.nextInt(11);
				keyChars.insert(0 + f, ' ');

				n = r.nextInt(11);
				keyChars.insert(11 + n, ' ');

				int s = r.nextInt(10);
				keyChars.insert(22 + s, ' ');

				int t = r.nextInt(11);
				keyChars.insert(22 + t, ' ');

				u = r.nextInt(8);
				keyChars.insert(33 + u, ' ');
				break;
			}

			case KeypadView.TYPE_FIVE: {
				int f = r.nextInt(11);
				keyChars.insert(0 + f, ' ');

				n = r.nextInt(11);
				keyChars.insert(11 + n, ' ');

				int s = r.nextInt(10);
				keyChars.insert(22 + s, ' ');

				int t = r.nextInt(11);
				keyChars.insert(22 + t, ' ');

				u = r.nextInt(8);
				keyChars.insert(33 + u, ' ');
				break;
			}
			case KeypadView.TYPE_SEVEN:
			case KeypadView.TYPE_EIGHT: {
				int f = r.nextInt(11);
				keyChars.insert(0 + f, ' ');

				int bound = length - 11;
				while (length < dummyLength) {
					n = r.nextInt(bound);
					keyChars.insert(11 + n, ' ');

					if (length < keyChars.length()) {
						length = keyChars.length();
					}
				}
				break;
			}
			default: {

				while (length < dummyLength) {
					n = r.nextInt(length);
					keyChars.insert(n, ' ');

					if (length < keyChars.length()) {
						length = keyChars.length();
					}
				}
				break;
			}
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		if (keypadType == KeypadView.TYPE_NINE) {
			keyChars.append(PrefStrings.decode(""));
		}

		return dl;
	}

	/**
	 * Inserts blank dummy keys at previously saved positions.
	 */
	private void applyShuffleIndexes(Context context, ArrayList<Integer> rlist) {
		// Replays offsets saved by initKeyboardIndexes, adding the same row bases in the same
		// order so the blanks land where they did before. TYPE_FIVE and TYPE_SIX read exactly five
		// entries and need at least five saved. TYPE_SEVEN and TYPE_EIGHT treat the first entry as
		// an offset from 0 and the rest as offsets from 11; other types use each entry as a direct
		// index.
		int f = 0;
		SecureRandom r;
		int n = 0;
		int dummyLength = keyChars.length();
		try {
			r = SecureRandom.getInstance(PrefStrings.decode(""));
			switch (this.keypadType) {
			case KeypadView.TYPE_SIX: {

				f = rlist.get(0);
				keyChars.insert(0 + f, ' ');
				n = rlist.get(1);
				keyChars.insert(11 + n, ' ');

				int s = rlist.get(2);
				keyChars.insert(22 + s, ' ');

				int t = rlist.get(3);
				keyChars.insert(22 + t, ' ');

				int u = rlist.get(4);
				keyChars.insert(33 + u, ' ');
				break;
			}

			case KeypadView.TYPE_FIVE: {

				f = rlist.get(0);
				keyChars.insert(0 + f, ' ');
				n = rlist.get(1);
				keyChars.insert(11 + n, ' ');

				int s = rlist.get(2);
				keyChars.insert(22 + s, ' ');

				int t = rlist.get(3);
				keyChars.insert(22 + t, ' ');

				int u = rlist.get(4);
				keyChars.insert(33 + u, ' ');
				break;
			}
			case KeypadView.TYPE_SEVEN:
			case KeypadView.TYPE_EIGHT: {
				int index1 = 1;
				f = rlist.get(0);
				keyChars.insert(0 + f, ' ');

				for (int dl = 1; dl < rlist.size(); dl++) {
					n = rlist.get(index1++);
					keyChars.insert(11 + n, ' ');
				}
				break;
			}
			default: {

				for (int dl = 0, index1 = 0; dl < rlist.size(); dl++) {
					n = rlist.get(index1++);
					keyChars.insert(n, ' ');
				}
				break;
			}

			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// The TYPE_NINE tail is appended after the replay, matching the order used when the
		// positions were first drawn.
		if (keypadType == KeypadView.TYPE_NINE) {
			keyChars.append(PrefStrings.decode(""));
		}
	}

	/**
	 * Retrieve the KeyButton object, which the key label matches with the touch coordinates.
	 * @param x The x coordinates.
	 * @param y The y coordinates.
	 * @return The KeyButton object.
	 */
	public KeyButton GetCurrentKeyInfo(int x, int y) {

		// Linear scan of keyButtons, so only registered character keys can match. Bounds are
		// inclusive, and where two rectangles touch, the HashMap's iteration order decides which
		// key is returned.
		KeyButton k = null;
		for (Map.Entry<Integer, Object> me : keyButtons.entrySet()) {
			k = (KeyButton) me.getValue();

			if (x >= k.left && x <= k.right && y >= k.top && y <= k.bottom) {
				if (Global.debug) {
					Log.i("", PrefStrings.decode("") + k.charCode
							+ PrefStrings.decode("") + (char) k.charCode + PrefStrings.decode("")
							+ PrefStrings.decode("") + k.row + PrefStrings.decode("") + k.column);
				}
				if (Global.debug) {
					Log.i("", PrefStrings.decode("") + k.left + PrefStrings.decode("") + k.top
							+ PrefStrings.decode("") + k.right + PrefStrings.decode("") + k.bottom);
				}
				return k;
			}
		}

		return null;
	}

	private Rect setKeyBackground(KeyButton keyButton, String string,
			String string2) {
		// Looks up the key's image by name. The returned rectangle is that image's intrinsic size,
		// which callers scale and snap.
		int keyId = resources.getIdentifier(string, PrefStrings.decode(""), packageName);

		Drawable d = resources.getDrawable(keyId);
		if (d == null) {
			return null;
		}

		// Codes 0 and up are character keys: the image sits in front of a shared background, with
		// a pressed background only in touchMode 1. Negative codes are special and blank keys,
		// whose image is itself the background.
		if (keyButton.keyCode >= 0) {
			if (keypadType == KeypadView.TYPE_FOUR) {
				Drawable dx = resources.getDrawable(specialBg);
				if (touchMode == 1) {
					Drawable dx2 = resources.getDrawable(specialBgPressed);
					StateListDrawable states = new StateListDrawable();
					states.addState(new int[] { - android.R.attr.state_pressed }, dx);
					states.addState(new int[] { android.R.attr.state_pressed }, dx2);
					keyButton.setBackgroundDrawable(states);
				} else {
					keyButton.setBackgroundDrawable(dx);
				}
			} else {
				Drawable dx = null;
				// TYPE_NINE, and placement indexes of 10 and above, use the alternate background.
				if (keypadType == KeypadView.TYPE_NINE || keyButton.keyCode >= 10) {
					dx = resources.getDrawable(keyBgAlt);
				} else {
					dx = resources.getDrawable(keyBgDefault);
				}

				if (touchMode == 1) {
					Drawable dx2 = resources.getDrawable(keyBgPressed);
					StateListDrawable states = new StateListDrawable();
					states.addState(new int[] { - android.R.attr.state_pressed }, dx);
					states.addState(new int[] { android.R.attr.state_pressed }, dx2);
					keyButton.setBackgroundDrawable(states);
				} else {
					keyButton.setBackgroundDrawable(dx);
				}
			}
			keyButton.setImageDrawable(d);
		} else {
			// Special keys show the normal image when not pressed and string2's image when
			// pressed, if that drawable exists and the key is not a switch key with
			// disableSwitchPressed set. Blank keys pass the same name twice, so pressing shows the
			// same image.
			StateListDrawable states = new StateListDrawable();
			int keyId2 = resources.getIdentifier(string2, PrefStrings.decode(""), packageName);
			Drawable dny = resources.getDrawable(keyId);
			Drawable dny2 = null;

			if (keyId2 != 0) {
				dny2 = resources.getDrawable(keyId2);
			}
			if (dny != null) {
				states.addState(new int[] { - android.R.attr.state_pressed }, dny);
			}
			if ((!disableSwitchPressed || (keyButton.keyCode != KEY_SWITCH)) && dny2 != null) {
				states.addState(new int[] { android.R.attr.state_pressed }, dny2);
			}

			keyButton.setBackgroundDrawable(states);
		}

		return new Rect(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
	}

	protected KeyButton getSpaceKey() {
		// Scans the bottom row and returns its first KEY_SPACE button, or null when there is none,
		// as on the number pad; every child of that row is cast to KeyButton.
		LinearLayout y = (LinearLayout) this
				.findViewById(resources.getIdentifier(rowIds[4], PrefStrings.decode(""),
						packageName));
		int keyCount = y.getChildCount();
		KeyButton k = null;
		for (int index = 0; index < keyCount; index++) {
			k = (KeyButton) y.getChildAt(index);
			if (k.keyCode == KEY_SPACE) {
				return k;
			}
		}

		return null;
	}

	/**
	 * Maps a single-character label to its accessibility description through a fixed chain of
	 * comparisons; a label that matches none is returned unchanged.
	 */
	private String translateLabel(String label) {
		if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		} else if (label.equals(PrefStrings.decode(""))) {
			label = PrefStrings.decode("");
		}

		return label;
	}

	private void initKeypad(int type, int dummyLength, StringBuffer keyOrder,
			int keyboardFlag, boolean shuffleFlag, boolean soundEffects,
			int touchMode) {

		// keypadType and keyDummyLength are set first because initReArrange and the blank
		// insertion read them.
		this.keypadType = type;
		this.keyDummyLength = dummyLength;
		// A fresh buffer on every call, so labels from an earlier setup do not carry over.
		this.keyChars = new StringBuffer(50);
		this.specialKeyFlag = keyboardFlag;
		this.shuffleFlag = shuffleFlag;

		this.soundEffectsEnabled = soundEffects;

		this.touchMode = touchMode;

		// Each table entry becomes one char of keyChars; a type outside TYPE_FOUR to TYPE_NINE
		// leaves the buffer empty.
		switch (type) {
		case KeypadView.TYPE_FOUR:
			for (int index = 0; index < KeypadView.numberKeyCodes.length; ++index) {
				keyChars.append((char) KeypadView.numberKeyCodes[index]);
			}
			break;
		case KeypadView.TYPE_FIVE:
			for (int index = 0; index < KeypadView.textKeyCodes.length; ++index) {
				keyChars.append((char) KeypadView.textKeyCodes[index]);
			}
			break;
		case KeypadView.TYPE_SIX:
			for (int index = 0; index < KeypadView.symbolKeyCodes.length; ++index) {
				keyChars.append((char) KeypadView.symbolKeyCodes[index]);
			}
			break;
		case KeypadView.TYPE_SEVEN:
			for (int index = 0; index < KeypadView.punctKeyCodes.length; ++index) {
				keyChars.append((char) KeypadView.punctKeyCodes[index]);
			}
			break;
		case KeypadView.TYPE_EIGHT:
			for (int index = 0; index < KeypadView.extraKeyCodes.length; ++index) {
				keyChars.append((char) KeypadView.extraKeyCodes[index]);
			}
			break;
		case KeypadView.TYPE_NINE:
			for (int index = 0; index < KeypadView.specialKeyCodes.length; ++index) {
				keyChars.append((char) KeypadView.specialKeyCodes[index]);
			}
			break;
		}

		// Blanks are inserted before layout so createKeyboardLayOut sees the final order.
		initReArrange(type);

		// Blank positions from a caller-supplied order are inserted on top of those already
		// placed.
		if (keyOrder != null && keyOrder.length() > 0) {
			copySpaces(keyOrder, keyChars);
		}

		// resources and packageName must be set here, before createKeyboardLayOut, because
		// DetectResolution and every image lookup use them.
		resources = getResources();
		packageName = context.getPackageName();

		int resId = resources.getIdentifier(PrefStrings.decode(""),
				PrefStrings.decode(""), packageName);

		inflater = (LayoutInflater) context
				.getSystemService(PrefStrings.decode(""));
		// Inflated without a parent and then attached with addView, so the XML root's layout_
		// attributes are not applied.
		keypadRoot = inflater.inflate(resId, null);

		int keypadNormal = resources.getIdentifier(PrefStrings.decode(""),
				PrefStrings.decode(""), packageName);

		keypadRoot.setBackgroundResource(keypadNormal);
		addView(keypadRoot);
		createKeyboardLayOut();
		// The view listens to its own touches; onTouch returns false, so this does not consume
		// them.
		setOnTouchListener(this);
	}

	@Override
	public void onClick(View v) {
		// Click path for special keys and, when touchMode is not 0, character keys; clicks are
		// dropped while no listener is set.
		if (keyListener != null) {
			if (v instanceof KeyButton) {
				keyListener.onKey((KeyButton) v);
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning false leaves the event unconsumed, so normal touch handling continues.
		return false;
	}

	/**
	 * Get keypad type.
	 * @return The keypad type.
	 */
	public int getKeypadType() {
		return this.keypadType;
	}

	/**
	 * Retrieve a drawable with rounded corners.
	 * @param res Resources.
	 * @param srcId The Resource ID.
	 * @return The Drawable.
	 */
	public static Drawable getRoundedDrawable(Resources res, int srcId) {
		// Decodes the resource, copies it into a new bitmap with 12-pixel rounded corners and
		// wraps that copy. The source bitmap is recycled because only the copy is kept.
		Bitmap src = BitmapFactory.decodeResource(res, srcId);
		Bitmap bmp = getRoundedCornerBitmap(src, 12.f);
		Drawable d = new BitmapDrawable(res, bmp);
		src.recycle();
		return d;
	}

	/**
	 * Add rounded corner to a Bitmap.
	 * @param bitmap The Bitmap object.
	 * @param rc The corner roundness.
	 * @return The Bitmap object with rounded corner applied.
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, float rc) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Draws an opaque rounded rectangle as a mask, then draws the bitmap with SRC_IN so only
		// pixels inside the mask survive; the corners stay transparent from the ARGB_8888 clear.
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, width, height);
		final RectF rectF = new RectF(rect);
		final float roundPx = rc;
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * Save the KeyButton information for lookup.
	 * @param keyButton The KeyButton object.
	 * @param code The key code.
	 * @param imageName The drawable label.
	 * @param row The key row.
	 * @param column The key column.
	 */
	public void KeyInfoAddList(KeyButton keyButton, int code, String imageName,
			int row, int column) {

		// The first registered key fixes the key size for all later ones, so its image must exist;
		// getImageSize returns null otherwise.
		if (keyImageWidth == 0 || keyImageHeight == 0) {
			Rect dims = getImageSize(imageName);
			keyImageWidth = dims.right - dims.left;
			keyImageHeight = dims.bottom - dims.top;

			keyImageWidth = Math.round(keyImageWidth * scaleRate);
			keyImageHeight = Math.round(keyImageHeight * scaleRate);
		}

		// Fourth-row keys sit after the leading special key, so their column moves right by 2 when
		// spaceWidth is more than 1.5 key widths and by 1 otherwise. With keys 90 wide, a 200-wide
		// leading key shifts them by 2.
		if (row == 3) {
			if ((float) spaceWidth > (float) keyImageWidth * 1.5f) {
				column += 2;
			} else {
				column += 1;
			}
		}
		int xpos = 0;

		// x = inset + column × (key width + gap). Example: keyLeftStart 10, width 90, gap 7 and
		// column 2 give 10 + 180 + 14 = 204.
		if (keypadType == TYPE_FOUR) {
			xpos = keyLeftStart + (keyImageWidth * column) + (keyGapNumpad * column);
		} else {
			xpos = keyLeftStart + (keyImageWidth * column) + (keyGap * column);
		}
		// y stacks rows of key height plus keyTopMargin, mirroring the margins set in
		// createKeyboardLayOut, so a change to one must be made in the other. Example:
		// keyTopMargin 14, height 120 and row 1 give 14 + 120 + 14 = 148, and portrait with topGap
		// 3 adds 6 for 154.
		int ypos = startX + keyTopMargin + (keyImageHeight * row)
				+ (keyTopMargin * row);

		if (deviceProfile.isPortrait()) {
			ypos = ypos + (topGap * (row + 1));
			if (row > 3) {
				ypos = ypos + bottomOffset;
			}
		}
		ypos = ypos + headerOffset;

		keyButton.setInfo(code, xpos, ypos, keyImageWidth, keyImageHeight, row,
				column);

		// Keyed by character code, so two keys with the same character keep only the later one.
		keyButtons.put(new Integer(code), keyButton);
	}

	/**
	 * Get the version information.
	 * @return The version information.
	 */
	public static String getVersion() {
		// Concatenates fixed text with Global.CMVP_MODULE_SUPPORT_MODE.
		String string = PrefStrings.decode("") + Global.CMVP_MODULE_SUPPORT_MODE + PrefStrings.decode("")
				+ "" + PrefStrings.decode("") + "";
		return string;
	}

	/**
	 * Inserts a blank into target at each index where source has one, scanning upward so each
	 * insert shifts the rest and the blank ends at that same index. For source "a b" and target
	 * "xyz" the result is "x yz"; an index past the target's end makes insert throw.
	 */
	private void copySpaces(StringBuffer source, StringBuffer target) {
		int length = source.length();
		for (int index = 0; index < length; index++) {
			if (source.charAt(index) == ' ') {
				target.insert(index, ' ');
			}
		}
	}

	/**
	 * Must be called before touches arrive when touchMode is not 1, because hit-testing calls the
	 * listener without a null check.
	 */
	public void setKeypadActionListener(IKeypadActionListener listener) {
		keyListener = listener;
	}

	/**
	 * Retrieve the Galaxy Tab support level.
	 * @return The support level.
	 */
	public static int getGalaxyTabSupport() {
		// Static, so it reports the one value shared by every KeypadView.
		return galaxyTabSupport;
	}
}
