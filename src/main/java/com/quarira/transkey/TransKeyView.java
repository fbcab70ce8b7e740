/*
 * Shows an on-screen keypad that keeps typed characters out of plain view: each accepted key is
 * packed into a 16-byte block, encrypted through TransKeyCipher and appended to cipherData in
 * TransKeyData. At the same time the display gets an image, mask or text placeholder, and
 * inputString gets a random dummy character. KeypadView instances report presses back through
 * onKey and onDrawPopup, which route to handleCharacter, handleBackspace, handleShift, showKeypad
 * and the key-zoom popup drawing. All mutable input state lives in the TransKeyData object, so a
 * view rebuilt through copyFromData can redraw what was typed. Done, cancel and close paths build
 * an Intent with setIntentData and hand it to the ITransKeyActionListener, which must be set
 * beforehand, and setWindow must be called before the first popup is drawn.
 */
package com.quarira.transkey;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * Acts both as the click listener for its own done, cancel and clear-all buttons and as the action
 * listener that every KeypadView it creates reports to.
 */
public class TransKeyView extends LinearLayout implements View.OnClickListener, IKeypadActionListener{
	/**
	 * Set in init from getContext(), so it is the same context the view was constructed with.
	 */
	Context context;
	Resources resources;
	private FrameLayout keypadContainer;
	/**
	 * Five slots, one per keypad type 5 to 9; showKeypad stores type t at index t - 5 and shows
	 * that entry.
	 */
	private KeypadView[] normalKeypad;
	/**
	 * The keypad currently shown; its keypadType selects key label images, popup shapes and shift
	 * transitions, and its scale rate sizes every input image.
	 */
	private KeypadView curKeyPad;
	private EditText editText;
	/**
	 * Encrypts each key block, decrypts blocks when redrawing, and supplies the key that
	 * setIntentData returns and uses for every HMAC.
	 */
	TransKeyCipher transKeyCipher;
	 
	/**
	 * Row holding one child view per entered character, plus at most one cursor and its invisible
	 * placeholder, added as an adjacent pair by addCursorView.
	 */
	private LinearLayout imageKeyContainer;
	  
	private final String passwordChar = "";

	/**
	 * Optional view showing the image of the most recent input; it is cleared on done, cancel,
	 * clear-all and backspace.
	 */
	private ImageView m_lastInputView;
	private SoundPool sound_pool;
	/**
	 * Stays 0 when the sound resource is missing or sound is off, and playBtnEffectOnlyResSound
	 * then plays nothing.
	 */
	private int soundid;
	
	/**
	 * Clear-all button; it gets a click listener only when m_useClearButton is set, and otherwise
	 * it is hidden with GONE.
	 */
	private ImageButton m_btnClearAll = null;
	ImageButton m_buttonDone = null;
	ImageButton m_buttonCancel = null;
	/**
	 * Window read by getStatusBarHeight; it is set through setWindow.
	 */
	Window kWindow = null;
	/**
	 * Scaled display density, used to turn padding values and margins into pixels.
	 */
	private float m_iScale;

	/**
	 * Overlay that hosts the reusable key-zoom buttons: the child tagged 0 shows the popup
	 * background and the child tagged 1 shows the enlarged key image.
	 */
	private RelativeLayout m_containerZoom;
	private Drawable m_dNumberPopup;
	private Drawable m_dLeftQuertyPopup;
	private Drawable m_dMidQuertyPopup;
	private Drawable m_dRightQuertyPopup;
	/**
	 * Status bar height subtracted from popup positions; it is measured only once, and the flag on
	 * the next line blocks later measurements.
	 */
	int m_iStatusBarHeight = 0;
	boolean m_isGetStatusBar = false;
	/**
	 * Prefix put in front of a key image name to find the matching last-input image; it is set by
	 * setCustumNaviImagePrefix and is empty by default.
	 */
	String m_CustomNaviLastInputImage_Prefix = "";
		
	/**
	 * Holds every piece of input state and configuration, so passing this object to copyFromData
	 * is enough to rebuild the view with its input.
	 */
	TransKeyData transKeyViewData;
	/**
	 * Caps lock state: while true, handleCharacter stays on the upper keypad after each character
	 * instead of dropping back.
	 */
	public boolean m_isUpperFixMode = false;
	boolean m_useClearButton = true;
	
	/**
	 * Resource name of the key image shown most recently.
	 */
	String m_lastImageStr = null;
	
	private HorizontalScrollView keyscrollView; 
		
	/**
	 * Rebuilds a view from saved state. Input must be a TransKeyData or the cast throws
	 * ClassCastException, and a number pad is given a fresh key arrangement rather than the cached
	 * one.
	 */
	public static TransKeyView copyFromData(Context context, TransKeyCipher transKeyCipher, Serializable input) throws Exception{
	  return new TransKeyView(context, transKeyCipher, (TransKeyData)input);
	}
	  
	/**
	 * Short constructor: layout, length limits and messages only; every other setting keeps
	 * TransKeyData's defaults.
	 */
	public TransKeyView(Context context, TransKeyCipher transKeyCipher, int layoutType, int inputType, String title, 
			int requiredLength, int minLength, int appendKey, boolean randKey, boolean enableSpace, boolean alphabetPad,
			String hintMessage, String exceedMessage, String minInputMessage
			) throws Exception{
		super(context);
		init(transKeyCipher, layoutType, inputType, title, 	requiredLength, minLength, appendKey, randKey, enableSpace, alphabetPad, hintMessage, exceedMessage, minInputMessage);
	}  
	
	/**
	 * Full constructor that adds padding, sizing, sound, keypad scrambling, caps lock, button
	 * style, and the clear-all and numpad-cancel options.
	 */
	public TransKeyView(Context context, TransKeyCipher transKeyCipher, int layoutType, int inputType, String title, 
			int requiredLength, int minLength, int appendKey, boolean randKey, boolean enableSpace, boolean alphabetPad,
			
			String hintMessage, String exceedMessage, String minInputMessage, 
			int line3Padding, int topPadding, int highestTopPadding, int shrinkPercent, boolean cursorVisible, String title_dialog, int textSize, boolean soundEnabled, 
			int keypadRowPadding, int keypadWidthPading, boolean keypadScrambling, boolean alphabetRandom, boolean enableCapsLockKey, 
			int buttonType, boolean enableClearAllButton, boolean isUseNumberpadCancelBtn
			
			) throws Exception{
		super(context);
		init(transKeyCipher, layoutType, inputType, title,  
				requiredLength, minLength, appendKey, randKey, enableSpace, alphabetPad, hintMessage, exceedMessage, minInputMessage, 
				line3Padding, topPadding, highestTopPadding, shrinkPercent, cursorVisible, title_dialog,textSize, soundEnabled, 
				keypadRowPadding, keypadWidthPading, keypadScrambling, alphabetRandom, enableCapsLockKey, 
				buttonType, enableClearAllButton, isUseNumberpadCancelBtn
				);
	}
	
	/**
	 * Package-private restore constructor used by copyFromData; the true flag selects the
	 * fresh-arrangement branch of init.
	 */
	TransKeyView(Context context, TransKeyCipher transKeyCipher, TransKeyData input) throws Exception{ 
		  super(context); 
		  init(transKeyCipher, input, true);
	} 	
	/**
	 * Copies the arguments into a new TransKeyData under that class's own field names: randKey is
	 * stored as dialogMode, enableSpace as blockSpace and alphabetPad as symbolToggle.
	 * initialKeypad starts equal to layoutType.
	 */
	private void init(TransKeyCipher transKeyCipher, int layoutType, int inputType, String title, 
			int requiredLength, int minLength, int appendKey, boolean randKey, boolean enableSpace, boolean alphabetPad,
			String hintMessage, String exceedMessage, String minInputMessage
	) throws Exception{
		TransKeyData newTransKeyView = new TransKeyData();
		newTransKeyView.layoutType = layoutType;
		newTransKeyView.inputType = inputType;
		newTransKeyView.title = title;	
		newTransKeyView.initialKeypad = layoutType;
		newTransKeyView.requiredLength = requiredLength;
		newTransKeyView.minLength = minLength;
		newTransKeyView.uniqueIdMode = appendKey;
		newTransKeyView.dialogMode = randKey;
		newTransKeyView.blockSpace = enableSpace;
		newTransKeyView.symbolToggle = alphabetPad;
		newTransKeyView.hint = hintMessage;
		newTransKeyView.overflowMessage = exceedMessage;
		newTransKeyView.minMessageTitle = minInputMessage;
		
		// m_isUpperFixMode still holds its field default of false here, because field initializers
		// run before the constructor body calls init.
		newTransKeyView.upperFixMode = m_isUpperFixMode;
		
		init(transKeyCipher, newTransKeyView);
	}
		
	/**
	 * Same mapping as the shorter init, followed by the extra layout and behaviour options; both
	 * end in the two-argument init.
	 */
	private void init(TransKeyCipher transKeyCipher, int layoutType, int inputType, String title, 
			int requiredLength, int minLength, int appendKey, boolean randKey, boolean enableSpace, boolean alphabetPad,
			String hintMessage, String exceedMessage, String minInputMessage,
			int line3Padding, int topPadding, int highestTopPadding, int shrinkPercent, boolean cursorVisible, String title_dialog, int textSize, boolean soundEnabled, 
			int keypadRowPadding, int keypadWidthPading, boolean keypadScrambling, boolean alphabetRandom, boolean enableCapsLockKey, 
			int buttonType, boolean enableClearAllButton, boolean isUseNumberpadCancelBtn
		) throws Exception{
			TransKeyData newTransKeyView = new TransKeyData();
			newTransKeyView.layoutType = layoutType;
			newTransKeyView.inputType = inputType;
			newTransKeyView.title = title;	
			newTransKeyView.initialKeypad = layoutType;
			newTransKeyView.requiredLength = requiredLength;
			newTransKeyView.minLength = minLength;
			newTransKeyView.uniqueIdMode = appendKey;
			newTransKeyView.dialogMode = randKey;
			newTransKeyView.blockSpace = enableSpace;
			newTransKeyView.symbolToggle = alphabetPad;
			newTransKeyView.hint = hintMessage;
			newTransKeyView.overflowMessage = exceedMessage;
			newTransKeyView.minMessageTitle = minInputMessage;
			
			// These are raw values; init multiplies the three padding values by the display
			// density before use.
			newTransKeyView.linePadding = line3Padding;
			newTransKeyView.topPadding = topPadding;
			newTransKeyView.highestTopPadding = highestTopPadding;
			newTransKeyView.shrinkPercent = shrinkPercent;		
			newTransKeyView.cursorVisible = cursorVisible;		
			newTransKeyView.dialogTitle = title_dialog;		
			newTransKeyView.textSize = textSize;
			newTransKeyView.soundEnabled = soundEnabled;
			newTransKeyView.keyRowSpacing = keypadRowPadding;
			newTransKeyView.keyColSpacing = keypadWidthPading;
			newTransKeyView.shuffle = keypadScrambling;
			newTransKeyView.randomizeKeys = alphabetRandom;
			newTransKeyView.upperToggle = enableCapsLockKey;
			newTransKeyView.buttonStyle = buttonType;
			newTransKeyView.useClearButton = enableClearAllButton;
			newTransKeyView.upperFixMode = m_isUpperFixMode;
			newTransKeyView.useNumpadCancel = isUseNumberpadCancelBtn;
			init(transKeyCipher, newTransKeyView);
	}
		
		
	/**
	 * Builds the view hierarchy from the given data. It inflates one of two layouts, creates the
	 * first keypad, wires the buttons, sizes the text and redraws any input already stored in the
	 * data. The keypad is created before DisplayImage or displayText run, because with
	 * shrinkPercent set they read curKeyPad's scale rate.
	 */
	private void init(TransKeyCipher transKeyCipher, TransKeyData newTransKeyView) throws Exception{
			this.transKeyViewData = newTransKeyView;
			this.transKeyCipher = transKeyCipher;
			this.context = getContext();
			this.resources = getResources();
			final String packageName = context.getPackageName();
			// getIdentifier returns 0 for a missing resource, so a background is applied only when
			// one is found.
			int backgroundResId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			if (backgroundResId > 0) {
			 setBackgroundResource(backgroundResId);
			}
			
			LayoutInflater vi = (LayoutInflater)context.getSystemService(PrefStrings.decode(""));
			int idTk = 0;
			PrefStrings js = new PrefStrings();
			js.load(context);
			// The loaded preferences decide which of two layouts is inflated.
			if (js.useAlternateLayout()) {
				idTk = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			}
			else {
				idTk = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			}
			addView(vi.inflate(idTk, null));
		
			this.m_useClearButton = transKeyViewData.useClearButton;
			m_iScale = getContext().getResources().getDisplayMetrics().scaledDensity; 
			
			
			// Example: a linePadding of 10 on a display with scaledDensity 2.0 becomes 20 pixels;
			// the cast drops any fraction.
			m_line3Padding = ((int)(this.transKeyViewData.linePadding * m_iScale));
			m_topPadding = ((int)(this.transKeyViewData.topPadding * m_iScale));
			m_highestTopPadding = ((int)(this.transKeyViewData.highestTopPadding * m_iScale));
			m_UseNumpadCancelBtn = newTransKeyView.useNumpadCancel;
			
			// Find the container for the keypad.
			keypadContainer = (FrameLayout) findViewById(resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName));
			// Slots start empty and are filled by showKeypad as each keypad type is first
			// requested.
			normalKeypad = new KeypadView[5];
						
