/*
 * Shows a splash layout and, after a fixed delay on the main thread, initializes the keypad native
 * library, opens TBrowser and finishes. When XUtil reports that resources need updating, a
 * non-cancelable progress dialog stays up while the core config is initialized in that same
 * delayed task, and is then dismissed. Back is ignored throughout, so the sequence cannot be cut
 * short.
 */
package com.nortevia.xecure.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.nortevia.xecure.ui.browser.TBrowser;
import com.nortevia.xecure.util.XUtil;
import com.nortevia.xecurekeypad.XKCoreWrapperToJni;

import kr.go.pelraro.nip.android.R;

/**
 * Xecure 초기화 Screen
 * xecure core 초기화가 필요하다.
 */
public class StartScreen extends Activity {
    /**
     * Same id for showDialog, dismissDialog and the onCreateDialog switch.
     */
    static final int RESOURCE_UPDATE_DIALOG = 1;

    /**
     * Delay in milliseconds, read once when onCreate posts the task.
     */
    protected int mSplashTime = 2000; //딜레이 타임

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.start_screen);

        // Final so the Runnable can capture it, and dismissDialog runs only when showDialog ran.
        final boolean aNeedUpdate = XUtil.checkResourcesUpdate(getApplicationContext());
        if (aNeedUpdate)
            showDialog(RESOURCE_UPDATE_DIALOG);

        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (aNeedUpdate) {
                    XUtil.initializeXecureCoreConfig(getApplicationContext(), false);
                    dismissDialog(RESOURCE_UPDATE_DIALOG);
                }

                // Runs on every start, after the config step when there is one.
                XKCoreWrapperToJni.initializeLibrary(StartScreen.this);
                postInitialize();
            }
        }, mSplashTime);
    }

    /**
     * Called on first showDialog for an id; unknown ids get null.
     */
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog = null;
        switch (id) {
            case RESOURCE_UPDATE_DIALOG:
                dialog = new ProgressDialog(this, R.style.ResourceUpdateDialog);
                dialog.setMessage(getString(R.string.resource_initialize));
                dialog.setIndeterminate(true);
                dialog.setCancelable(false);
                break;
            default:
                break;
        }
        return dialog;
    }

    /**
     * Finishing keeps the splash off the back stack, so Back in the browser cannot return here.
     */
    private void postInitialize() {
        startActivity(new Intent(this, TBrowser.class));
        finish();
    }

    @Override
    public void onBackPressed() {
    }
}
