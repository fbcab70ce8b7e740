/*
 * Entry screen with four buttons: a full scan in ScanActivity, a shorter scan in
 * BackgroundScanActivity, clearing stored results, and showing the local engine version. Each
 * button gets its own listener built with this activity. Both scan screens are started for a
 * result, and whatever result code they finish with is shown as a number in resultView.
 */
package com.WellaVik.mVaccine.b2b2c.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.WellaVik.mVaccine.b2b2c.activity.BackgroundScanActivity;
import com.WellaVik.mVaccine.b2b2c.activity.ScanActivity;
import com.WellaVik.mVaccine.b2b2c.util.CommonUtil;

import java.util.ArrayList;

import kr.go.pelraro.nip.android.R;

/** SDK 메인 화면: 전체 검사, 간편 검사, 결과 지우고 재검사, 엔진 버전. */
public class MainActivity extends Activity {

    private TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.vaccine_main);
        resultView = (TextView) findViewById(R.id.vaccine_main_result);
        findViewById(R.id.vaccine_main_full).setOnClickListener(new FullScanClickListener(this));
        findViewById(R.id.vaccine_main_mini).setOnClickListener(new MiniScanClickListener(this));
        findViewById(R.id.vaccine_main_rescan).setOnClickListener(new RescanClickListener(this));
        findViewById(R.id.vaccine_main_version).setOnClickListener(new VersionClickListener(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is ignored and only the numeric result is shown. For example, a scan
        // closed by ScanDialogHost code 5 shows 1000, and one closed by code 200 shows 1250.
        resultView.setText(String.valueOf(resultCode));
    }

    void scan_full() {
        startActivityForResult(new Intent(this, ScanActivity.class), ScanActivity.REQUEST_RESULT);
    }

    void scan_mini() {
        startActivityForResult(new Intent(this, BackgroundScanActivity.class), BackgroundScanActivity.REQUEST_SCAN_RESULT);
    }

    void clearResults() {
        // Passes an empty list to CommonUtil.localMapWritetoFile and then blanks the shown result.
        CommonUtil.localMapWritetoFile(this, new ArrayList(), "", true);
        resultView.setText("");
    }

    void refresh() {
        // refresh starts the same full scan as the full-scan button.
        scan_full();
    }

    void getVersion() {
        // Shows the string from CommonUtil.getLocalEngineVersion in a dialog whose OK button has a
        // DismissDialogListener.
        new AlertDialog.Builder(this).setMessage(CommonUtil.getLocalEngineVersion(this))
                .setPositiveButton(android.R.string.ok, new DismissDialogListener(this)).show();
    }
}