			// If this is the number keypad, we'll show it now.
			if (this.transKeyViewData.layoutType == 4) {
				getPopupRes();
				// A cached key arrangement is reused, so a rebuilt number pad shows its keys in
				// the same positions; without a cache a new arrangement is generated.
				if (this.transKeyViewData.keyCharsCache[0] == null) {				
						curKeyPad =  new KeypadView(context, 4, 2, this.transKeyViewData.inputCount, this.transKeyViewData.symbolToggle,
								this.transKeyViewData.soundEnabled,
								this.transKeyViewData.keyRowSpacing,
								this.transKeyViewData.topPadding,
								this.transKeyViewData.highestTopPadding,
								this.transKeyViewData.shuffle, this.transKeyViewData.randomizeKeys,								
								this.transKeyViewData.buttonStyle, m_isUpperFixMode, false, false, m_UseNumpadCancelBtn);
				}
				else {
						curKeyPad =  new KeypadView(context, 4, 2, this.transKeyViewData.keyCharsCache[0],  this.transKeyViewData.inputCount, this.transKeyViewData.symbolToggle,
								this.transKeyViewData.soundEnabled, 
								this.transKeyViewData.keyRowSpacing, this.transKeyViewData.shuffle,
								this.transKeyViewData.randomizeKeys,
								this.transKeyViewData.buttonStyle, m_isUpperFixMode, false, false, m_UseNumpadCancelBtn);
				}
				
				
				curKeyPad.setKeypadActionListener(this);		
				
				// Caches the arrangement so a later rebuild from this data reproduces it.
				this.transKeyViewData.keyCharsCache[0] = curKeyPad.keyChars;
				keypadContainer.addView(curKeyPad);
				
			}else {
				showKeypad(this.transKeyViewData.initialKeypad);
			}
			
