/*
 * Wires three buttons so that each starts its certificate list screen for a result, using that
 * screen's own ID as the request code.
 */
package com.nortevia.xecure.ui.crypto;

import kr.go.pelraro.nip.android.R;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * 인증서 관리 메뉴: 사용자, 공인(CA), 최상위(Root) 인증서 목록으로 이동한다.
 */
public class XecureSmartCertMgr extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_mgr);

		open(R.id.cert_mgr_user_btn, XecureSmartCertMgrUser.class, XecureSmartCertMgrUser.mXecureSmartCertMgrUserID);
		open(R.id.cert_mgr_public_btn, XecureSmartCertMgrPublic.class, XecureSmartCertMgrPublic.mXecureSmartCertMgrPublicID);
		open(R.id.cert_mgr_root_btn, XecureSmartCertMgrRoot.class, XecureSmartCertMgrRoot.mXecureSmartCertMgrRootID);
	}

	/**
	 * The screen and code are final so the anonymous listener can capture them. Each click goes
	 * through startActivityForResult, so results come back to this Activity's onActivityResult.
	 */
	private void open(int buttonId, final Class<?> screen, final int requestCode) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(XecureSmartCertMgr.this, screen), requestCode);
			}
		});
	}
}
