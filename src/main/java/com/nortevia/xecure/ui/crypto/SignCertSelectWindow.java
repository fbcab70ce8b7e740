/*
 * Lets the user pick a certificate for a requested operation and gathers what that operation needs
 * before returning. onCreate reads the request from the intent, sets a description for the call
 * mode, and fills the list from the chosen media, either directly or through the media spinner. A
 * list click stores the chosen subject RDN and media ID. It then either returns at once (envelope
 * mode) or opens a PKCS11 password, password-change or password screen. onActivityResult takes the
 * entered passwords, and passValuesToParent hands the media ID, subject and passwords to the
 * blocker result; every exit goes through finish, which releases the blocker.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.ui.xkeypad.SignCertPasswordWindowWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.util.BlockerActivityResult;
import com.nortevia.xecure.util.BlockerActivityUtil;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.ImageTextSpinnerAdapter;
import com.nortevia.xecure.util.XDetailData;
import com.nortevia.xecure.util.XDetailDataParser;
import com.nortevia.xecure.util.XDetailDataRowAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import kr.go.pelraro.nip.android.R;

public class SignCertSelectWindow extends ListActivity {
	public final static int MEDIA_SDCARD = 0;
	public final static int MEDIA_APPDATA = 1;
	public final static String mPluginSessionIDKey = "plugin_session_id_key";
	public final static String mXaddrKey = "xaddr_key";
	public final static String mMediaIDKey = "media_id_key";
	public final static String mCertTypeKey = "cert_type_key";
	public final static String mSearchValueKey = "search_value_key";
	public final static String mMediaTypeKey = "media_type_key";
	public final static String mCertSerialKey = "search_serial_key";
	public final static String mCallModeKey = "call_mode_key";
	public final static String mCallModeSign = "call_mode_sign";
	public final static String mCallModeEnvelop = "call_mode_envelop";
	public final static String mCallModeRenew = "call_mode_renew";
	public final static String mCallModeRevoke = "call_mode_revoke";
	public final static String mCallModeBlockEncCallBack = "call_mode_blockenc_callback";
	public final static String mCallModeDecryption = "call_mode_decryption";
	public final static int mSignCertSelectWindowID = 70500;
	public final static int mSignCertSelectWindowCallBackID = 70501;

	private long mPluginSessionID;
	private String mXaddr;
	private String mSearchValue;
	private String mSearchValueList; 
	/**
	 * Starts as the intent's media ID (-1 if absent), is replaced by 101 or 1401 on a spinner
	 * choice and by the clicked row's media ID on a list click; the last value set is what
	 * passValuesToParent returns.
	 */
	private int mMediaID;
	private int mMediaType;
	private int mCertType;
	private String mSearchSerial;
	private String mCallMode;
	private ArrayList<XDetailData> mRowData;
	private BlockerActivityResult mBlockerParam;
    private int mStorageType = MEDIA_SDCARD;
    private byte[] mPasswordKey = null;
    private byte[] mRandomValue = null;
	private String mEncryptedData = null;
	private String mNewEncryptedData = null;

    private String mSelectedSubjectRDN;
    private byte[] mInputedPassword;
    private byte[] mInputedOldPassword;
    private int 	mContentLevel;
    
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crypto_sign_cert_select_window);
        
        Intent intent = getIntent();
        
        mPluginSessionID = intent.getLongExtra(mPluginSessionIDKey, -1);
        mXaddr = intent.getStringExtra(mXaddrKey);
        mMediaID = intent.getIntExtra(mMediaIDKey, -1);
        mCertType = intent.getIntExtra(mCertTypeKey, -1);
        mMediaType = intent.getIntExtra(mMediaTypeKey, -1);
        mSearchValue = intent.getStringExtra(mSearchValueKey);
        mSearchSerial = intent.getStringExtra(mCertSerialKey);
        mCallMode = intent.getStringExtra(mCallModeKey);
        mBlockerParam = BlockerActivityUtil.getParam(SignCertSelectWindow.this, intent);
        
        XTopView view = (XTopView)findViewById(R.id.top_view);
        
		// The intent must carry a call mode, since a null value throws here; an unrecognised mode
		// leaves the description unset.
		if(mCallMode.equals(mCallModeBlockEncCallBack))
		{
			view.setDescription(getString(R.string.sign_cert_select_window_logon_desc));
		}
		else if(mCallMode.equals(mCallModeSign))
		{
			view.setDescription(getString(R.string.sign_cert_select_window_sign_desc));
		}
		else if(mCallMode.equals(mCallModeEnvelop))
		{
			view.setDescription(getString(R.string.sign_cert_select_window_encrypt_desc));
		}
		else if(mCallMode.equals(mCallModeDecryption))
		{
			view.setDescription(getString(R.string.sign_cert_select_window_decrypt_desc));
		}
		else if(mCallMode.equals(mCallModeRenew))
		{
			view.setDescription(getString(R.string.sign_cert_select_window_renew_desc));
		}
		else if(mCallMode.equals(mCallModeRevoke))
		{
			view.setDescription(getString(R.string.sign_cert_select_window_revoke_desc));
		}
        
        setSpinner();
        // when both media are in use, the spinner selection loads the certificate list
        if(!EnvironmentConfig.mSDCardAppDataUse)
        	setUserCertItems(mMediaID); 
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	// Cleared on each click so a password from an earlier selection is not returned; in
    	// envelope mode it stays null because no password step runs.
    	mInputedPassword = null;
    	
    	XDetailData xdd = (XDetailData)l.getItemAtPosition(position);
    	    	
    	// Column 2 of the row data is what the caller receives as subject_rdn_key.
    	mSelectedSubjectRDN = xdd.getValue(2);
    	mMediaID = xdd.getMediaID();
    	
    	// Media ID 401 asks for a PKCS11 password first; its result comes back under request code
    	// 90000.
    	if(mMediaID==401){
    		Intent intent = new Intent(this, PKCS11Password.class);
        	this.startActivityForResult(intent, 90000);
    	}else{
      		if (mCallMode.equals(mCallModeEnvelop))

	    	{
	    		passValuesToParent();
	    		finish();
	    		//패스워드 단계 건너 뜀.
	    	}
	    	//인증서 비밀번호 변경
			else if(mCallMode.equals(mCallModeRenew))
			{
				// Renew mode opens the change-password keypad with the row's value array; its
				// result under 78000 carries both old and new passwords.
				Intent intent = new Intent(this, XecureSmartChangePasswordWithXecureKeypad.class);
				
				intent.putExtra("xecure_smart_changepw_media_id_key", mMediaID);
				intent.putExtra("xecure_smart_changepw_data_key", xdd.getValueArray());
				intent.putExtra("call_mode_key", mCallModeRenew);
				
				this.startActivityForResult(intent, 78000);
			}
	    	else if(!mCallMode.equals(mCallModeEnvelop))
	    	{
		    	Intent intent = new Intent(this, SignCertPasswordWindowWithXecureKeypad.class);
		    	intent.putExtra("call_mode_key", mCallMode);
		    	intent.putExtra("sign_cert_password_media_id_key", mMediaID);
		    	intent.putExtra("sign_cert_password_selected_cert_data_key", xdd.getValueArray());
		    	this.startActivityForResult(intent, 70510);
	    	
	    	}

    	}//if
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A PKCS11 result of 100 moves the spinner back to its first entry; 100 matches neither
    	// branch below, so the window stays open.
    	if(requestCode == 90000 && resultCode == 100){
    		Spinner spinner = (Spinner)findViewById(R.id.select_media);
			spinner.setSelection(0, true);
    	}
    	
    	if(requestCode == 70510 &&  Activity.RESULT_OK == resultCode) {
    		mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
    	}
		if(requestCode == 78000
				&&  Activity.RESULT_OK == resultCode)
		{
			mInputedOldPassword = data.getByteArrayExtra("old_cert_password_password_key"); 
			mInputedPassword = data.getByteArrayExtra("sign_cert_password_password_key");
		}
		// An OK result from any request returns the current selection and closes; result code 2 is
		// passed straight to the blocker and closes; any other code leaves the window open.
		if(Activity.RESULT_OK == resultCode) {
    		passValuesToParent();
    		finish();
    	} else if(2 == resultCode) {
    		mBlockerParam.setBlockerResult(2);
    		finish();
    	}
    }
    
    /**
     * Media ID, subject RDN and new password are always put in the reply, and the old password
     * only in renew mode; the blocker result is set here, before finish releases the blocker.
     */
    private void passValuesToParent(){
		Intent intent = new Intent();
		intent.putExtra(SignCertSelectWindow.mMediaIDKey, mMediaID);
		intent.putExtra("subject_rdn_key", mSelectedSubjectRDN);
		intent.putExtra("password_key" , mInputedPassword);
		
		if(mCallMode.equals(mCallModeRenew))
		{
			intent.putExtra("old_password_key", mInputedOldPassword);
		}
		mBlockerParam.setBlockerResult(Activity.RESULT_OK, intent);
    }
    
    private void setSpinner()
    {
    	// set Spinner to the contents body
    	if(EnvironmentConfig.mSDCardOnlyUse || EnvironmentConfig.mAppDataOnlyUse)
    	{
    		View spinnerView = (View)findViewById(R.id.select_media);
    		spinnerView.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    		spinnerView.setVisibility(View.INVISIBLE);    	
    	}
    	else
    	{
	    	Spinner spinner = (Spinner)findViewById(R.id.select_media);
	
			ArrayList<HashMap<String, Object>> spinnerData = new ArrayList<HashMap<String, Object>>();
	
			HashMap<String, Object> map;
	
			map = new HashMap<String, Object>();
			map.put("image", R.drawable.sdcard);
			map.put("text", "SDCard");
			spinnerData.add(map);
	
			map = new HashMap<String, Object>();
			map.put("image", R.drawable.icon);
			map.put("text", "앱데이터");
			spinnerData.add(map);
						
			ImageTextSpinnerAdapter adapter = new ImageTextSpinnerAdapter(this, spinnerData);
			spinner.setAdapter(adapter);
	
			spinner.setOnItemSelectedListener(
					new AdapterView.OnItemSelectedListener() {
						public void onItemSelected(AdapterView<?> parentView, View selectedItemView,
								int position, long id) {
		
							// Position 0 maps to media ID 101 and position 1 to 1401; any other
							// position keeps the previous ID, and every selection rebuilds the
							// list.
							switch (position)
							{
								case 0: // SDCard
			                		mMediaID = 101;
			                		break;
			                	case 1: // App Data
			                		mMediaID = 1401;
			                		break;
							}				
			                
		                    setUserCertItems(mMediaID);
						}
			
						public void onNothingSelected(AdapterView<?> parentView) {
						}
			});
    	}
	}
    
    private void setUserCertItems(int mediaType)
    {
    	ArrayList<XDetailData> rowData = new ArrayList<XDetailData>();
    	
    	CertMgr certMgr = CertMgr.getInstance();
    	
    	int certListFlag;
		// An empty search value gives getCertTree flag 0 and any other value flag 20; mSearchValue
		// must not be null.
		if (mSearchValue.equals(""))
			certListFlag = 0;
		else
			certListFlag = 20;

		// The media list query takes the value minus one, e.g. 101 gives 100. The reply is split
		// on tabs and newlines, and each token is parsed as a media ID, so a non-numeric token
		// throws NumberFormatException.
		String strRet = certMgr.getMediaList(mediaType - 1, 1, 1);
		StringTokenizer st = new StringTokenizer(strRet, "\t\n");
		
		while (st.hasMoreTokens()) 
		{
			String strTemp = st.nextToken();
			int mediaID = Integer.parseInt(strTemp);
			
			// Each media ID's certificate tree is parsed into rows tagged with that ID, and the
			// rows from all media are concatenated into one list.
			strRet = certMgr.getCertTree(mediaID, 2, certListFlag, 5, mSearchValue, mSearchSerial);
			ArrayList<XDetailData> data = XDetailDataParser.parse(strRet, 3, mediaID);
			rowData.addAll(data);
		}
    	
    	setListAdapter(new XDetailDataRowAdapter(this, rowData));
    }
    
    @Override
    public void finish() {
    	BlockerActivityUtil.finishBlockerActivity(mBlockerParam);
    	
    	super.finish();
    }
}