			// Set the title above the editable text area.
			((TextView)findViewById(resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName))).setText(this.transKeyViewData.title);
			
			int doneBtnId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			// The done button is wired only when the layout declares its id. Its background name
			// gets a suffix chosen by buttonStyle 1 to 7, and any other style keeps the base name.
			if(doneBtnId != 0) {
			m_buttonDone = (ImageButton) findViewById(doneBtnId);
			String strBtnName = PrefStrings.decode("");
			switch (this.transKeyViewData.buttonStyle) {
			case 1:
				strBtnName += PrefStrings.decode("");
				break;
			case 2:
				strBtnName += PrefStrings.decode("");
				break;
			case 3:
				strBtnName += PrefStrings.decode("");
				break;
			case 4:
				strBtnName += PrefStrings.decode("");
				break;
			case 5:
				strBtnName += PrefStrings.decode("");
				break;
			case 6:
				strBtnName += PrefStrings.decode("");
				break;
			case 7:
				strBtnName += PrefStrings.decode("");
				break;
			default :break;
					
			}
			
			int doneBtnBg = resources.getIdentifier(strBtnName, PrefStrings.decode(""), packageName);
			if(m_buttonDone != null) {
				m_buttonDone.setBackgroundResource(doneBtnBg);
				m_buttonDone.setOnClickListener(this);
			}
			}

			int cancelBtnId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			// The cancel button follows the same style-suffix scheme as the done button.
			if(cancelBtnId != 0) {
			m_buttonCancel = (ImageButton) findViewById(cancelBtnId);
			String strBtnName = PrefStrings.decode("");
			switch (this.transKeyViewData.buttonStyle) {
			case 1:
				strBtnName += PrefStrings.decode("");
				break;
			case 2:
				strBtnName += PrefStrings.decode("");
				break;
			case 3:
				strBtnName += PrefStrings.decode("");
				break;
			case 4:
				strBtnName += PrefStrings.decode("");
				break;
			case 5:
				strBtnName += PrefStrings.decode("");
				break;
			case 6:
				strBtnName += PrefStrings.decode("");
				break;
			case 7:
				strBtnName += PrefStrings.decode("");
				break;
			default :break;
					
			}
			
			int cancelBtnBg = resources.getIdentifier(strBtnName, PrefStrings.decode(""), packageName);
			if(m_buttonCancel != null) {
				m_buttonCancel.setBackgroundResource(cancelBtnBg);
				m_buttonCancel.setOnClickListener(this);
			}
			}
			
			//clearall 버튼
			int cancelBtnId2 = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			 m_btnClearAll = (ImageButton) findViewById(cancelBtnId2); 
			
			// With clear-all disabled the button is set to GONE and takes no space; FetchComplete
			// toggles its visibility only while the option is on.
			if(cancelBtnId2 != 0) {
				if (m_useClearButton)
				{
					m_btnClearAll.setOnClickListener(this); 
				}		
				else 
					m_btnClearAll.setVisibility(View.GONE);
			}
			
			int editTextId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			this.editText = (EditText) findViewById(editTextId);

			// A textSize of 0 or less keeps the size set in the layout.
			if(this.transKeyViewData.textSize > 0)
				this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.transKeyViewData.textSize);	

			int noticeImgViewId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			m_lastInputView = (ImageView)findViewById(noticeImgViewId);	

			int imageKeyContainerId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			this.imageKeyContainer = (LinearLayout)findViewById(imageKeyContainerId);

			int keyscrollViewId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			this.keyscrollView = (HorizontalScrollView)findViewById(keyscrollViewId);
			
			// Without the clear-all button the scroll view gets 8 dp side margins, which is 16
			// pixels at a density of 2.0.
			if (!m_useClearButton)
			{   
				ViewGroup.MarginLayoutParams scrollLayoutParams = (MarginLayoutParams) keyscrollView.getLayoutParams();   
	     		int iSideMargin = (int)TypedValue.applyDimension ( 
	     		         TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());  
	     		scrollLayoutParams.setMargins(iSideMargin, 0, iSideMargin, 0);
			}
			  
			// Redraws input already held in the data, as after a restore: image input types 0, 2
			// and 3 go through DisplayImage, and every other type through displayText.
			if (this.transKeyViewData.inputString.length()  > 0) {
				if(this.transKeyViewData.inputType == 0 || this.transKeyViewData.inputType == 2 || 
						this.transKeyViewData.inputType == 3) {
					DisplayImage();
				}
				else
					displayText();	
			}
			
			// Removing first and then re-adding leaves exactly one cursor pair, at the end of the
			// row.
			removeCursorView(imageKeyContainer);
			this.resumeCursor();
			
			// Sets the hint, the clear-all visibility and the space key state for the current
			// count.
			FetchComplete();
		
			if(this.transKeyViewData.soundEnabled)
				loadSound(context);
	  }
	
	/**
	 * Restore variant of init with the same construction steps. It takes caps lock state from the
	 * data, builds the number pad fresh when createFresh is true, and clears the last-input image
	 * at the end.
	 */
	private void init(TransKeyCipher transKeyCipher, TransKeyData newTransKeyView, boolean createFresh) throws Exception{
			this.transKeyViewData = newTransKeyView;
			this.transKeyCipher = transKeyCipher;
			this.context = getContext();
			this.resources = getResources();
			final String packageName = context.getPackageName();
			int backgroundResId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			if (backgroundResId > 0) {
			 setBackgroundResource(backgroundResId);
			}
			
			LayoutInflater vi = (LayoutInflater)context.getSystemService(PrefStrings.decode(""));
			int idTk = 0;
			PrefStrings js = new PrefStrings();
			js.load(context);
			if (js.useAlternateLayout()) {
				idTk = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			}
			else {
				idTk = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			}
			addView(vi.inflate(idTk, null));
		
			m_iScale = getContext().getResources().getDisplayMetrics().scaledDensity; 
			
			m_line3Padding = ((int)(this.transKeyViewData.linePadding * m_iScale));
			m_topPadding = ((int)(this.transKeyViewData.topPadding * m_iScale));
			m_highestTopPadding = ((int)(this.transKeyViewData.highestTopPadding * m_iScale));
			this.m_useClearButton = transKeyViewData.useClearButton;
			
			// Find the container for the keypad.
			keypadContainer = (FrameLayout) findViewById(resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName));
			normalKeypad = new KeypadView[5];
			// The restored caps lock state must be set before showKeypad builds a keypad with it.
			m_isUpperFixMode = this.transKeyViewData.upperFixMode;
						
			if (this.transKeyViewData.layoutType == 4) {
				getPopupRes();
				// copyFromData passes true, so a restored number pad gets a new arrangement and
				// the cache below is overwritten with it.
				if (createFresh) {				
						curKeyPad =  new KeypadView(context, 4, 2, this.transKeyViewData.inputCount, this.transKeyViewData.symbolToggle,
								this.transKeyViewData.soundEnabled,
								this.transKeyViewData.keyRowSpacing,
								this.transKeyViewData.topPadding,
								this.transKeyViewData.highestTopPadding,
								this.transKeyViewData.shuffle, this.transKeyViewData.randomizeKeys,								
								this.transKeyViewData.buttonStyle, m_isUpperFixMode, false, false, m_UseNumpadCancelBtn);
				}
				else {
						curKeyPad =  new KeypadView(context, 4, 2, this.transKeyViewData.keyCharsCache[0],  this.transKeyViewData.inputCount, this.transKeyViewData.symbolToggle,
								this.transKeyViewData.soundEnabled, 
								this.transKeyViewData.keyRowSpacing, this.transKeyViewData.shuffle,
								this.transKeyViewData.randomizeKeys,
								this.transKeyViewData.buttonStyle, m_isUpperFixMode, false, false, m_UseNumpadCancelBtn);
				}
				
				curKeyPad.setKeypadActionListener(this);		
				
				this.transKeyViewData.keyCharsCache[0] = curKeyPad.keyChars;
				keypadContainer.addView(curKeyPad);
				
			}else {
				showKeypad(this.transKeyViewData.initialKeypad);
			}
			
			// Set the title above the editable text area.
			((TextView)findViewById(resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName))).setText(this.transKeyViewData.title);
			
			int doneBtnId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			if(doneBtnId != 0) {
			m_buttonDone = (ImageButton) findViewById(doneBtnId);
			String strBtnName = PrefStrings.decode("");
			switch (this.transKeyViewData.buttonStyle) {
			case 1:
				strBtnName += PrefStrings.decode("");
				break;
			case 2:
				strBtnName += PrefStrings.decode("");
				break;
			case 3:
				strBtnName += PrefStrings.decode("");
				break;
			case 4:
				strBtnName += PrefStrings.decode("");
				break;
			case 5:
				strBtnName += PrefStrings.decode("");
				break;
			case 6:
				strBtnName += PrefStrings.decode("");
				break;
			case 7:
				strBtnName += PrefStrings.decode("");
				break;
			default :break;
					
			}
			
			doneBtnId = resources.getIdentifier(strBtnName, PrefStrings.decode(""), packageName);
			m_buttonDone.setBackgroundResource(doneBtnId);
			}
			m_buttonDone.setOnClickListener(this);
			
			String strBgName = PrefStrings.decode("");
			switch (this.transKeyViewData.buttonStyle) {
			case 1:
				strBgName += PrefStrings.decode("");
				break;
			default :break;
			}
			int doneBgResId = resources.getIdentifier(strBgName, PrefStrings.decode(""), packageName);
			ImageView doneBgView = (ImageView) findViewById(doneBtnId);
			if(doneBgView != null) {
				doneBgView.setBackgroundResource(doneBgResId);
			}

			int cancelBtnId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			if(cancelBtnId != 0) {
			m_buttonCancel = (ImageButton) findViewById(cancelBtnId);
			String strBtnName = PrefStrings.decode("");
			switch (this.transKeyViewData.buttonStyle) {
			case 1:
				strBtnName += PrefStrings.decode("");
				break;
			case 2:
				strBtnName += PrefStrings.decode("");
				break;
			case 3:
				strBtnName += PrefStrings.decode("");
				break;
			case 4:
				strBtnName += PrefStrings.decode("");
				break;
			case 5:
				strBtnName += PrefStrings.decode("");
				break;
			case 6:
				strBtnName += PrefStrings.decode("");
				break;
			case 7:
				strBtnName += PrefStrings.decode("");
				break;
			default :break;
					
			}
			
			int cancelBtnBg = resources.getIdentifier(strBtnName, PrefStrings.decode(""), packageName);
			m_buttonCancel.setBackgroundResource(cancelBtnBg);
			m_buttonCancel.setOnClickListener(this);
			}
			
			//clearall 버튼
			int cancelBtnId2 = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			 m_btnClearAll = (ImageButton) findViewById(cancelBtnId2); 
			
			if(cancelBtnId2 != 0) {
				if (m_useClearButton)
				{
					m_btnClearAll.setOnClickListener(this); 
				}		
				else 
					m_btnClearAll.setVisibility(View.GONE);
			}
			
			int editTextId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			this.editText = (EditText) findViewById(editTextId);

			if(this.transKeyViewData.textSize > 0)
				this.editText.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.transKeyViewData.textSize);	

			int noticeImgViewId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			m_lastInputView = (ImageView)findViewById(noticeImgViewId);	

			int imageKeyContainerId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			this.imageKeyContainer = (LinearLayout)findViewById(imageKeyContainerId);

			int keyscrollViewId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName);
			this.keyscrollView = (HorizontalScrollView)findViewById(keyscrollViewId);
			
			if (!m_useClearButton)
			{   
				ViewGroup.MarginLayoutParams scrollLayoutParams = (MarginLayoutParams) keyscrollView.getLayoutParams();   
	     		int iSideMargin = (int)TypedValue.applyDimension ( 
	     		         TypedValue.COMPLEX_UNIT_DIP, 8f, getResources().getDisplayMetrics());  
	     		scrollLayoutParams.setMargins(iSideMargin, 0, iSideMargin, 0);
			}
			  
			if (this.transKeyViewData.inputString.length()  > 0) {
				if(this.transKeyViewData.inputType == 0 || this.transKeyViewData.inputType == 2 || 
						this.transKeyViewData.inputType == 3) {
					DisplayImage();
				}
				else
					displayText();	
			}
			
			removeCursorView(imageKeyContainer);
			this.resumeCursor();
			
			FetchComplete();
		
			if(this.transKeyViewData.soundEnabled)
				loadSound(context);
			
			if(m_lastInputView != null) {
				m_lastInputView.setImageDrawable(null);
			}
	  }
		  
		
		  /**
		   * Ends input through the listener's done callback. When an error text is given, two
		   * extras carry a 0 and the text. Without a listener nothing happens at all.
		   */
		  private void handleClose(String errStr) {
			  if(listener != null) {
				  Intent iResultIntent = new Intent();
				if(errStr != null && errStr.length() > 0) {
					iResultIntent.putExtra("", 0);
					iResultIntent.putExtra("", errStr);
				}
				setIntentData(iResultIntent);
				listener.done(iResultIntent);
			  }
		  }
		  
		  /**
		   * Adds the cursor pair only when cursorVisible is set; callers remove any existing pair
		   * first so that only one remains.
		   */
		  public void resumeCursor() {		  
			  	if (this.transKeyViewData.cursorVisible) 
			  		addCursorView(imageKeyContainer);
		  }

		  /**
		   * Text-mode display of one character. It adds a placeholder TextView sized from the edit
		   * field, updates the last-input image and, unless masking is immediate, restarts the
		   * hide timer.
		   */
		  private void addText(KeyButton eachButton) { 
			  if (this.transKeyViewData.cursorVisible)
				  removeCursorView(imageKeyContainer); 
			 
				TextView textImgView = new InputTextView(this, getContext());
			 
				textImgView.setText("");
				textImgView.setTextColor(Color.BLACK);
				float asteriskSize = this.editText.getTextSize(); 
				if (this.transKeyViewData.shrinkPercent > 0) {
					// Example: an edit text size of 40 with shrinkPercent 25 and scale rate 1.0
					// gives 40 × 75 / 100 × 1.0 = 30.
					textImgView.setTextSize(asteriskSize * (100 - this.transKeyViewData.shrinkPercent) / 100f * curKeyPad.getScaleRate());
				} else {
					textImgView.setTextSize(asteriskSize);
				}
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				
				// Leaves a gap of 3 scaled pixels after each placeholder.
				params.rightMargin = (int)(3 * m_iScale);
				textImgView.setLayoutParams(params); 
				imageKeyContainer.addView(textImgView);
					 
				int resId = 0;								
				resId = context.getResources().getIdentifier("", PrefStrings.decode(""), context.getPackageName());			
								
				Drawable noticeImg = context.getResources().getDrawable(resId);
				 
				if(m_lastInputView != null) {
					m_lastInputView.setImageDrawable(noticeImg);
				}
			   
				
				this.resumeCursor();
				
				// Hides any zoom popup left over from the key press.
				TouchZoomUp();
				 
				if (!this.transKeyViewData.maskImmediately) { 
					// Removing the pending task first means only the timer of the latest key runs;
					// m_hideTimerDelay is in seconds, so 2 becomes 2000 ms.
					handler.removeCallbacks(this.threadTask);					
					handler.postDelayed(this.threadTask, m_hideTimerDelay * 1000);
				}
								
		  }
		  
		  
		  /**
		   * Public done entry point. When fewer than minLength characters are typed it shows the
		   * minimum-length dialog and stops; otherwise it sends the result to the listener, which
		   * must already be set.
		   */
		  public void completeTranskey() {
			  
			  if(this.transKeyViewData.minLength > 0 && this.transKeyViewData.inputCount < this.transKeyViewData.minLength) {
					this.showMinMessageDialog();
					return;
				}
			  
				if(m_lastInputView != null){
					m_lastInputView.setImageDrawable(null);
				}
				
				Intent iResultIntent = new Intent();
				setIntentData(iResultIntent);
				listener.done(iResultIntent);
		  }
		  
		/**
		 * Dispatches a key press by keyCode. -9 is ignored entirely; -8, -6, -5, -10, -1, -2 and
		 * -3 go to the branches below; any other code is treated as a character. Only paths that
		 * fall through reach the sound and FetchComplete at the end.
		 */
		@Override
		public void onKey(KeyButton eachButton) {
			if(eachButton.keyCode == -9) {
				return;
			}
			
			if (eachButton.keyCode == -8) {
				handleBackspace();	
			} else if (eachButton.keyCode == -6) {
				handleShift();				
			} else if (eachButton.keyCode == -5) {
				// Key -5 finishes like the done button but still enforces the minimum length; it
				// plays the sound and returns before FetchComplete.
				if(this.transKeyViewData.minLength > 0 && this.transKeyViewData.inputCount < this.transKeyViewData.minLength) {
					this.showMinMessageDialog();
				}
				else handleClose(null);
				
				if(Global.debug)
					Log.d(PrefStrings.decode(""), PrefStrings.decode(""));				
				this.playBtnEffectOnlyResSound(eachButton);
				return;	
			}
			else if (eachButton.keyCode == -10) {
				// Key -10 cancels without playing a sound.
				handleCancel(null);
				return;	
			}
			else if (eachButton.keyCode == -1) {
				// Without symbolToggle this rebuilds the current keypad. With it, types 5 and 6
				// switch to 7, and types 7 and 8 switch to 5.
				if(!this.transKeyViewData.symbolToggle)
						showKeypad(this.curKeyPad.keypadType);
				else if((this.curKeyPad.keypadType == 5)|| (this.curKeyPad.keypadType == 6)) 
						showKeypad(7);
				else if((this.curKeyPad.keypadType == 7) || (this.curKeyPad.keypadType == 8))
						showKeypad(5);
			}  
			else if(eachButton.keyCode == -2){
				
				// Outside dialog mode, key -2 records the current type and switches to keypad 9,
				// doing nothing if already there; in dialog mode it shows an alert instead.
				if(!this.transKeyViewData.dialogMode){				
					if(curKeyPad.keypadType != 9) {
						// Saved so that key -3 can return to this keypad.
						this.transKeyViewData.lastKeypadType = curKeyPad.keypadType;
						showKeypad(9);
					}
				}
				else{
					
					// A non-empty dialogTitle overrides the default title.
					String title = PrefStrings.decode(""); 
					if(this.transKeyViewData.dialogTitle != null && this.transKeyViewData.dialogTitle.length() > 0) {
						title = this.transKeyViewData.dialogTitle;
					}
					
					new AlertDialog.Builder(context)
					.setTitle(title)
					.setPositiveButton(PrefStrings.decode(""), new DismissListener(this))
					.show();
				}
				
			}
			else if(eachButton.keyCode == -3){
				if(!this.transKeyViewData.dialogMode){
			  		// A lastKeypadType of 0 means none was recorded, so key -3 falls back to
			  		// keypad 5.
			  		if(this.transKeyViewData.lastKeypadType == 0) this.transKeyViewData.lastKeypadType = 5;
					showKeypad(this.transKeyViewData.lastKeypadType);
				}
			}
			else {
				// With blockSpace set, key -4 is dropped with no sound and no state change.
				if(this.transKeyViewData.blockSpace && eachButton.keyCode == -4)
					return;
				handleCharacter(eachButton);
			}
		
			if(Global.debug)
				Log.d(PrefStrings.decode(""), PrefStrings.decode(""));				
			this.playBtnEffectOnlyResSound(eachButton);
			FetchComplete();
		}
		
		/**
		 * Image-mode display of one character. It masks the previous entry, then appends the key's
		 * image, or the mask image right away for input type 3. The last-input view gets the
		 * prefixed image when such a resource exists, and the hide timer restarts unless masking
		 * is immediate.
		 */
		private void addImage(KeyButton key) {
			// For input types 2 and 3 this masks the entry that is currently last, before the new
			// one is appended, so only the newest entry can show its real image.
			ReplaceLastCharToAsterisk();
			int keyCode = key.keyCode;
			// The label name depends on both the keypad type and the key code, so the same code
			// maps to different images on different keypads.
			String curImage = ITranskeyCommon.keyLabel(curKeyPad.keypadType, keyCode);
			int imageResId = resources.getIdentifier(curImage, PrefStrings.decode(""), getContext().getPackageName());
			Drawable dMaxImg = resources.getDrawable(imageResId);
			if (this.transKeyViewData.inputType == 3) {
				imageResId = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, PrefStrings.decode(""), getContext().getPackageName());
				dMaxImg = resources.getDrawable(imageResId);
			}
			
			if (this.transKeyViewData.cursorVisible)
				removeCursorView(imageKeyContainer);
			
			ImageView inputImg = new InputImageView(this, getContext());
			
			// On SDK 3 and lower each image gets a 7-pixel top margin.
			if (Build.VERSION.SDK_INT <= 3) {
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				params.topMargin = 7;
				inputImg.setLayoutParams(params);
			}
			
			if (this.transKeyViewData.shrinkPercent > 0) {
				// Example: a 40×60 image with shrinkPercent 25 and scale rate 1.0 becomes 30×45; a
				// shrinkPercent of 0 or less keeps the intrinsic size.
				int imgWidth = (int)((dMaxImg.getIntrinsicWidth() * (100 - this.transKeyViewData.shrinkPercent)) / 100f * curKeyPad.getScaleRate());
				int imgHeight = (int)((dMaxImg.getIntrinsicHeight() * (100 - this.transKeyViewData.shrinkPercent)) / 100f * curKeyPad.getScaleRate());
				inputImg.setLayoutParams(new LinearLayout.LayoutParams(imgWidth, imgHeight));
			}
			
			inputImg.setImageDrawable(dMaxImg);
			imageKeyContainer.addView(inputImg);
			m_lastImageStr = curImage;
			
			if(m_lastInputView != null) {
				Drawable noticeImg = null;
				int resId = resources.getIdentifier(new StringBuilder(String.valueOf(m_CustomNaviLastInputImage_Prefix)).append(curImage).toString(), PrefStrings.decode(""), getContext().getPackageName());
				// A missing prefixed image leaves the last-input view unchanged.
				if(resId != 0) {
					noticeImg = resources.getDrawable(resId);
				}
				if(noticeImg != null) {
					m_lastInputView.setImageDrawable(noticeImg);
				}
			}
			
			// With maskImmediately, the image just added is replaced by the mask at once.
			if (this.transKeyViewData.maskImmediately) {
				ReplaceLastCharToAsterisk();
			}
			else {
				handler.removeCallbacks(this.threadTask);
				handler.postDelayed(this.threadTask, m_hideTimerDelay * 1000);
			}
			this.resumeCursor();
		}
		
		/**
		 * Replaces the last child of the input row with a MaskImageView, only for input types 2
		 * and 3 and only when the row has a child. The cursor pair is taken out first so that the
		 * last child is a character, then put back. Any zoom popup is hidden in every case.
		 */
		final void ReplaceLastCharToAsterisk() {
			if (this.transKeyViewData.inputType == 2 || this.transKeyViewData.inputType == 3) {
				if (this.transKeyViewData.cursorVisible)
					removeCursorView(this.imageKeyContainer);
				
				int countImg = this.imageKeyContainer.getChildCount();
				if (countImg > 0) {
					this.imageKeyContainer.removeViewAt(countImg - 1);
					int imageResId = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, PrefStrings.decode(""), getContext().getPackageName());
					Drawable dMaxImg = resources.getDrawable(imageResId);
					ImageView maskImg = new MaskImageView(this, getContext());
					
					if (Build.VERSION.SDK_INT <= 3) {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
						params.topMargin = 7;
						maskImg.setLayoutParams(params);
					}
					
					if (this.transKeyViewData.shrinkPercent > 0) {
						int imgWidth = (int)((dMaxImg.getIntrinsicWidth() * (100 - this.transKeyViewData.shrinkPercent)) / 100f * curKeyPad.getScaleRate());
						int imgHeight = (int)((dMaxImg.getIntrinsicHeight() * (100 - this.transKeyViewData.shrinkPercent)) / 100f * curKeyPad.getScaleRate());
						maskImg.setLayoutParams(new LinearLayout.LayoutParams(imgWidth, imgHeight));
					}
					
					maskImg.setImageDrawable(dMaxImg);
					this.imageKeyContainer.addView(maskImg);
					this.resumeCursor();
				}
			}
			TouchZoomUp();
		}
		
		/**
		 * Handles the three layout buttons; nothing happens while no listener is set.
		 */
		@Override
		public void onClick(View v) {
			if (listener!=null) {

				// Clear-all drops all input state at once: the views, cipher blocks, count and
				// dummy string, plus any toast and pending hide task.
				if(m_btnClearAll != null && v.getId() == m_btnClearAll.getId()) {
					if(m_lastInputView != null){
						m_lastInputView.setImageDrawable(null);
					}
					
					imageKeyContainer.removeAllViews();					
					this.transKeyViewData.cipherData = null;
					this.transKeyViewData.inputCount = 0;
					this.transKeyViewData.inputString = "";					

					if(this.m_toast != null)
						m_toast.cancel();
					handler.removeCallbacks(threadTask);	
					
					resumeCursor();	
					
					FetchComplete();	
					return;
				}
				else if (v.getId() == m_buttonDone.getId()) {
					// The done button applies the same minimum-length rule as completeTranskey.
					if(this.transKeyViewData.minLength > 0 && this.transKeyViewData.inputCount < this.transKeyViewData.minLength) {
						this.showMinMessageDialog();
						return;
					}
					
					if(m_lastInputView != null){
						m_lastInputView.setImageDrawable(null);
					}
					
					Intent iResultIntent = new Intent();
					setIntentData(iResultIntent);
					listener.done(iResultIntent);
					return;
				}
				else if(v.getId() == m_buttonCancel.getId()) {
					if(m_lastInputView != null){
						m_lastInputView.setImageDrawable(null);
					}
					
					Intent iResultIntent = new Intent();
					setIntentData(iResultIntent);
					listener.cancel(iResultIntent);
					return;
				}
					
				}
			
			}

			/**
			 * Fills the result Intent. With input it stores the hex of cipherData, an
			 * HMAC-prefixed copy, a copy padded with encrypted dummy blocks up to requiredLength
			 * and HMAC-prefixed again, the dummy string, the cipher key, the count, and a combined
			 * key-plus-data string. Without input it stores empty values, the key and a count of
			 * 0. uniqueIdMode 1 adds the device hash and its HMAC-prefixed form in both cases.
			 */
			public void setIntentData(Intent iIntent) {
				// Any overflow toast is dismissed before the result leaves the view.
				if(this.m_toast != null)
					m_toast.cancel();
				
				if(this.transKeyViewData.inputString.length() > 0) {
					String cipherHexData = TransKeyCipher.asHexString(this.transKeyViewData.cipherData);
	
					iIntent.putExtra("", cipherHexData);	
					
					byte[] transkeyRandomData = transKeyCipher.getSecureKey();
					// The HMAC is computed over the lowercased hex string with the cipher key and
					// a length of 16, and its hex is placed in front of the data.
					String cipherHexDataHMAC = TransKeyCipher.asHexString(CryptoUtil.hmac(cipherHexData.toLowerCase(), transkeyRandomData, 16));
					
					iIntent.putExtra("", new StringBuilder(String.valueOf(cipherHexDataHMAC)).append(cipherHexData).toString());
					
					// field encryption값: pad with encrypted dummy blocks up to the required length
					if(this.transKeyViewData.inputCount > 0 && this.transKeyViewData.inputCount < this.transKeyViewData.requiredLength) {
						// Example: requiredLength 6 with inputCount 4 appends 2 dummy blocks; with
						// no input, or a full count, no padding is added.
						int restLength = this.transKeyViewData.requiredLength - this.transKeyViewData.inputCount;
						
						for(int i=0; i<restLength; i++) {
							
							// Dummy blocks have zero in their first two bytes, where key blocks
							// hold keypad type and key code plus 1, and random values in the other
							// 14 bytes.
							byte[] keymapData = new byte[16];
							keymapData[0] = 0;
							keymapData[1] = 0;
							SecureRandom sr = null;
							try {
								sr = SecureRandom.getInstance(PrefStrings.decode(""));
								byte[] imsiData = new byte[14];
								sr.nextBytes(imsiData);
								System.arraycopy(imsiData, 0, keymapData, 2,  imsiData.length);
							} catch (NoSuchAlgorithmException e) { 
								SecureRandom r = new SecureRandom();		     
					    		byte[] imsiData = new byte[14];
					    		r.nextBytes(imsiData); 
					    		System.arraycopy(imsiData, 0, keymapData, 2,  imsiData.length);
					    		e.printStackTrace(); 
							}
							
							byte[] cipherKeymapData = transKeyCipher.encryptData(keymapData, 16);
							String fieldEncryptionStr = Utils.byteArrayToHex(cipherKeymapData);	
							cipherHexData += fieldEncryptionStr;   
							
						}
					}
					
					// The HMAC is recomputed over the padded string, so it also covers the dummy
					// blocks.
					String fullCipherHexDataHMAC = TransKeyCipher.asHexString(CryptoUtil.hmac(cipherHexData.toLowerCase(), transkeyRandomData, 16));
					iIntent.putExtra("", new StringBuilder(String.valueOf(fullCipherHexDataHMAC)).append(cipherHexData).toString());					
					
					iIntent.putExtra("", this.transKeyViewData.inputString);					
					//randym한 key를 그대로 리턴한다.
					iIntent.putExtra("", transKeyCipher.getSecureKey());
					
					iIntent.putExtra("", this.transKeyViewData.inputCount);		
					iIntent.putExtra("", PrefStrings.decode("")+TransKeyCipher.asHexString(transKeyCipher.getSecureKey()) + TransKeyCipher.asHexString(this.transKeyViewData.cipherData));
					
					//appendKey Mode값이 있는 경우 리턴한다.
					if(this.transKeyViewData.uniqueIdMode == 1) {				
						// The device hash is HMAC-prefixed the same way as the cipher data.
						String uniqueIdRetName1 = GetUniqueID();
						String uniqueIdHMAC = TransKeyCipher.asHexString(CryptoUtil.hmac(uniqueIdRetName1.toLowerCase(), transkeyRandomData, 16));
						String transkeyKeypad = uniqueIdHMAC + uniqueIdRetName1;
						
						iIntent.putExtra("", uniqueIdRetName1);					
						iIntent.putExtra("", transkeyKeypad);									
							return;
					}
				}
				else {
					iIntent.putExtra("", "");					
					iIntent.putExtra("", transKeyCipher.getSecureKey());
					iIntent.putExtra("", "");
					iIntent.putExtra("", 0);
					iIntent.putExtra("", "");		
					iIntent.putExtra("", "");
					
					//appendKey Mode값이 있는 경우 리턴한다.			
					if(this.transKeyViewData.uniqueIdMode == 1) {
						byte[] transkeyRandomData = transKeyCipher.getSecureKey();
						String uniqueIdRetName2 = GetUniqueID();
						String cipherHexDataHMAC = TransKeyCipher.asHexString(CryptoUtil.hmac(uniqueIdRetName2.toLowerCase(), transkeyRandomData, 16));
						String transkeyKeypad = cipherHexDataHMAC + uniqueIdRetName2;
						
						iIntent.putExtra("", uniqueIdRetName2);					
						iIntent.putExtra("", transkeyKeypad);									
					}			
				}
				}
		
		/**
		 * Scrolls the input row to its right end so the newest entry stays in view after a
		 * deletion.
		 */
		final void setScroll() {
			keyscrollView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
		}
		
		/**
		 * Restores the last-input image from a key image name plus the custom prefix; null input
		 * is ignored, and m_lastInputView must exist when this is called.
		 */
		public void reloadLastInput(String inputStr) {
			if(inputStr == null) return;
			m_lastImageStr = inputStr;
		
					
			int imageResId = resources.getIdentifier(new StringBuilder(String.valueOf(m_CustomNaviLastInputImage_Prefix)).append(m_lastImageStr).toString(), 
					PrefStrings.decode(""), this.context.getPackageName());			

			if(m_lastImageStr != null) {
				Drawable noticeImg= resources.getDrawable(imageResId);
				m_lastInputView.setImageDrawable(noticeImg);
			}
		}

		
		/**
		 * Shows the enlarged key popup for a pressed key; keyCode here is a drawable resource id
		 * from onDrawPopup, not a key code. The number pad uses its own popup shape; on other
		 * keypads column 0 uses the left shape, column 10 the right, and all others the middle.
		 * Two reusable children of m_containerZoom are found by tag or created once.
		 */
		public void TouchZoomDown(int keyCode, KeyButton key) {
			int centerX = key.centerX;
			int centery = key.topY;		
			int column = key.column;
			
			Drawable dPopUpImg;
			if(curKeyPad.keypadType == 4) {
				dPopUpImg = m_dNumberPopup;
			}else { 
				if(column == 0){
					dPopUpImg = m_dLeftQuertyPopup;
				}else if(column == 10){
					dPopUpImg = m_dRightQuertyPopup;
				}else {
					dPopUpImg = m_dMidQuertyPopup;
				}
			}
			
			// Without a zoom container nothing is drawn.
			if(m_containerZoom == null)
				return;
			
			int countChild = m_containerZoom.getChildCount();
			
			Button imageButton = null;
			if (countChild > 0) {
				for (int i = 0; i < countChild; i++) {
					View hidingButton = m_containerZoom.getChildAt(i);
					Object obj = hidingButton.getTag();
					
					// Reuses the background child tagged 0 instead of adding another one on each
					// press.
					if (obj != null && (Integer)obj == 0) {
						imageButton = (Button) hidingButton;
						imageButton.setVisibility(View.VISIBLE);
					}
				}
			}
			
			if(imageButton == null) {
				imageButton = new Button(context);
				imageButton.setTag(0);	
			}
			
			if (dPopUpImg == null)
				return;
					
			imageButton.setBackgroundDrawable(dPopUpImg);
							
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);			
			
			int iPopupImgWidth = dPopUpImg.getIntrinsicWidth();
			int iPopupImgHeight = dPopUpImg.getIntrinsicHeight();
			
			int iScaledPopupImgWidth = (int)(iPopupImgWidth * curKeyPad.getScaleRate());
			int iScaledPopupImgHeight = (int)(iPopupImgHeight * curKeyPad.getScaleRate());
			
			// Raises the popup by 80% of its scaled height above the key top and removes the
			// status bar offset; key top 500, height 100 and status bar 40 give 500 - 80 - 40 =
			// 380.
			int ypos = centery - (int)(iScaledPopupImgHeight * 0.8) - m_iStatusBarHeight;
			
			// Middle keys center the popup on the key; column 0 aligns it with the key's left edge
			// and column 10 with its right edge.
			int xpos = centerX - (iScaledPopupImgWidth/2);
			if (column == 0)
				xpos = key.leftX;
			else if(column == 10)
				xpos = key.rightX - iScaledPopupImgWidth;
			
		
			// On the number pad the popup background is placed at the key's top-left corner and no
			// enlarged key image is drawn; the rest of the method runs only for other keypads.
			if (curKeyPad.keypadType == 4) {
				int leftPos = key.leftX;
				int topPos = centery - m_iStatusBarHeight;
				int applyWidth = iScaledPopupImgWidth;
				int applyHeight = iScaledPopupImgHeight;
				
				layoutParams.width = applyWidth;
				layoutParams.height = applyHeight;
				
				layoutParams.setMargins(leftPos, topPos, 0, 0);				
				
				// countChild was read before any child was added, so 0 means the background button
				// is new and must be added.
				if (countChild == 0) {
					m_containerZoom.addView(imageButton, layoutParams);
				}				
				else {
					imageButton.setLayoutParams(layoutParams);
				}
				
			}else {
				int leftPos = xpos;
				int topPos = ypos;
				int applyWidth = iScaledPopupImgWidth;
				int applyHeight = iScaledPopupImgHeight;
				
				layoutParams.width = applyWidth;
				layoutParams.height = applyHeight;
				
				layoutParams.setMargins(leftPos, topPos, 0, 0);				
				
				if (countChild == 0) {
					m_containerZoom.addView(imageButton, layoutParams);
				}				
				else {
					imageButton.setLayoutParams(layoutParams);
				}
									

			int countChildLast = m_containerZoom.getChildCount();
			
			Button imageButtonLast = null;
			if (countChildLast > 0) {
				for (int i = 0; i < countChildLast; i++) {
					View hidingButton = m_containerZoom.getChildAt(i);
					Object obj = hidingButton.getTag();
					
					// Reuses the enlarged-key child tagged 1.
					if (obj != null && (Integer)obj == 1) {
						imageButtonLast = (Button) hidingButton;
						imageButtonLast.setVisibility(View.VISIBLE);
					}
				}
			}
			
			if(imageButtonLast == null) {
				imageButtonLast = new Button(context);
				imageButtonLast.setTag(1);
			}

			
			RelativeLayout.LayoutParams layoutParamsLast = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			
			Drawable dKeyImg = resources.getDrawable(keyCode);
			imageButtonLast.setBackgroundDrawable(dKeyImg);
			
			// The key image is drawn at 1.5 times its intrinsic size and then scaled by the keypad
			// rate; a 40-pixel image at rate 1.0 becomes 60.
			int iKeyImgWidth = (int)((int)(dKeyImg.getIntrinsicWidth() * 1.5) * curKeyPad.getScaleRate());
			int iKeyImgHeight = (int)((int)(dKeyImg.getIntrinsicHeight() * 1.5) * curKeyPad.getScaleRate());
			
			layoutParamsLast.width = iKeyImgWidth;
			layoutParamsLast.height = iKeyImgHeight;
		
			double lastPopupHeight = 1.5;
			double rightShiftRatio;
			double sideWidthRatio;
			
			// Landscape uses a smaller vertical factor and different side ratios than portrait.
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				lastPopupHeight = 1.1;
				rightShiftRatio = 0.3;
				sideWidthRatio = 0.7;
			}
			else {
				sideWidthRatio = 0.65;
				rightShiftRatio = 0.38;
			}
			   
			int space; 
			// Example in portrait with popup width 120 and key width 60: the middle shape gives a
			// space of 30, centering the key. A side shape uses 65% of its width, giving (78 - 60)
			// / 2 = 9, and the right shape is also shifted by (int)(120 × 0.38) = 45, putting the
			// key 54 pixels in from its left edge.
			if(dPopUpImg != m_dLeftQuertyPopup && dPopUpImg != m_dRightQuertyPopup)
			{
				space = (iScaledPopupImgWidth - iKeyImgWidth) / 2;
			}
			else 
			{
				space = (int) (iScaledPopupImgWidth * sideWidthRatio - iKeyImgWidth) / 2;
			}
			
			// The vertical inset is derived from the widths and scaled by lastPopupHeight, 1.5 in
			// portrait and 1.1 in landscape; with the numbers above, 30 × 1.5 puts the key 45
			// pixels below the popup top.
			int ySpace = (iScaledPopupImgWidth - iKeyImgWidth) / 2;
			
			int xpos2;
			if (dPopUpImg == m_dRightQuertyPopup) {
				xpos2 = xpos + space + (int) (iScaledPopupImgWidth * rightShiftRatio);
			}
			else {
				xpos2 = xpos + space;
			}
				
			int ypos2 = ypos + (int)(ySpace * lastPopupHeight);
			
			layoutParamsLast.setMargins(xpos2, ypos2, 0, 0);
			
			// A count of 1 means only the background exists yet, so the key image button is added;
			// otherwise the existing one is repositioned.
			if (countChildLast == 1) {
				m_containerZoom.addView(imageButtonLast, layoutParamsLast);
			}			
			else {
				imageButtonLast.setLayoutParams(layoutParamsLast);
			}
			}
			}		  
	
	
	/**
	 * Takes the top of the window's visible frame as the status bar height, once per view. kWindow
	 * must have been set through setWindow first, since it is used without a check.
	 */
	public void getStatusBarHeight() { 
		
		if(m_isGetStatusBar)
			return;
		
		m_isGetStatusBar = true;
		
		Rect rectgle= new Rect();
		Window window= kWindow;
		window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
		int last = rectgle.top;
		// When the frame's left edge is not 0 and its top is above 50 pixels, the height is taken
		// as 0; in every other case it is the frame top.
		if(rectgle.left != 0) {
			if(last > 50){
				m_iStatusBarHeight = 0;
				return;
		 
			}else {
				m_iStatusBarHeight = last;
			}
		}
		
		m_iStatusBarHeight = last;
		return;
	}
	
	
	private boolean existCursorView(LinearLayout layout) {
		if(layout == null) return false;
		int childCount = layout.getChildCount();
		for(int i=0; i<childCount; i++) {
			View v = layout.getChildAt(i);
			if(v instanceof CursorView)
				return true;
		}
		return false;
	}
	
	/**
	 * Adds a 2-pixel-wide cursor followed by an invisible mask-sized image. The pair must stay
	 * adjacent, because removeCursorView deletes the view right after the cursor.
	 */
	private void addCursorView(LinearLayout layout) {
		
		CursorView cursor = new CursorView(context);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(2,  LayoutParams.MATCH_PARENT);
		cursor.setLayoutParams(params);
		layout.addView(cursor);
				
		int resId = context.getResources().getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, PrefStrings.decode(""), context.getPackageName());
		Drawable dMaxImg = context.getResources().getDrawable(resId);
		ImageView invisibleImg = new ImageView(context);
		invisibleImg.setImageDrawable(dMaxImg);
		
		
		
		// Without shrinkPercent the placeholder keeps the image's intrinsic size.
		if (this.transKeyViewData.shrinkPercent > 0) {
			int imgWidth = (int)((dMaxImg.getIntrinsicWidth() * (100 - this.transKeyViewData.shrinkPercent)) / 100f * curKeyPad.getScaleRate());
			int imgHeight = (int)((dMaxImg.getIntrinsicHeight() * (100 - this.transKeyViewData.shrinkPercent)) / 100f * curKeyPad.getScaleRate());
	
			// Keep the placeholder within the input field height
			float editFieldHeight = editText.getHeight(); 
			if(imgHeight > editFieldHeight) {
				// Example: a 40×80 placeholder in a 60-pixel field gets a ratio of 60 × 0.75 / 80
				// = 0.5625 and becomes 22×45.
				float ratio = (float)(editFieldHeight * 0.75 / imgHeight);
				
				imgWidth = (int)(imgWidth* ratio);
				imgHeight = (int)(imgHeight* ratio);
			
			}
			LinearLayout.LayoutParams invisibleParams = new LinearLayout.LayoutParams(imgWidth, imgHeight);
			invisibleImg.setLayoutParams(invisibleParams);
		}
		
		invisibleImg.setVisibility(View.INVISIBLE);
		
		layout.addView(invisibleImg);
			
	}
	
	/**
	 * Removes the first cursor found and the view right after it, its placeholder, and returns
	 * whether a cursor was present. The next child is read before the removal, so index shifting
	 * does not change which view goes.
	 */
	private boolean removeCursorView(LinearLayout layout) {
		int childCount = layout.getChildCount();
		for(int i=0; i<childCount; i++) {
			View cursor = layout.getChildAt(i);
			View invisibleImg = layout.getChildAt(i + 1);
			
			if(cursor instanceof CursorView) {
				layout.removeView(cursor);
				if(invisibleImg != null)
					layout.removeView(invisibleImg);			
				return true;
			}
		}
		return false;
	}

	// Returns a random printable placeholder character; the key code is not used.
	private char createDummy(int code) {
		// nextInt(93) yields 0 to 92, so the result runs from '!' (33) to '}' (125); if the
		// algorithm lookup fails, the char 0 is returned.
		char dummy = 0;
		int randNumber = 0;
		try {
			randNumber = SecureRandom.getInstance(PrefStrings.decode("")).nextInt(93);
			dummy = (char)('!' + randNumber);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return (dummy);
	}
	
	
	/**
	 * Plays the loaded resource sound only when sound is enabled and a sound was loaded.
	 */
	private void playBtnEffectOnlyResSound(KeyButton btn){
		if(this.transKeyViewData.soundEnabled) {
			if(Global.debug) Log.d(PrefStrings.decode(""), PrefStrings.decode(""));			
		    if (soundid != 0) {
		    	// Plays at full volume on both channels, priority 0, no loop, normal rate.
		    	sound_pool.play(soundid, 1, 1, 0, 0, 1);
		    }
		}
    }
	
	/**
	 * The system click plays only when the custom sound is off, so the two never play together.
	 */
	private void playBtnEffectOnlyInternalSound(KeyButton btn){
		if(!this.transKeyViewData.soundEnabled) {
			if(Global.debug) Log.d(PrefStrings.decode(""), PrefStrings.decode(""));			
			btn.playSoundEffect(SoundEffectConstants.CLICK);
		}
    }
	
	private void loadSound(Context ctx) {
		// Allows up to 5 simultaneous streams on the music stream.
		sound_pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
		  
		int resId = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), ctx.getPackageName());
		if(resId != 0)
			soundid = sound_pool.load(ctx, resId,1);    
	}
	
	/**
	 * Accepts key codes of 0 and above, plus -4. At the length limit it shows the overflow toast,
	 * if a message is set, and stops. Otherwise it encrypts a block for the key, appends it to
	 * cipherData, increments inputCount, adds a dummy char to inputString and updates the display.
	 * The caps handling at the end runs on every call.
	 */
	private void handleCharacter(KeyButton key){
		if (key.keyCode >= 0 || key.keyCode == -4) {
			
			// requiredLength is a hard cap: with requiredLength 6, the seventh accepted key is
			// rejected here.
			if(this.transKeyViewData.requiredLength <= this.transKeyViewData.inputCount ){
	    		if (this.transKeyViewData.overflowMessage == null) return;
	    		if (this.transKeyViewData.overflowMessage.length() == 0) return;
	    		
	    		// A single toast is reused, so repeated overflows replace its text instead of
	    		// stacking new toasts.
	    		if(m_toast != null)
		    		m_toast.setText(this.transKeyViewData.overflowMessage);
		    	else 
		    		m_toast = Toast.makeText(context, this.transKeyViewData.overflowMessage, Toast.LENGTH_LONG );
	    		// Shift the toast up by a tenth of the key height
	    		int offset = 0 - (curKeyPad.deviceProfile.heightUnit / 10);
		    	m_toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, offset);
		    	m_toast.show();
				TouchZoomUp();
	    		return;
			}	
			
			// Block layout: byte 0 is keypad type plus 1, byte 1 is key code plus 1, and bytes 2
			// to 15 stay zero unless m_SameKeyEncryptEnable fills them randomly. Example: key code
			// 3 on keypad 5 gives bytes 6 and 4, and DisplayImage subtracts the 1 again.
			byte[] keymapData = new byte[16];
			keymapData[0] = (byte)(curKeyPad.keypadType + 0x01);
			keymapData[1] = (byte)(key.keyCode + 0x01);
			
			// Off by default, so the same key on the same keypad yields the same plaintext block.
			if(m_SameKeyEncryptEnable) {
				SecureRandom sr = null;
				try {
					sr = SecureRandom.getInstance(PrefStrings.decode(""));
					byte[] imsiData = new byte[14];
					sr.nextBytes(imsiData);
					System.arraycopy(imsiData, 0, keymapData, 2,  imsiData.length);
				} catch (NoSuchAlgorithmException e) {
					SecureRandom r = new SecureRandom();		     
		    		byte[] imsiData = new byte[14];
		    		r.nextBytes(imsiData); 
		    		System.arraycopy(imsiData, 0, keymapData, 2,  imsiData.length);
					e.printStackTrace();
				}
			}
			
			// Key -4 is always stored as the fixed pair 6 and 37, whatever keypad is shown;
			// DisplayImage reads it back as keypad 5, index 36.
			if(key.keyCode == -4) {
				keymapData[0] = 6;
				keymapData[1] = 37;
			}
				
			byte[] cipherKeymapData = null;
			try {
				// cipherData grows by copying into a new array of (inputCount + 1) × 16 bytes, 48
				// when two entries exist. State changes only after encryption succeeds, so a
				// failure leaves the count and data as they were and ends input through
				// handleClose with the message.
				cipherKeymapData = transKeyCipher.encryptData(keymapData, 16);
				if(this.transKeyViewData.inputCount > 0) {
					byte[] tempValue = new byte[(this.transKeyViewData.inputCount+1) * 16];				
					System.arraycopy(this.transKeyViewData.cipherData, 0, tempValue, 0 , this.transKeyViewData.cipherData.length); 
					System.arraycopy(cipherKeymapData, 0, tempValue, this.transKeyViewData.cipherData.length , cipherKeymapData.length);					
					this.transKeyViewData.cipherData = tempValue;
				}
				else {
					this.transKeyViewData.cipherData = cipherKeymapData;	
				}
				this.transKeyViewData.inputCount++;
			} catch (Exception e) {
				this.handleClose(e.getMessage());
				e.printStackTrace();
				return;
			}
			
			if(Global.debug) Log.d(PrefStrings.decode(""), PrefStrings.decode(""));
			
			// Key -4 gets no internal click here.
			if (key.keyCode != -4)
				this.playBtnEffectOnlyInternalSound(key);

			// Only a random dummy char enters inputString, whose length moves together with
			// inputCount.
			char ret = createDummy(key.keyCode);
			this.transKeyViewData.inputString += ret;
			

			if(this.transKeyViewData.inputType == 0 || this.transKeyViewData.inputType == 2 || this.transKeyViewData.inputType == 3 ) {
				addImage(key);
				
			}
			else {
				addText(key);	
			}
		
		}		
		
		// Return to the lower keypad after one character unless upper fix mode is on.
		if(this.transKeyViewData.upperToggle && !m_isUpperFixMode) {
			if(curKeyPad.keypadType == 6)
				showKeypad(5);
			else if(curKeyPad.keypadType == 8)
				showKeypad(7);
		}
	}
	  
	/**
	 * Creates a new KeypadView of type 5 to 9 on every call, adds it to the container and makes it
	 * current, hiding the previous one, which stays attached. Any other type returns before
	 * curKeyPad changes. The zoom popup resources are looked up again first.
	 */
	private void showKeypad(int keypadType) {
		getPopupRes();
		// Instantiate the appropriate keypad
		
		if (keypadType == 5) {
			normalKeypad[0] =  new KeypadView(context, 5, 5, this.transKeyViewData.inputCount, this.transKeyViewData.symbolToggle,
					m_line3Padding,
					m_topPadding,
					m_highestTopPadding, this.transKeyViewData.dialogMode, this.transKeyViewData.soundEnabled,
					this.transKeyViewData.keyRowSpacing, this.transKeyViewData.keyColSpacing,
					this.transKeyViewData.shuffle, this.transKeyViewData.randomizeKeys,
					m_isUpperFixMode, this.transKeyViewData.buttonStyle, false, false, m_UseNumpadCancelBtn);
			
			normalKeypad[0].setKeypadActionListener(this);
			
			// Only keypad 5 stores its arrangement in keyCharsCache[0], the same slot the number
			// pad uses.
			this.transKeyViewData.keyCharsCache[0] = normalKeypad[0].keyChars;
			keypadContainer.addView(normalKeypad[0]);
		} 
		else if (keypadType == 6) { 
			normalKeypad[1] =  new KeypadView(context, 6, 5, this.transKeyViewData.inputCount, this.transKeyViewData.symbolToggle,
					m_line3Padding,
					m_topPadding,
					m_highestTopPadding, this.transKeyViewData.dialogMode, this.transKeyViewData.soundEnabled,
					this.transKeyViewData.keyRowSpacing, this.transKeyViewData.keyColSpacing,
					this.transKeyViewData.shuffle, this.transKeyViewData.randomizeKeys,
					m_isUpperFixMode, this.transKeyViewData.buttonStyle,false, false, m_UseNumpadCancelBtn);
			
			normalKeypad[1].setKeypadActionListener(this);
			keypadContainer.addView(normalKeypad[1]);
		}
		else if (keypadType == 7) {
			normalKeypad[2] =  new KeypadView(context, 7, 5, this.transKeyViewData.inputCount, this.transKeyViewData.symbolToggle,
					m_line3Padding,
					m_topPadding,
					m_highestTopPadding, this.transKeyViewData.dialogMode, this.transKeyViewData.soundEnabled,
					this.transKeyViewData.keyRowSpacing, this.transKeyViewData.keyColSpacing, this.transKeyViewData.shuffle,
					this.transKeyViewData.randomizeKeys,
					m_isUpperFixMode, this.transKeyViewData.buttonStyle,false, false, m_UseNumpadCancelBtn);
			
			normalKeypad[2].setKeypadActionListener(this);
			keypadContainer.addView(normalKeypad[2]);
		}
		else if (keypadType == 8) {
			normalKeypad[3] =  new KeypadView(context, 8, 5, this.transKeyViewData.inputCount, this.transKeyViewData.symbolToggle,
					m_line3Padding,
					m_topPadding,
					m_highestTopPadding, this.transKeyViewData.dialogMode, this.transKeyViewData.soundEnabled,
					this.transKeyViewData.keyRowSpacing, this.transKeyViewData.keyColSpacing, this.transKeyViewData.shuffle,
					this.transKeyViewData.randomizeKeys, 
					m_isUpperFixMode, this.transKeyViewData.buttonStyle,false, false, m_UseNumpadCancelBtn);
			
			normalKeypad[3].setKeypadActionListener(this);
			keypadContainer.addView(normalKeypad[3]);
		}
		else if (keypadType == 9) {
			normalKeypad[4] =  new KeypadView(context, 9, 5,  this.transKeyViewData.inputCount, this.transKeyViewData.symbolToggle,
					m_line3Padding,
					m_topPadding,
					m_highestTopPadding, this.transKeyViewData.dialogMode, this.transKeyViewData.soundEnabled,
					this.transKeyViewData.keyRowSpacing, this.transKeyViewData.keyColSpacing, this.transKeyViewData.shuffle,
					this.transKeyViewData.randomizeKeys,
					m_isUpperFixMode, this.transKeyViewData.buttonStyle,false, false, m_UseNumpadCancelBtn);			
						
			normalKeypad[4].setKeypadActionListener(this);
		
			keypadContainer.addView(normalKeypad[4]);
		}
		else return;
		
		
		if(curKeyPad != null)
			curKeyPad.setVisibility(View.INVISIBLE);
		// Example: type 7 selects normalKeypad[2].
		curKeyPad = normalKeypad[keypadType - 5];
		curKeyPad.setVisibility(View.VISIBLE);
		// Recorded so that a rebuilt view opens on the keypad shown last.
		this.transKeyViewData.initialKeypad = curKeyPad.keypadType;
		
		FetchComplete();
	}
	
	/**
	 * Shift transitions: 5 goes to 6 and 7 goes to 8. From 6 or 8 without upperToggle it returns
	 * to the lower keypad. With upperToggle, the first press there turns fix mode on and rebuilds
	 * the same keypad, and the next press turns it off and returns to the lower one.
	 */
	private void handleShift() {
		switch(curKeyPad.keypadType) {
			case 5:
				showKeypad(6);
				break;
			case 6:
				if(this.transKeyViewData.upperToggle) {
					if(!m_isUpperFixMode) {
						m_isUpperFixMode = true;
						this.transKeyViewData.upperFixMode = true;
						showKeypad(6);
					}
					else {
						m_isUpperFixMode = false;
						this.transKeyViewData.upperFixMode = false;
						showKeypad(5);
					}
				}
				else
					showKeypad(5);
				return;
			case 7:
				showKeypad(8);
				break;
			case 8:
				if(this.transKeyViewData.upperToggle) {if(!m_isUpperFixMode) {
					m_isUpperFixMode = true;
					showKeypad(8);
					}
					else {
					m_isUpperFixMode = false;
					showKeypad(7);
					}
				}					
				else 
					showKeypad(7);
				break;
		}
	}

	/**
	 * Syncs the hint and clear-all visibility with inputCount, then updates whether the space key
	 * can be clicked while the count is below the limit. INVISIBLE keeps the clear-all button's
	 * space in the layout.
	 */
	public void FetchComplete() {
		if(this.transKeyViewData.inputCount == 0) {
			if(editText != null)
				editText.setHint(this.transKeyViewData.hint);
					
			if(m_btnClearAll != null  && m_useClearButton) 
			m_btnClearAll.setVisibility(View.INVISIBLE);
		}
		else {
			if(editText != null)
				editText.setHint("");

			if(m_btnClearAll != null && m_useClearButton) 
				m_btnClearAll.setVisibility(View.VISIBLE);
		}
		
		if(this.transKeyViewData.requiredLength <= this.transKeyViewData.inputCount) {
			return;
		}	
		setSpaceKeyClickable();
	}
	
	/**
	 * Redraws stored input after a rebuild, one view per entry. For input types 2 and 3 every
	 * entry is drawn with the mask image. For type 0 it decrypts each 16-byte block, maps the
	 * keypad type and index back to a key code table, converts the code with DEC_WORD and picks an
	 * image prefix by character class. Decryption exceptions propagate to init's caller.
	 */
	private void DisplayImage() throws Exception {	
		
		String curImage = null; 
		byte[] cipherInput = new byte[16];
 		int imageResId = 0;
 		Drawable dMaxImg = null;
		
		if(this.transKeyViewData.inputCount > 0) {
		
			for(int i=0; i<this.transKeyViewData.inputCount; i++) {
				if((this.transKeyViewData.inputType == 2 || this.transKeyViewData.inputType == 3) && (i != this.transKeyViewData.inputCount)) {	
					
						imageResId = resources.getIdentifier(KEY_PRE_STRING_INPUT_PASSWORD, PrefStrings.decode(""), getContext().getPackageName());							
						dMaxImg = resources.getDrawable(imageResId);	
				}
				else {
					System.arraycopy(this.transKeyViewData.cipherData, i*16, cipherInput, 0, 16);
					byte[] resultByte = transKeyCipher.decryptData(cipherInput, 16);
					
					// Reverses the plus-1 encoding from handleCharacter.
					int inputKeyPadType = resultByte[0]-1;
					int keyCodeReal = resultByte[1]-1;
					int keyCode = 0;
					
					switch(inputKeyPadType){
						case 4:
							// The index is used directly into the static table of the decoded
							// keypad type; types outside 4 to 9 fall back to key code 0.
							keyCode = KeypadView.numberKeyCodes[keyCodeReal];
							break;
						case 5:
							keyCode = KeypadView.textKeyCodes[keyCodeReal];
							break;
						case 6:
							keyCode = KeypadView.symbolKeyCodes[keyCodeReal];
							break;
						case 7:
							keyCode = KeypadView.symbolKeyCodes[keyCodeReal];
							break;
						case 8:
							keyCode = KeypadView.punctKeyCodes[keyCodeReal];					
							break;
						case 9:
							keyCode = KeypadView.specialKeyCodes[keyCodeReal];
							break;
						default:
							keyCode = 0;
							break;
					}		
					
					char charType = (char) TransKeyCipher.DEC_WORD(keyCode);			
					if (Character.isLowerCase(charType)){
						// Example: 'c' gives prefix 0 with offset 2.
						curImage = KEY_PRE_STRING_INPUT[0] + (charType - 'a');
					}else if (Character.isUpperCase(charType)) {
						curImage = KEY_PRE_STRING_INPUT[1] + (charType - 'A');
					}else if (Character.isDigit(charType)) {
						// Digits use the stored index, not the digit's value.
						curImage = KEY_PRE_STRING_INPUT[2] + keyCodeReal;
					}else if (Character.isWhitespace(charType)) {
						curImage = PrefStrings.decode("");
					}else {
						// Other characters: indexes 10 to 20 keep prefix 2; from 21 up they move
						// to prefix 3 shifted down by 11, so index 25 becomes 14.
						if (keyCodeReal >= 10 && keyCodeReal < 21) {
							 curImage = KEY_PRE_STRING_INPUT[2] + keyCodeReal;
						}
						else {
							if (keyCodeReal >= 21) keyCodeReal -= 11;
							curImage = KEY_PRE_STRING_INPUT[3] + keyCodeReal;
						}
					}
					
					imageResId = resources.getIdentifier(curImage, PrefStrings.decode(""), context.getPackageName());							
					dMaxImg = resources.getDrawable(imageResId);											
				}
				
				
		
				// After the loop this holds the name of the last entry drawn.
				m_lastImageStr = curImage;
				
				ImageView noticeImg = new DisplayImageView(this, getContext());
				
				if (Build.VERSION.SDK_INT <= 3) {
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					params.topMargin = 7;
					noticeImg.setLayoutParams(params);
				}
			     
				  
				if (this.transKeyViewData.shrinkPercent > 0) {
					int imgWidth = (int)((dMaxImg.getIntrinsicWidth() * (100 - this.transKeyViewData.shrinkPercent)) / 100f * curKeyPad.getScaleRate());
					int imgHeight = (int)((dMaxImg.getIntrinsicHeight() * (100 - this.transKeyViewData.shrinkPercent)) / 100f * curKeyPad.getScaleRate());
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(imgWidth, imgHeight);
					noticeImg.setLayoutParams(params);
					
				}
				
				noticeImg.setImageDrawable(dMaxImg);
				
				imageKeyContainer.addView(noticeImg);
										
				if(m_lastInputView != null) {
					int resId = resources.getIdentifier(new StringBuilder(String.valueOf(m_CustomNaviLastInputImage_Prefix)).append(curImage).toString(), PrefStrings.decode(""), this.context.getPackageName());			
					if(curImage != null) {
						Drawable noticeImg_last= resources.getDrawable(resId);
						m_lastInputView.setImageDrawable(noticeImg_last);
					}
				}
				
			}
			this.resumeCursor();
		}
	}
	
	/**
	 * Text-mode redraw: one placeholder TextView per char in inputString, sized the same way as in
	 * addText, then the cursor pair at the end.
	 */
	private void displayText() {
		if (this.transKeyViewData.inputString.length() > 0) {
			for(int i=0; i<this.transKeyViewData.inputString.length(); i++) {
			     
				TextView textImgView = new DisplayTextView(this, getContext());
				
				textImgView.setText("");
				textImgView.setTextColor(Color.BLACK);
				float asteriskSize = this.editText.getTextSize();
				if (this.transKeyViewData.shrinkPercent > 0) {
					textImgView.setTextSize(asteriskSize * (100 - this.transKeyViewData.shrinkPercent) / 100f * curKeyPad.getScaleRate());
				} else {
					textImgView.setTextSize(asteriskSize);
				}
				
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
				params.rightMargin = (int)(3 * m_iScale);
				textImgView.setLayoutParams(params); 

				imageKeyContainer.addView(textImgView);
				int resId = context.getResources().getIdentifier("", PrefStrings.decode(""), context.getPackageName());			
				Drawable dMaxImg = context.getResources().getDrawable(resId);			
				if(m_lastInputView != null){
					m_lastInputView.setImageDrawable(dMaxImg);
				}
				
	 		}
			this.resumeCursor();
		}
	}  
	
	
	
	/**
	 * Device identifier from ITranskeyCommon, sent with results when uniqueIdMode is 1.
	 */
	public String GetUniqueID() {
		return ITranskeyCommon.computeDeviceHash(context);
	}

	/**
	 * Bound to the Looper of the thread that constructs the view; it posts the delayed threadTask
	 * from addText and addImage.
	 */
	private Handler handler = new Handler();    
	
	private Runnable threadTask = new HideTask(this);	
	/**
	 * Delay before threadTask runs, in seconds.
	 */
	int m_hideTimerDelay = 2;
	/**
	 * When true, bytes 2 to 15 of each key block are random instead of zero.
	 */
	boolean m_SameKeyEncryptEnable = false;
	boolean m_UseNumpadCancelBtn = false;
	int m_line3Padding = 0;
	int m_topPadding = 0;
	int m_highestTopPadding = 0;
	/**
	 * One toast reused for overflow messages; it is cancelled when results are built or the input
	 * is cleared.
	 */
	Toast m_toast = null;
	
	/**
	 * Must be called before the first popup, because getStatusBarHeight reads this window.
	 */
	public void setWindow(Window window){
		kWindow = window;
	}
	
	 
	/**
	 * Looks up the zoom overlay and its four popup shapes: number pad, left, middle and right.
	 */
	private void getPopupRes() { 
		String packageName = context.getPackageName();
	
		m_containerZoom = (RelativeLayout)findViewById(resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName));
		int resPopUpNum = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""),  packageName);
		m_dNumberPopup =  resources.getDrawable(resPopUpNum);  
			
		int resPopUpLeft = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""),  packageName);
		m_dLeftQuertyPopup =  resources.getDrawable(resPopUpLeft);
			
		int resPopUpMid = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""),  packageName);
		m_dMidQuertyPopup =  resources.getDrawable(resPopUpMid);
			
		int resPopUpRight = resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""),  packageName);
		m_dRightQuertyPopup  =  resources.getDrawable(resPopUpRight);
	}
	
	/**
	 * Sets the info text only when the layout contains that view.
	 */
	public void setInfoMessage(String msg) {
		String packageName = context.getPackageName();
		
		TextView m_naviInfoMsg01 = (TextView)findViewById(resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName));
		
		if(m_naviInfoMsg01 != null) { 
			m_naviInfoMsg01.setText(msg);
		}	
	}
	
	/**
	 * Sets the notice text only when the layout contains that view.
	 */
	public void setNoticeMessage(String msg) {
		String packageName = context.getPackageName();
		
		TextView m_naviInfoMsg02 = (TextView)findViewById(resources.getIdentifier(PrefStrings.decode(""), PrefStrings.decode(""), packageName));
		if(m_naviInfoMsg02 != null) {
			m_naviInfoMsg02.setText(msg);
		}
	}
	
	
	 ITransKeyActionListener listener;
	/**
	 * Receives the done and cancel Intents; the result paths either do nothing or depend on it
	 * being set.
	 */
	public void setTransKeyListener(ITransKeyActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Public finish: true completes and false cancels, and both first require the minimum length,
	 * showing the dialog instead. FetchComplete runs afterwards either way.
	 */
	public void finishTransKey(boolean isComplete) { 
		if (isComplete) {
			if(this.transKeyViewData.minLength > 0 && this.transKeyViewData.inputCount < this.transKeyViewData.minLength) {
				this.showMinMessageDialog();
			}
			else
				handleClose(null);
		}
		else {
			if(this.transKeyViewData.minLength > 0 && this.transKeyViewData.inputCount < this.transKeyViewData.minLength) {
				this.showMinMessageDialog();
			}
			else		
				handleCancel(null);
		}
					
		FetchComplete();
	}
	
	/**
	 * Called on a key press: it measures the status bar once, hides the previous popup, and draws
	 * a new one unless the key is null or the input is full.
	 */
	@Override
	public void onDrawPopup(KeyButton key) {
		getStatusBarHeight();
		TouchZoomUp();
		if(key == null)
			return;
		if(this.transKeyViewData.requiredLength <= this.transKeyViewData.inputCount)
			return;
		int keyCode = key.keyCode;
		String keyImageName = ITranskeyCommon.keyLabel(curKeyPad.keypadType, keyCode);
		// Passes a drawable resource id, which TouchZoomDown loads as the enlarged key image.
		TouchZoomDown(resources.getIdentifier(keyImageName, PrefStrings.decode(""), getContext().getPackageName()), key);
	}
	  
	/**
	 * Cancel counterpart of handleClose: the same error extras, sent through listener.cancel.
	 */
	private void handleCancel(String errStr) {
		if(listener != null) {
		
			Intent iResultIntent = new Intent();
			if(errStr != null && errStr.length() > 0) {
				iResultIntent.putExtra("", 0);
				iResultIntent.putExtra("", errStr);
			}
			setIntentData(iResultIntent);
			listener.cancel(iResultIntent);
		}
	}
	
	/**
	 * The title is minLength followed by a decoded text, unless minMessageTitle is set; the button
	 * listener receives this view.
	 */
	private void showMinMessageDialog() {
		String message = new StringBuilder(String.valueOf(this.transKeyViewData.minLength)).append(PrefStrings.decode("")).toString();
		String title = message;
		if(this.transKeyViewData.minMessageTitle != null && this.transKeyViewData.minMessageTitle.length() > 0) {
			title = this.transKeyViewData.minMessageTitle;
		}
		new AlertDialog.Builder(context)
		.setTitle(title)
		.setPositiveButton(PrefStrings.decode(""), new MinMessageDialogListener(this))
		.show();
	}
		
		
	
	/**
	 * Removes the last displayed entry, then drops the last 16-byte block and dummy char. Both
	 * input modes take the same steps: cancel the hide timer, take out the cursor pair so the last
	 * child is an entry, remove it and put the cursor back.
	 */
	private void handleBackspace() {
		if(this.transKeyViewData.inputType == 0 || this.transKeyViewData.inputType == 2 ||this.transKeyViewData.inputType == 3 ) {
			handler.removeCallbacks(this.threadTask);
			
			if (this.transKeyViewData.cursorVisible)
			removeCursorView(imageKeyContainer);
			
			// 이미지 삭제 부분
			int countImg = imageKeyContainer.getChildCount();
			if (countImg  > 0) {	
				imageKeyContainer.removeViewAt(countImg - 1);
				resumeCursor();
				this.setScroll();
			}
			else if ( countImg
					 == 0) {
				this.resumeCursor();
			}

		}
		else { 
			handler.removeCallbacks(this.threadTask);
			
			if (this.transKeyViewData.cursorVisible)
			removeCursorView(imageKeyContainer);
			
			// 이미지 삭제 부분
			int countImg = imageKeyContainer.getChildCount();
			if ( countImg> 0) {
				imageKeyContainer.removeViewAt(countImg - 1);
				resumeCursor();
				this.setScroll();	
			}
			else if ( countImg
					 == 0) {
				this.resumeCursor();
			}

		}
		
		// Data is shortened only while inputString is non-empty. Example: inputCount 3 truncates
		// cipherData to 32 bytes and the count to 2, and a count of 1 sets the data to null and
		// the count to 0.
		if (this.transKeyViewData.inputString.length()  > 0 ) {
			try {
			if(this.transKeyViewData.inputCount > 1) {
				byte[] tempValue = new byte[(this.transKeyViewData.inputCount-1) * 16];	
				System.arraycopy(this.transKeyViewData.cipherData, 0, tempValue, 0 , tempValue.length); 
				this.transKeyViewData.cipherData = tempValue;	
				this.transKeyViewData.inputCount--;
			} 
			else {
				this.transKeyViewData.cipherData = null;  
				this.transKeyViewData.inputCount = 0;
			}
			} catch (Exception e) {
				this.handleClose(e.getMessage());
				e.printStackTrace();
			return;
		}
			this.transKeyViewData.inputString = this.transKeyViewData.inputString.substring(0, this.transKeyViewData.inputString.length() - 1);
		}
		
		if(m_lastInputView != null) {
			m_lastInputView.setImageDrawable(null);
	}
	}
	
	/**
	 * On keypads other than the number pad, the space key is made unclickable when the count
	 * equals requiredLength; in every other case it is made clickable again.
	 */
	private void setSpaceKeyClickable() {
		if(curKeyPad != null && this.transKeyViewData != null) {
			if(curKeyPad.keypadType != 4 && this.transKeyViewData.requiredLength == this.transKeyViewData.inputCount) {
				KeyButton spaceKey = curKeyPad.getSpaceKey();
				if(spaceKey != null) {
					spaceKey.setClickable(false);
					return;
				}
			}
			else {
				KeyButton spaceKey = curKeyPad.getSpaceKey();
				if(spaceKey != null) {
					spaceKey.setClickable(true);
				}
			}
		}
	}
	
	/**
	 * Hides all zoom children without removing them, so TouchZoomDown can reuse them.
	 */
	public void TouchZoomUp() {
		if(m_containerZoom == null)
			return;
		int countChild = m_containerZoom.getChildCount();
		for(int i=0; i<countChild; i++) {
			m_containerZoom.getChildAt(i).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * A non-empty prefix gets a decoded separator appended; null or empty clears it, so image
	 * names are then used without a prefix.
	 */
	public void setCustumNaviImagePrefix(String prefix) {
		if(prefix != null && prefix.length() != 0) {
			m_CustomNaviLastInputImage_Prefix = new StringBuilder(String.valueOf(prefix)).append(PrefStrings.decode("")).toString();
			return;
		}
		m_CustomNaviLastInputImage_Prefix = "";
	}
	
	/**
	 * Resource name of the mask image, used for masked entries and for the cursor placeholder.
	 */
	static String KEY_PRE_STRING_INPUT_PASSWORD ="";
	 
	private static final String LOG_TAG = ""; 
	/**
	 * Five image-name prefixes. DisplayImage uses index 0 for lowercase, 1 for uppercase, 2 for
	 * digits and part of the other characters, and 3 for the remaining characters.
	 */
	static String[] KEY_PRE_STRING_INPUT = {PrefStrings.decode(""), PrefStrings.decode(""), PrefStrings.decode(""), PrefStrings.decode(""), PrefStrings.decode("")}; 
	
	/**
	 * Number of encrypted entries, the count that the length limit and minimum checks use.
	 */
	public int getInputLength() {
		return this.transKeyViewData.inputCount; 
	}

}
