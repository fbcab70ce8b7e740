/*
 * Reads a VID from a text field and, when it has at least 13 characters, hands it to
 * XecureSmartCertMgrCopy under vid_key and closes itself; shorter input only shows an error in the
 * top view.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.browser.TBrowser;

import kr.go.pelraro.nip.android.R;

/**
 * <p>인증서 복사 전에 VID를 입력받는 Activity<p>
 */
public class XecureSmartCertMgrInputVID extends Activity {

	public static final int mXecureSmartCertMgrInputVidID = 72600;
	public static final String mXecureSmartCertMgrInputVIDKey = "xecure_smart_cert_mgr_input_vid_key";

	private String mVid;

	//액티비티 생성 및 UI설정
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr_input_vid);

		((Button) findViewById(R.id.top_right_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				onOKButtonClick(view);
			}
		});
	}

	//확인버튼 클릭시
	private void onOKButtonClick(View view) {
		XTopView xTopView = (XTopView) findViewById(R.id.top_view);	//상단에 메시지 표시하기 위함
		TextView et = (TextView) findViewById(R.id.vid_edittext);
		mVid = et.getText().toString();
		Intent intent;
		// Empty input and input of 1 to 12 characters show the same message. For example, 12
		// characters falls through to the end without starting anything, while 13 or more
		// proceeds, with no upper limit.
		if( mVid.length() == 0) {
			xTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));	//vid입력안한 경우
			return;
		} else if( mVid.length() < 13) {
			xTopView.setDescription(getString(R.string.xecure_smart_cert_mgr_copy_wrong_vid));	//vid 13자리 미만으로 입력한 경우
		} else {
			intent = new Intent(this, XecureSmartCertMgrCopy.class);	//다음화면 띄움
			intent.putExtra("vid_key", mVid);		//VID 전달
			// With FORWARD_RESULT the copy screen's result goes to whoever started this activity,
			// which is why this one can finish straight away.
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
		}
	}

	/**
	 * @see android.app.Activity#onBackPressed()
	 */
	//뒤로가기 버튼 누르면 취소 결과를 설정
	@Override
	public void onBackPressed() {
		super.onBackPressed();

		Intent intent = new Intent(this, TBrowser.class);
		setResult(RESULT_CANCELED, intent);
	}
}
