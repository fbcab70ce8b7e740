/*
 * Shows the subject RDN of a root certificate, passed in the launching Intent under
 * mSubjectRDNKey, next to the string CertMgr.verifyRootCaCert returns for it, which goes into the
 * hash_value view.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;

import kr.go.pelraro.nip.android.R;

public class XecureSmartVerifyRoot extends Activity {
	public static final String mSubjectRDNKey = "verify_root_cert_subject_rdn_key";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.crypto_xecure_smart_cert_verify_root);
		
		Intent aIntent = getIntent();
	
		String aSubjectRDN = aIntent.getStringExtra(mSubjectRDNKey);

		String aHashValue = verifyRootCert(aSubjectRDN);
		
		TextView aSubjectView = (TextView)findViewById(R.id.cert_subject_rdn);
		aSubjectView.setText(aSubjectRDN);
		
		TextView aHashView = (TextView)findViewById(R.id.hash_value);
		aHashView.setText(aHashValue);
	}
	
	/**
	 * Calls CertMgr with the fixed arguments 1 and 14 plus the RDN and returns its string
	 * unchanged; the initial "" is always overwritten.
	 */
	private String verifyRootCert(String sSubjectRDN) {
		String aHashValue="";
		
		aHashValue = CertMgr.getInstance().verifyRootCaCert(1, 14, sSubjectRDN);

		return aHashValue;
	}
}
