/*
 * Lets the user change the software token PIN, first checking the current PIN and then validating
 * and confirming the new one. On creation, if the token PIN is already locked, a dialog offers to
 * reinitialize the token or to cancel and close the window. The OK button first logs in to the
 * PKCS#11 token with the entered current password, and only after that succeeds are the new
 * password fields read and checked. Failed logins are counted per activity instance, and the third
 * one locks the PIN. A PIN change attempt always ends with a restart notice, and the result code
 * set before that notice tells the caller whether the change succeeded.
 */
package com.nortevia.xecure.ui.crypto;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.nortevia.xecure.core.CoreWrapper;
import com.nortevia.xecure.ui.XTopView;
import com.nortevia.xecure.util.XCoreUtil;
import com.nortevia.xecure.util.XUtil;

import kr.go.pelraro.nip.android.R;

public class PKCS11PasswordChange extends Activity {
    public static final int mPKCS11PasswordChangeID = 100000;
    /**
     * Failed logins since this instance was created; a new activity instance starts again at zero.
     */
    private int mPasswordTryCount = 0;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pkcs11_change_password);
        
        Button okButton = (Button) findViewById(R.id.top_right_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onOKButtonClick(v);
            }
        });
        
        // The token check runs after the OK listener is attached, so the form stays usable behind
        // the dialog if the user initializes the token.
        if (XCoreUtil.getInstance().isSoftwareTokenPINLocked()) {
            final Activity activity = this;
            
            new AlertDialog.Builder(this)
            .setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
            .setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String messageString = null;
                                            
                    // A return value of 0 counts as success; any other value shows the failure
                    // message. In both cases the activity stays open.
                    if (XCoreUtil.getInstance().initSoftwareToken() == 0) {
                        messageString = getString(R.string.pkcs11_initialized);
                    } else {
                        messageString = getString(R.string.pkcs11_init_failed);
                    }
                    
                    new AlertDialog.Builder(activity)
                    .setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
                    .setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
                        // The empty handler only dismisses the result dialog; the password form
                        // remains on screen.
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setMessage(messageString)
                    .show();
                }
            })
            .setNegativeButton(R.string.xecure_smart_cert_mgr_confirm_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancelling while the token is locked closes the window with RESULT_CANCELED.
                    setResult(RESULT_CANCELED);
                    finish();
                }
            })
            .setMessage(getString(R.string.pkcs11_token_is_locked))
            .show();
        }
    }
    
    private void onOKButtonClick(View v) {
        XTopView topView = (XTopView) findViewById(R.id.top_view);
        TextView originalPasswordTextView = (TextView) findViewById(R.id.password_edittext);
        String originalPassword = originalPasswordTextView.getText().toString();
        
        if (originalPassword.length() <= 0) {
            topView.setDescription(getString(R.string.plugin_input_nothing));
            return;
        }
        
        // The current password is verified before the new fields are read, so a wrong current
        // password is reported even when the new password fields are also invalid.
        if (CoreWrapper.loginPKCS11("Nortevia PKCS#11", originalPassword) != 0) {
            mPasswordTryCount++;
            
            // The count is compared with exactly 3. For example, the first and second failures
            // show the incorrect-password text and clear the field, and the third failure locks
            // the PIN and shows a dialog whose OK closes the window with RESULT_CANCELED.
            if (mPasswordTryCount == 3) {
                XCoreUtil.getInstance().lockSoftwareTokenPIN();
                
                new AlertDialog.Builder(this)
                .setTitle(R.string.xecure_smart_cert_mgr_confirm_caution)
                .setPositiveButton(R.string.xecure_smart_cert_mgr_confirm_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                })
                .setMessage(R.string.pkcs11_will_be_locked)
                .show();
            } else {
                topView.setDescription(getString(R.string.pkcs11_incorrect_password));
                originalPasswordTextView.setText("");
            }
            
            return;
        }
        
        TextView newPasswordTextView = (TextView) findViewById(R.id.new_password_edittext);
        TextView newPasswordConfirmTextView = (TextView) findViewById(R.id.new_password_confirm_edittext);
        String newPassword = newPasswordTextView.getText().toString();
        String newPasswordConfirm = newPasswordConfirmTextView.getText().toString();
        
        if (newPassword.length() == 0) {
            topView.setDescription(getString(R.string.plugin_input_nothing));
            return;
        }
        
        // checkPasswordFormat returning 1 means a length error and 2 a syntax error; any other
        // value lets the new password through to the confirmation check.
        int checkPasswordFormatResult = XUtil.checkPasswordFormat(newPassword);
        if (checkPasswordFormatResult == 1) {
            topView.setDescription(getString(R.string.password_length_error));
            return;
        } else if (checkPasswordFormatResult == 2) {
            topView.setDescription(getString(R.string.password_syntax_error));
            return;
        }
        
        if (!newPassword.equals(newPasswordConfirm)) {
            topView.setDescription(getString(R.string.incorrect_confirm_password));
            return;
        }
        
        // 0 from changeSoftwareTokenPIN gives RESULT_OK and any other value gives result code 2.
        // The code is set before the restart dialog so the caller receives it when OK calls
        // finish.
        if (CoreWrapper.changeSoftwareTokenPIN(originalPassword, newPassword) == 0) {
            setResult(RESULT_OK);
        } else {
            setResult(2);
        }
        
        new AlertDialog.Builder(this)
        .setMessage(R.string.restart_program)
        .setPositiveButton(getString(R.string.xecure_smart_cert_mgr_confirm_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        })
        .show();
    }
}
