/*
 * Shows every non-empty field of one certificate and checks its validity in the background.
 * setData rebuilds the certificate from the string array in the intent and fills the list. 200 ms
 * later VerifyTask spins an icon while CertMgr.verifyCert runs off the main thread, then shows an
 * OK, revoked or error state. Tapping a row toggles its value between one truncated line and the
 * full text.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.ListActivity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XDetailData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.go.pelraro.nip.android.R;

public class XecureSmartCertDetailInfo extends ListActivity {
	public final static String mCertLocationKey = "cert_location_key";
	public final static String mParsedXDetailDataKey = "parsed_xdetail_data_key";
	public final static int mXecureSmartCertDetailInfoID = 73000;
	
    private CertMgr mCertMgr = null;
	private XDetailData mCertDataInfo;
	/**
	 * Read from the intent, defaulting to 101, and passed to verifyCert as the certificate's
	 * location.
	 */
	private int 		mCertLocation;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_xecure_smart_cert_detail_info);
        
        mCertMgr = CertMgr.getInstance();
        
        setData();
        
        Handler handler = new Handler();
        
        // Verification is posted 200 ms after onCreate on the main thread; AsyncTask then moves
        // the check itself onto a worker thread.
        handler.postDelayed(new Runnable(){
           	@Override
			public void run() {
		        new VerifyTask().execute();
			}
		}, 200);
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		LinearLayout view = (LinearLayout)v;
		
		// The second child of the row is taken as the value text; an END ellipsis means it is
		// collapsed, so the tap expands it, and otherwise the tap collapses it back to one line.
		TextView txtV = (TextView)view.getChildAt(1);
		
		//truncated이면
    	if (TextUtils.TruncateAt.END.equals(txtV.getEllipsize())) {
    		txtV.setSingleLine(false);
    		txtV.setEllipsize(null);
    	} else {
    		txtV.setSingleLine(true);
    		txtV.setEllipsize(TextUtils.TruncateAt.END);
    	}
    }
    
    private void setData() {
    	String[] parsedXDetailDataValues = getIntent().getStringArrayExtra(mParsedXDetailDataKey); 
    	mCertDataInfo = new XDetailData(parsedXDetailDataValues, 0);
    	mCertLocation = getIntent().getIntExtra(mCertLocationKey, 101);
    	
    	TextView certNameTV = (TextView)findViewById(R.id.main_msg);
    	
    	certNameTV.setText(mCertDataInfo.getValue(7));
    	
        List<Map<String, String>> aList = new ArrayList<Map<String, String>>();
        
        // Index 0 is skipped and rows run to the array length; null or empty values are left out,
        // so the list can be shorter than the data.
        for(int i=1; i<parsedXDetailDataValues.length; i++) {
        	if(mCertDataInfo.getValue(i) != null && !"".equals(mCertDataInfo.getValue(i))) {
	        	Map<String, String> a = new HashMap<String, String>();
	        	a.put("keyText", mCertDataInfo.getKeyText(i));
	        	a.put("valueText", mCertDataInfo.getValue(i));
	        	
	        	aList.add(a);
        	}
        }
        
        ListAdapter adapter = new SimpleAdapter(this, aList, R.layout.crypto_xecure_smart_cert_detail_info_row,
        		new String[]{"keyText", "valueText"}, new int[]{R.id.key_text, R.id.value_text});
        
        setListAdapter(adapter);
    }
    

	private class VerifyTask extends AsyncTask<Void, Void, Integer> {
		private ImageView mIcon;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			mIcon = (ImageView)findViewById(android.support.v4.R.id.icon);
			
			mIcon.setImageResource(R.drawable.indeterminate_spinner);
			
			Animation anim = AnimationUtils.loadAnimation(XecureSmartCertDetailInfo.this, R.anim.animation_rotate);
			
			mIcon.startAnimation(anim);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Runs on the worker thread; the name in value 7 identifies which certificate at
			// mCertLocation is verified.
			int retStatus = mCertMgr.verifyCert(mCertLocation, 
					3, mCertDataInfo.getValue(7), 0);
			
			return retStatus;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			Integer retStatus = result;
			
			mIcon = (ImageView)findViewById(android.support.v4.R.id.icon);
			
        	TextView subMsgTextV1 = (TextView)findViewById(R.id.sub_msg1);
        	TextView subMsgTextV2 = (TextView)findViewById(R.id.sub_msg2);
            			
			// Status 0 or 1 counts as valid, and 2 as revoked with the sub messages left as laid
			// out. Anything else is an error whose second line comes from the library's last error
			// message.
			switch(retStatus) {
			case 0:
			case 1:
				mIcon.setImageResource(R.drawable.cert_verify_ok);
				
				subMsgTextV1.setText(getString(R.string.cert_detail_info_verify_normal_decorated));
				subMsgTextV2.setText(getString(R.string.cert_detail_info_verify_sub_normal_decorated));

				break;
				
			case 2: // revoked
				mIcon.setImageResource(R.drawable.cert_verify_revoke);
				
				break;

			default:
				mIcon.setImageResource(R.drawable.cert_verify_error);
				
				subMsgTextV1.setText(getString(R.string.cert_detail_info_error_decorated));

				XCoreUtil xcoreUtil = new XCoreUtil();
        		String errMsg = xcoreUtil.lastErrMsg();
				subMsgTextV2.setText(errMsg);
				break;
			}

			// The rotation is stopped in every case, after the result icon has been set.
			mIcon.clearAnimation();
			
			super.onPostExecute(result);
		}
	}
}
