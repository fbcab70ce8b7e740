package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.webkit.WebView;

import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

/**
 * Installs the secure keypad on XKEditText fields and passes each keypad result to the hosting
 * Activity, which must implement XecureKeypadResultInterface.
 */
public class XecureKeypadUtil {
	
	/** 보안 키패드 Activity 호출 ID */
    private static final int xecureKeypadID = 70000;
    
    /** 보안 키패드 Activity ResultValue Key - LocalWebView(TBrowser) */
    public static final String XKSLocalWebViewResultKey = "LocalWebViewResultKey";
    
    /** 보안 키패드 Activity 호출 ID - LocalWebView(TBrowser) */
    public static final int XKSLocalWebViewRequestCode = 70010;
	
    /** keypad 결과를 저장할 임시 변수. */
    private byte[] mPassword = null;
    
    private String mDummyData = null;
    private int mRealDataLength = 0;
    
    /**
	 * 입력 필터 - EditText에 입력되는 내용을 제어한다.
	 *
	 */
	private InputFilter[] mInputFilter = new InputFilter[] {
		new InputFilter() {
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
						return null;
					}
		}
	};
	
	/**
	 * 입력 필터 - EditText에 입력되는 내용을 제어한다.
	 *
	 */
	private InputFilter[] mNullInputFilter = new InputFilter[] {
		new InputFilter() {
			// Rejects every edit: an empty source (a deletion) puts the removed span back, and any
			// inserted text becomes "". Once set, the field's text cannot change by typing or
			// deleting.
			public CharSequence filter(CharSequence source, int start,
					int end, Spanned dest, int dstart, int dend) {
				if (source.length() < 1) {
                    return dest.subSequence(dstart, dend);
                }

                return "";
					}
		}
	};
	
	public void setXecureKeypad(Activity activity, int[] xecureKeypadTextIds, int[] xecureKeypadTextStrings)
	{
		setXecureKeypad(activity, xecureKeypadTextIds, xecureKeypadTextStrings, null, null);
	}
    
	/**
	 * 해당 EditText에 보안 키패드를 설치한다.
	 * @param activity Activity
	 * @param xecureKeypadTextIds 보안 키패드를 설치할 에디트 ID<br/>
	 * <pre>
	 * 		int[] mPasswordFormEditTextIDS = new int[]{R.id.edit1, R.id.edit2}
	 * </pre>
	 * @param xecureKeypadTextStrings 보안 키패드가 설치될 Activity Title ID
	 * <pre>
	 * 		int[] mActivityTexts = new int[]{R.string.string1, R.string.string2}
	 * </pre>
	 */
    public void setXecureKeypad(Activity activity, int[] xecureKeypadTextIds, int[] xecureKeypadTextStrings, int[] xecureKeypadTextMaxLength, int[] xecureKeypadTextKeypadTypes) {
    	// The ids array sets the loop count. The strings array must not be null, and any non-null
    	// optional array needs at least as many entries, or indexing throws.
    	int length = xecureKeypadTextIds.length;

    	for(int i=0; i<length; i++) {
    		XKEditText focusEditText = (XKEditText)activity.findViewById(xecureKeypadTextIds[i]);
    		String activityTitle = activity.getString(xecureKeypadTextStrings[i]);
    		// -1 means no limit; only a positive value is applied in startXecureKeypadActivity.
    		int maxLength = -1;
    		if(xecureKeypadTextMaxLength != null)
    		{
    			maxLength = xecureKeypadTextMaxLength[i];
    		}
    		// Keypad type 1 is used when no types array is given.
    		int keypadType = 1;
    		if(xecureKeypadTextKeypadTypes != null)
    		{
    			keypadType = xecureKeypadTextKeypadTypes[i];
    		}
    		// TYPE_NULL keeps the system soft keyboard from taking input, and the transformation
    		// masks whatever text is shown.
    		focusEditText.setInputType(InputType.TYPE_NULL);
    		focusEditText.setTransformationMethod(new PasswordTransformationMethod());
    		startXecureKeypadActivity(focusEditText, activityTitle, i, maxLength, -1, keypadType, null);
    		
    	}
    }
    
    /**
     * Sets up the field for the keypad: view type 1, the given keypad type, the title as subtitle
     * and an input-complete button. A max length of zero or less leaves the field's current limit
     * alone.
     */
    public void startXecureKeypadActivity(XKEditText focusEditText, String activityTitle, int requestCode, int xecureKeypadMaxLength, int xecureKeypadImageID, int xecureKeypadKeyType, String bundleKey) {
		focusEditText.setXKViewType(1);
		
		focusEditText.setXKKeypadType(xecureKeypadKeyType);
		
		focusEditText.setSubTitle(activityTitle);
        // 입력 완료 버튼
        focusEditText.setUseInputButton(true);
        
        // 최대길이 설정
        if(0 < xecureKeypadMaxLength)
        	focusEditText.setXKKeypadMaxLength(xecureKeypadMaxLength);
    }
    
    /**
     * Request codes below 70000 are ignored. The field index is requestCode - 70000, so 70002
     * selects xecureKeypadIds[2].
     */
    public void xecureKeypadActivityResult(Activity activity, int requestCode, int resultCode, Intent data, int[] xecureKeypadIds) {
	    if(requestCode < xecureKeypadID) return;
	    
	    //보안 키패드 입력 결과 처리
		/** 입력 결과가 저장될 변수에 기본 값을 설정한다.  */
		int aIndex = requestCode - xecureKeypadID;
		if(aIndex<0) aIndex = 0;
		
		// 사용자가 Back Key로 보안 키패드 Activity를 종료
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == Activity.RESULT_CANCELED) {
			if(data != null) {
				// User Back Press
				Log.d("Error","");
			}
		}
		// 보안 키패드 오류
		else if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == 200000){
			Log.d("Error","인덱스 생성에 실패하였습니다.");
		} else {
			/** 입력 된 보안 키패드 내용을 임시 변수에 저장한다.  */
			try {
				Log.d("XecureKeypad", "aIndex ==== " + aIndex);
				// -1 marks a slot with no field. The delegate is still called with whatever
				// mPassword already holds.
				if(xecureKeypadIds[aIndex] != -1){
					XKEditText focusEditText = (XKEditText)activity.findViewById(xecureKeypadIds[aIndex]);
					// Empty input returns before the delegate is called and before resetPlainData,
					// so an earlier mPassword is kept.
					mRealDataLength = focusEditText.getData().length();
					
					if(mRealDataLength == 0) {
						// 데이터가 없을 경우
						return;
					} else {
						mPassword = new byte[mRealDataLength];
						// The byte count follows the platform default charset, so it can differ
						// from the character count.
						mPassword = focusEditText.getData().getBytes();
						
						// 에디트 텍스트에 아무런 데이터도 입력되지 않게 함
						focusEditText.setFilters(mInputFilter);
						// This replaces the filter set just before, leaving the field locked
						// against further edits.
						focusEditText.setFilters(mNullInputFilter);
					}
				}
			} catch(NullPointerException e) {
				Log.d("XecureSmart", "NullPointer Exception");
			} catch(ArrayIndexOutOfBoundsException ae) {
				Log.d("XecureSmart", "Array is out of Bounds");
			} catch(Exception err) {
				Log.d("XecureSmart", "Unknown Exception");
			}
		}
		
		// Exceptions inside the try are only logged, so this always runs afterwards. The cast
		// throws if the Activity does not implement the interface.
		XecureKeypadResultInterface delegate = (XecureKeypadResultInterface)activity;
		// The delegate gets this same array, which resetPlainData zeroes right after. Delegates
		// must copy it, as the clone() calls in the activities do.
		delegate.setXecureKeypadResult(aIndex, mPassword);
		delegate.doNext();
		
		resetPlainData();
    }
    
    /**
	 * 보안 키패드에서 입력된 결과를 0으로 초기화한다.<br/>
	 */
	public void resetPlainData() {
		// Overwrites the plaintext with zeros before the reference is dropped.
		if(mPassword != null) {
			for(int i=0;i<mPassword.length;i++) {
				mPassword[i] = 0x00;
			}	
		}
		mPassword = null;
	}
	
	/**
	 * Zeroes the caller's array in place and keeps its reference. null is a no-op.
	 */
	public void resetPlainData(byte[] data) {
		if(data != null) {
			for(int i=0;i<data.length;i++) {
				data[i] = 0x00;
			}	
		}
	}
	
	/**
	 * Returns false as soon as any argument is null or empty. With no arguments it returns true.
	 */
	public boolean isResultsNotEmpty(byte[]... data) {
		for(int i=0;i<data.length;i++) {
			if(data[i] == null || data[i].length == 0) {
				return false;
			}
		}
		return true;
	}
	
	/////////////////// XecureKeypad Activity Web App Inner
	
	/**보안 키패드 설치 TBrowser Web Inner */
	public void startXecureKeypadActivityForWeb(XKEditText focusEditText, String activityTitle, int keypadType, int imageID, int maxLength, String bundleKey)
	{
		// The web path always uses request code 0.
		startXecureKeypadActivity(focusEditText, activityTitle, 0, maxLength, imageID, keypadType, bundleKey);
	}
    
    /**
     * 보안 키패드의 입력 결과를 처리 TBrowser Web Inner용
     */
	public void xecureKeypadActivityResultForWeb(WebView webView, int resultCode, Intent data) {
		// 보안 키패드 입력 결과 처리
		if(resultCode == Activity.RESULT_CANCELED) {
			// On cancel only a non-null Intent is logged; nothing is sent to the page.
			if(data != null) {
				// 사용자가 BackKey로 종료
				Log.e("Error","");
			}
		}
    	else if(resultCode == Activity.RESULT_OK) {
    		/** 보안 키패드 입력 결과를 반환 받는다.  */
    		int resultValue = data.getIntExtra(XKSLocalWebViewResultKey, 0);
    		
    		/** 보안 키패드 입력 결과를 이용하여 에디트 박스에 값을 설정한다.  */
    		webView.loadUrl("javascript:setXecureKeypadResult('"+resultValue+"')");
    	}
    }
}
