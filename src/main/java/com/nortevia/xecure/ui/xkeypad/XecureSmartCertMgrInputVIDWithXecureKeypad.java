package com.nortevia.xecure.ui.xkeypad;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.ui.crypto.XecureSmartCertMgrCopy;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKConstants;
import com.nortevia.xecurekeypad.XKEditText;

import kr.go.pelraro.nip.android.R;

/**
 * Collects a 13-digit number through the secure keypad and forwards it to XecureSmartCertMgrCopy.
 */
public class XecureSmartCertMgrInputVIDWithXecureKeypad extends Activity implements XecureKeypadResultInterface{

	/** Activity ID */
	public static final int mXecureSmartCertMgrInputVidID = 72600;
	/** VID*/
	public static final String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";
    /** 입력받은 vid가 들어가는 변수 */
    private byte[] mVid = null;
    
    private XecureKeypadUtil xecureKeypadUtil = new XecureKeypadUtil();
    private final int[] xecureKeypadTextIds = new int[]{R.id.vid_edittext};
	private final int[] xecureKeypadTextStrings = new int[] {R.string.resident_registration_number};
	/**
	 * The limit of 13 matches the length check in onOKButtonClick, so on this screen only a full
	 * 13 digits goes through.
	 */
	private final int[] xecureKeypadMaxLength = new int[] {13};
	private final int[] xecureKeypadTextKeypadTypes = new int[] {0};

    @Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        /** 이 Activity에서 사용할 XML View를 설정(res/layout/crypto_xecure_smart_cert_mgr_input_vid_xk.xml) */
        setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid_xk);
        
        /** Title의 확인 버튼에 대한 Click Listener */
		Button okBtn = (Button) findViewById(R.id.top_right_button);
		okBtn.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // 확인 버튼을 클릭
	        	onOKButtonClick(v);
	        }
	    });
        
		/** 보안 키패드 설치 */
		xecureKeypadUtil.setXecureKeypad(this, xecureKeypadTextIds, xecureKeypadTextStrings, xecureKeypadMaxLength, xecureKeypadTextKeypadTypes);
    }
    
    /**
     * view is not read; doNext passes null.
     */
    private void onOKButtonClick(View view){
        /** View에서 필요한 객체를 얻어 온다.  */
        XTopView topView = (XTopView) findViewById(R.id.top_view);
        
        /** 입력된 보안 정보가 있는지를 확인한다.  */
        if(mVid == null || mVid.length == 0) {
        	/** 입력 된 보안 정보가 없는 경우를 처리 */
        	topView.setDescription("주민등록 번호를 입력하세요");
        } else {
			/** 입력 된 보안 정보가 있는 경우를 처리 */
			if( mVid.length < 13 ) {
				topView.setDescription("주민등록 번호 자리수가 맞지 않습니다.");
			}
			else {
				/** 다음 Activity 설정 */
				Intent intent = new Intent(this, XecureSmartCertMgrCopy.class);
				/** 입력 된 보안 정보를 설정 */
				intent.putExtra("vid_key", new String(mVid));
				// XecureSmartCertMgrCopy takes over this screen's result, so its result goes to
				// whoever started this Activity. This screen then finishes.
				intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
                /** 서명 인증서 복사하기 Activity 호출 */
                startActivity(intent);
                finish();
			}
        }
    }
    /**
	 * Back Key를 눌렀을 때 데이터를 초기화 하고 호출한 Activity로 CANCEL 신호를 전송.
	 */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Zeroes mVid in place; null is a no-op.
    	XUtil.resetByteArray(mVid);
    	
    	setResult(RESULT_CANCELED, new Intent(this, TBrowser.class));
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		//보안 키패드 입력 결과 처리
		/** 입력 결과가 저장될 변수에 기본 값을 설정한다.  */
		/** 입력 결과가 저장될 변수 */
		int mRealDataLength = 0;
		// 사용자가 Back Key로 보안 키패드 Activity를 종료
		if(requestCode == XKConstants.XKKeypadRequestCode && resultCode == RESULT_CANCELED) {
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
				// The result is routed by the focused view, not by requestCode. If nothing has
				// focus, the NPE is caught and doNext still runs.
				switch (this.getCurrentFocus().getId()) {
					/** 주민등록 번호 입력창 */
					case R.id.vid_edittext:
						XKEditText dualpinNumberEditText = (XKEditText)findViewById(xecureKeypadTextIds[0]);
						mRealDataLength = dualpinNumberEditText.getData().length();
						// Empty input returns without calling doNext.
						if(mRealDataLength == 0) {
							// 데이터가 없을 경우
							return;
						} else {
							mVid = new byte[mRealDataLength];
							mVid = dualpinNumberEditText.getData().getBytes();
							// Stores a clone, so mVid no longer refers to the getBytes array.
							setXecureKeypadResult(0, mVid);
						}
						break;
				}
			} catch(NullPointerException e) {
				Log.d("XecureSmart", "NullPointer Exception");
			} catch(ArrayIndexOutOfBoundsException ae) {
				Log.d("XecureSmart", "Array is out of Bounds");
			} catch(Exception err) {
				Log.d("XecureSmart", "Unknown Exception");
			}
		}
		
		// Also runs after a cancel or a logged error.
		doNext();
    }
    
	@Override
	public void setXecureKeypadResult(int index, byte[] data) {
		switch (index) {
		case 0:
			if (data != null) {
				mVid = data.clone();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * onOKButtonClick reads mVid, so it must run before mVid is zeroed. Zeroing happens whether or
	 * not it ran.
	 */
	public void doNext() {
		if(xecureKeypadUtil.isResultsNotEmpty(mVid)) {
			onOKButtonClick(null);
		}
		
		XUtil.resetByteArray(mVid);
	}

}
