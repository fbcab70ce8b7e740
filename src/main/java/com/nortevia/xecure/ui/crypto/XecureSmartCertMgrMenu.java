/*
 * Builds the slide-panel buttons for one selected certificate and carries out each button's
 * action: details, delete, owner or root verification, password change or move. A single shared
 * instance holds the caller activity, media ID, certificate data and menu type. getInstance swaps
 * in the latest caller, and setCertOperationMenu must follow, since the button handlers read those
 * fields at click time. Delete confirms in a dialog and, for media 401, defers the removal through
 * a callback. A lifecycle callback drops the caller and buttons when that caller is destroyed.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.nortevia.xecure.crypto.CertMgr;
import com.nortevia.xecure.ui.menu.XSlideMenuPanel;
import com.nortevia.xecure.ui.xkeypad.XecureSmartChangePasswordWithXecureKeypad;
import com.nortevia.xecure.ui.xkeypad.XecureSmartVerifyVidWithXecureKeypad;
import com.nortevia.xecure.util.CallBack;
import com.nortevia.xecure.util.EnvironmentConfig;
import com.nortevia.xecure.util.XDetailData;

import java.util.ArrayList;

import kr.go.pelraro.nip.android.R;

/**
 * <p>인증서관리 메뉴<p>
 */
public class XecureSmartCertMgrMenu
{
	//XecureSmartCertMgrMenu 객체(생성은 1회)
	private volatile static XecureSmartCertMgrMenu mUniqueXecureSmartCertMgrMenuInstance;
	/**
	 * Replaced on every getInstance call. Dialogs, buttons and started activities all use the
	 * latest caller. Cleared, with the panel buttons, when that caller is destroyed.
	 */
	private Activity mCallerContext;	//인증서관리 메뉴 호출하는 Activity

	/**
	 * Compared with 401 to refuse or redirect actions, and passed into every started activity;
	 * copyCert also derives its destination from it.
	 */
	private int mMediaID;	//인증서 미디어 ID

	//인증서 메뉴 타입 지정(삭제 후 목록 갱신에 사용)
	private int mCertType;

	/**
	 * Kept as one list object that initializePanelMenus clears and refills, so the panel receives
	 * the same reference each time; it is set to null once the caller is destroyed.
	 */
	ArrayList<ImageButton> mPanelMenuList;

	//선택된 인증서를 담는 변수
	private XDetailData mPassedCertData;

