/*
 * Handler bound to the main looper, so scan threads can post message codes and all UI work on the
 * activity still runs on the UI thread. Each code maps to one action on the shared ScanActivity.
 * It may update progress or the stop button, toast, show an engine error or rooting alert, show
 * the remote-stop dialog, or end the scan with a result code. Dialogs are stored in the activity's
 * fields so the activity can reach them later.
 */
package com.WellaVik.mVaccine.b2b2c.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Button;
import android.widget.TextView;

import com.WellaVik.mVaccine.b2b2c.util.Global;

import kr.go.pelraro.nip.android.R;

/** ScanActivity 의 메시지 처리: 진행 표시, 토스트, 루팅/엔진 대화상자, 검사 종료. */
final class ScanDialogHost extends Handler {

	final ScanActivity activity;

	ScanDialogHost(ScanActivity activity)
	{	super(Looper.getMainLooper());
		this.activity = activity;
	}

	/**
	 * The message resource is formatted with activity.rootingAppName as its argument. A negative
	 * button is only added when a cancel listener is given.
	 */
	private void show(int message, DialogInterface.OnClickListener ok, DialogInterface.OnClickListener cancel) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(activity.getString(message, activity.rootingAppName))
				.setCancelable(false).setPositiveButton(android.R.string.ok, ok);
		if (cancel != null) builder.setNegativeButton(android.R.string.cancel, cancel);
		// Showing a dialog on a finishing activity can fail with a bad window token, so the dialog
		// is skipped then and alertDialog keeps its old value.
		if (!activity.isFinishing()) activity.alertDialog = builder.show();
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		// Codes 0 and 1 both end up in progressMaxTerm.
		case 0:
		case 1:
			activity.progressMaxTerm();
			break;
		case 2:
			activity.stopButton.setEnabled(true);
			activity.stopButton.setClickable(true);
			break;
		// Code 5 toasts, then finishes with 1000, the same code used for a clean result.
		case 5:
			Global.ToastMessage(activity, 5);
			activity.setResult(1000);
			activity.finish();
			break;
		// These codes only show the toast that Global.ToastMessage maps to the same number.
		case 9: case 12: case 13: case 14: case 15:
			Global.ToastMessage(activity, msg.what);
			break;
		case 10:
			activity.progressDialog = new ProgressDialog(activity);
			activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Skipped if finishing. The dialog is still stored, so a later code 11 dismisses a
			// dialog that was never shown.
			if (!activity.isFinishing()) activity.progressDialog.show();
			break;
		case 11:
			if (activity.progressDialog != null) activity.progressDialog.dismiss();
			break;
		// Code 16 closes the scan with result 1230 and shows no message.
		case 16:
			activity.setResult(1230);
			activity.finish();
			break;
		case 92:
			show(R.string.vaccine_engine_error, new ScanDialogCloseListener(this), null);
			break;
		case 93:
		case 94:
			show(R.string.vaccine_rooting, new ScanDialogResult1200Listener(this), null);
			break;
		case 95:
			show(R.string.vaccine_rooting, new ScanDialogResult1220Listener(this), null);
			break;
		case 96:
			show(R.string.vaccine_rooting, new ScanDialogResult1210Listener(this), new ScanDialogResult1220Listener(this));
			break;
		// Code 98 uses the rooting text with ScanResultOkListener as its only button.
		case 98:
			show(R.string.vaccine_rooting, new ScanResultOkListener(this), null);
			break;
		case 97:
			// The end-of-scan code opens the result log when the detection list has entries.
			// Otherwise it finishes with 1000.
			if (ScanActivity.dbManager.getVList().size() > 0) {
				activity.startResultLog(true);
			} else {
				activity.setResult(1000);
				activity.finish();
			}
			break;
		case 200:
			// The result 1250 is set before the dialog appears, so the scan ends with 1250 however
			// the activity later closes.
			activity.setResult(1250);
			activity.dialog = new Dialog(activity);
			activity.dialog.setContentView(R.layout.vaccine_scan_dialog);
			activity.dialogText = (TextView) activity.dialog.findViewById(R.id.vaccine_dialog_text);
			activity.dialogButton = (Button) activity.dialog.findViewById(R.id.vaccine_dialog_close);
			activity.dialogText.setText(R.string.vaccine_remote);
			activity.dialogButton.setOnClickListener(new ScanDialogCloseListener(this));
			activity.dialog.show();
			break;
		default:
			break;
		}
	}
}