	//XecureSmartCertMgrMenu 객체 생성할 때, 생성자 호출(private)
	private XecureSmartCertMgrMenu(Activity callerContext) {
		// The constructor runs only once, so the lifecycle callbacks are registered only on the
		// first caller's application.
		this.mCallerContext = callerContext;
		callerContext.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
			@Override public void onActivityStarted(Activity activity) {}
			@Override public void onActivityResumed(Activity activity) {}
			@Override public void onActivityPaused(Activity activity) {}
			@Override public void onActivityStopped(Activity activity) {}
			@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
			@Override public void onActivityDestroyed(Activity activity) {
				// Uses the same lock as the static synchronized getInstance, so clearing cannot
				// interleave with a new caller being swapped in.
				synchronized (XecureSmartCertMgrMenu.class) {
					// Compares with the current caller, not the one passed to the constructor, so
					// destroying an older caller clears nothing.
					if (activity == mCallerContext) {
						mCallerContext = null;
						mPanelMenuList = null;
					}
				}
			}
		});
	}

	//XecureSmartCertMgrMenu 객체 생성
	public synchronized static XecureSmartCertMgrMenu getInstance(Activity callerContext) {
		// Only the first call constructs. Later calls reuse the instance along with its previous
		// media ID, data and type until setCertOperationMenu overwrites them.
		if (mUniqueXecureSmartCertMgrMenuInstance == null) {
			mUniqueXecureSmartCertMgrMenuInstance = new XecureSmartCertMgrMenu(callerContext);
		}
		mUniqueXecureSmartCertMgrMenuInstance.mCallerContext = callerContext;
		return mUniqueXecureSmartCertMgrMenuInstance;
	}

	/**
	 * <p>인증서 관리 메뉴의 종류<p>
	 */
	public static class CertMenuType {
		public static final int USER_SDCARD = 0;		//SD카드에 있는 인증서 관리 메뉴
		public static final int PUBLIC = 1;			//공용 인증서 관리 메뉴
		public static final int ROOT = 2;			//루트 인증서 관리 메뉴
		public static final int USER_APPDATA = 3;	//APPDATA에 있는 인증서 관리 메뉴
	}

	/**
	 * Stores the state that the button handlers read, then rebuilds the buttons against the
	 * current caller and hands the list to the panel.
	 */
	public void setCertOperationMenu(int intMediaID, XDetailData passedData, int certType, XSlideMenuPanel mSlideMenuPanel) {
		mMediaID = intMediaID;
		mPassedCertData = passedData;
		mCertType = certType;

		initializePanelMenus(certType, mSlideMenuPanel);
		mSlideMenuPanel.setMenuItems(mPanelMenuList);
	}

	private final int mSeeDetail = 1;			//상세정보보기
	private final int mDelete = 2;				//삭제
	private final int mVerifyOwner = 3;		//소유자검증
	private final int mChangePassword = 4;	//변경하기(비밀번호 변경)
	private final int mExport = 5;				//인증서 내보내기
	private final int mImport = 6;				//인증서 가져오기
	private final int mVerifyRoot = 7;		//루트인증기관 검증하기
	private final int mCertCopy = 8;			//사본 만들기
	private final int mMoveCert = 9;			//인증서 이동
	private void initializePanelMenus(int certType, XSlideMenuPanel mSlideMenuPanel)
	{
		if(mPanelMenuList == null) mPanelMenuList = new ArrayList<ImageButton>();
		else mPanelMenuList.clear();

		// Buttons per type: USER_SDCARD gets 4, or 5 with move when
		// EnvironmentConfig.mSDCardAppDataUse is true. USER_APPDATA gets 4, PUBLIC gets 2 (detail,
		// delete) and ROOT gets 2 (detail, root verify). Any other type leaves the list empty.
		if(certType == CertMenuType.USER_SDCARD)
		{
			/* Cert Detail Information */
			mPanelMenuList.add(addImageButton(mSeeDetail, mSlideMenuPanel));

			/* Delete Certificate */
			mPanelMenuList.add(addImageButton(mDelete, mSlideMenuPanel));

			/* Verify owner Cert */
			mPanelMenuList.add(addImageButton(mVerifyOwner, mSlideMenuPanel));

			/* Change Cert's Password */
			mPanelMenuList.add(addImageButton(mChangePassword, mSlideMenuPanel));

			/* Move Certificate */
			if(EnvironmentConfig.mSDCardAppDataUse == true)
				mPanelMenuList.add(addImageButton(mMoveCert, mSlideMenuPanel));
		}
		else if(CertMenuType.USER_APPDATA == certType)
		{
			/* Cert Detail Information */
			mPanelMenuList.add(addImageButton(mSeeDetail, mSlideMenuPanel));

			/* Delete Certificate */
			mPanelMenuList.add(addImageButton(mDelete, mSlideMenuPanel));

			/* Verify owner Cert */
			mPanelMenuList.add(addImageButton(mVerifyOwner, mSlideMenuPanel));

			/* Change Cert's Password */
			mPanelMenuList.add(addImageButton(mChangePassword, mSlideMenuPanel));
		}
		else if(CertMenuType.PUBLIC == certType)
		{
			/* Cert Detail Information */
			mPanelMenuList.add(addImageButton(mSeeDetail, mSlideMenuPanel));

			/* Delete Certificate */
			mPanelMenuList.add(addImageButton(mDelete, mSlideMenuPanel));
		}
		else if(CertMenuType.ROOT == certType)
		{
			/* Cert Detail Information */
			mPanelMenuList.add(addImageButton(mSeeDetail, mSlideMenuPanel));

			/* Verify Root Certificate */
			mPanelMenuList.add(addImageButton(mVerifyRoot, mSlideMenuPanel));
		}
	}

	/**
	 * <p>Panel에 추가될 버튼을 생성하는 함수<p>
	 */
	private ImageButton addImageButton(int menuIndex, final XSlideMenuPanel mSlideMenuPanel) {
		// The button takes the current caller as its context; an index matching no branch returns
		// a button with no image or listener.
		ImageButton newButton = new ImageButton(mCallerContext);

		if(mSeeDetail == menuIndex)
		{
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					seeDetailCert();
				}
			});
			newButton.setImageResource(R.drawable.cert_detail);
			newButton.setContentDescription("자세히 보기");
		}
		else if(mDelete == menuIndex)
		{
			newButton.setImageResource(R.drawable.cert_delete);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Delete hides the panel before its confirmation dialog appears; the other
					// actions leave the panel open.
					mSlideMenuPanel.hide();
					deleteCert();
				}
			});
			newButton.setContentDescription("삭제");
		}
		else if(mVerifyOwner == menuIndex)
		{
			newButton.setImageResource(R.drawable.cert_verify_vid);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					verifyOwnerCert();
				}
			});
			newButton.setContentDescription("소유자 검증");
		}
		else if(mChangePassword == menuIndex)
		{
			newButton.setImageResource(R.drawable.cert_change_password);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					changePasswordCert();
				}
			});
			newButton.setContentDescription("암호변경");
		}
		else if(mExport == menuIndex)
		{
			newButton.setImageResource(R.drawable.cert_export);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertNotSupport();
				}
			});
		}
		else if(mMoveCert == menuIndex)
		{
			newButton.setImageResource(R.drawable.cert_move);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					moveCert();
				}
			});
		}
		else if(mImport == menuIndex)
		{
			newButton.setImageResource(R.drawable.icon);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					alertNotSupport();
				}
			});
		}
		else if(mVerifyRoot == menuIndex)
		{
			newButton.setImageResource(R.drawable.cert_verity_root);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					verifyRoot();
				}
			});
			newButton.setContentDescription("루트인증기관검증");
		}
		else if(mCertCopy == menuIndex)
		{
			newButton.setImageResource(R.drawable.cert_copy);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					copyCert();
				}
			});
		}

		return newButton;
	}

	private void alertNotSupport()
	{
		// A non-cancelable notice whose OK button only closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(mCallerContext);
		builder.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
		.setMessage(R.string.not_supported_function)
		.setCancelable(false)
		.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

				}
		}).show();
	}

	/**
	 * <p>선택된 인증서의 상세정보를 확인하는 액티비티를 띄우는 부분<p>
	 */
	private void seeDetailCert() {
		Intent newActivityIntent = new Intent(mCallerContext, XecureSmartCertDetailInfo.class);
		// The whole value array goes along, with the media ID passed as the certificate location.
		newActivityIntent.putExtra("parsed_xdetail_data_key", mPassedCertData.getValueArray());
		newActivityIntent.putExtra("cert_location_key", mMediaID);
		mCallerContext.startActivity(newActivityIntent);
	}


	/**
	 * <p>선택된 인증서를 삭제하는 함수<p>
	 */
	private void deleteCert() {
		AlertDialog.Builder alert_confirm  = new AlertDialog.Builder(mCallerContext);
		alert_confirm.setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
			.setMessage(R.string.xecure_smart_cert_mgr_confirm_window)
			.setCancelable(false)
			.setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Delete certificate in current path
					CallBack callBackFunction = new CallBack() {
						// Runs either at once or later from the password screen. It reads
						// mMediaID, mPassedCertData and mCertType when it runs, not when it was
						// created. The subject DN is value index 7, the same index verifyRoot
						// uses.
						@Override public void onCallBack() {
							CertMgr certMgr = CertMgr.getInstance();

							int result = certMgr.deleteCertificateWithSubjectDN(mMediaID, 3, mPassedCertData.getValue(7));

							Log.d("XecureSmart", "DeleteCert result : " + result);

							// Only a result of 0 refreshes the list; other results are only
							// logged.
							if(result == 0)
							{
								// The caller must be the screen class matching mCertType or the
								// cast throws ClassCastException; both user types refresh through
								// XecureSmartCertMgrUser.
								switch (mCertType) {
								case CertMenuType.ROOT:
									((XecureSmartCertMgrRoot) mCallerContext).refreshCertList();
									break;
								case CertMenuType.PUBLIC:
									((XecureSmartCertMgrPublic) mCallerContext).refreshCertList();
									break;
								case CertMenuType.USER_SDCARD:
									((XecureSmartCertMgrUser) mCallerContext).refreshCertList();
									break;
								case CertMenuType.USER_APPDATA:
									((XecureSmartCertMgrUser) mCallerContext).refreshCertList();
									break;
								default:
									break;
								}
							}
						}
					};

					// For media 401 the callback is stored in ActivityData.parameters under its
					// hashCode string, and only that key goes to PKCS11Password (request 90000).
					// Other media delete right away.
					if(mMediaID == 401) {
						ActivityData.parameters.put(String.valueOf(callBackFunction.hashCode()), callBackFunction);
						Intent newActivityIntent = new Intent(mCallerContext, PKCS11Password.class);
						newActivityIntent.putExtra("callback", String.valueOf(callBackFunction.hashCode()));
						mCallerContext.startActivityForResult(newActivityIntent, 90000);
					}
					else
						callBackFunction.onCallBack();
				}
			})
		.setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Cancel closes the dialog and nothing is deleted.
				dialog.cancel();
			}

		}).show();
	}

	/**
	 * <p>선택된 인증서의 VID를 검증하는 액티비티를 띄우는 부분<p>
	 */
	private void verifyOwnerCert() {
		Intent newActivityIntent = new Intent(mCallerContext, XecureSmartVerifyVidWithXecureKeypad.class);
		newActivityIntent.putExtra("xecure_smart_verify_vid_media_id_key", mMediaID);
		newActivityIntent.putExtra("xecure_smart_verify_vid_data_key", mPassedCertData.getValueArray());
		// The result returns to the caller's onActivityResult under request code 79000. Codes
		// 78000, 120000 and 110000 play the same role for password change, move and copy.
		mCallerContext.startActivityForResult(newActivityIntent, 79000);
	}

	/**
	 * <p>인증서 비밀번호를 변경하는 액티비티를 띄우는 부분<p>
	 */
	private void changePasswordCert() {
		// Media 401 gets the not-supported notice instead of the password screen; copyCert applies
		// the same rule.
		if(mMediaID == 401)
		{
			alertNotSupport();
			return;
		}

		Intent newActivityIntent = new Intent(mCallerContext, XecureSmartChangePasswordWithXecureKeypad.class);
		newActivityIntent.putExtra("xecure_smart_changepw_media_id_key", mMediaID);
		newActivityIntent.putExtra("xecure_smart_changepw_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(newActivityIntent, 78000);
	}

	/**
	 * <p>루트인증기관을 검증하는 액티비티를 띄우는 부분<p>
	 */
	private void verifyRoot() {
		// Index 7 of the certificate values is passed as the subject RDN for root verification.
		String certDN = mPassedCertData.getValue(7);
		Intent newActivityIntent = new Intent(mCallerContext, XecureSmartVerifyRoot.class);
		newActivityIntent.putExtra("verify_root_cert_subject_rdn_key", certDN);
		mCallerContext.startActivity(newActivityIntent);
	}

	/**
	 * <p>선택된 인증서의 이동을 담당하는 액티비티를 호출하는 부분<p>
	 */
	public void moveCert() {
		// Source 101 and destination 1401 are fixed and do not depend on mMediaID. The panel
		// offers this button only for USER_SDCARD when mSDCardAppDataUse is set.
		Intent newActivityIntent = new Intent(mCallerContext, XecureSmartMoveCertificateToAppData.class);
		newActivityIntent.putExtra("mSrcMediaID", 101);
		newActivityIntent.putExtra("mDstMediaID", 1401);
		newActivityIntent.putExtra("sign_cert_password_selected_cert_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(newActivityIntent, 120000);
	}

	/**
	 * <p>선택된 인증서의 복사를 담당하는 액티비티를 활성화시키는 함수<p>
	 */
	private void copyCert() {
		if(mMediaID == 401)
		{
			alertNotSupport();
			return;
		}

		Intent newActivityIntent = new Intent(mCallerContext, CopyCertificate.class);
		newActivityIntent.putExtra("copy_cert_src_media_id_key", mMediaID);
		// The destination is 401 when the source is 101, and 101 for any other source; for
		// example, 1401 copies to 101. Media 401 never reaches this line because of the check
		// above.
		newActivityIntent.putExtra("copy_cert_dst_media_id_key", (mMediaID != 101) ? 101 : 401);
		newActivityIntent.putExtra("copy_cert_selected_cert_data_key", mPassedCertData.getValueArray());
		mCallerContext.startActivityForResult(newActivityIntent, 110000);
	}
}
