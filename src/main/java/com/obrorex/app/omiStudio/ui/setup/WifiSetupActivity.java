/*
 * Edits the Wi-Fi name and password that the camera uses. The fields start with the camera's
 * current values and accept only ASCII characters. Each edit rechecks both fields and enables Save
 * only for a valid name and a password of at least 8 characters. Save checks again with StrUtil
 * and asks for confirmation. setAP then sends both values to the camera behind a waiting dialog,
 * closing the screen on success and showing an error otherwise.
 */
package com.obrorex.app.omiStudio.ui.setup;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.obrorex.app.omiStudio.R;
import com.obrorex.app.omiStudio.dataModel.camera.Camera;
import com.obrorex.app.omiStudio.dataModel.camera.CameraSystem;
import com.obrorex.app.omiStudio.dataModel.camera.ms360Camera.CameraDefines;
import com.obrorex.ui.common.CommonUiUtil;
import com.obrorex.util.StrUtil;

public class WifiSetupActivity extends AppCompatActivity implements TextWatcher {
    ProgressDialog waitingDlg;
    EditText editTextName, editTextPassword;
    Button btnSave;

    Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setup_wifi);

        editTextName = (EditText) findViewById(R.id.editTextName);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        btnSave = (Button) findViewById(R.id.btnSave);

        camera = CameraSystem.getCamera();


        editTextName.setText(camera.getSsid());
        editTextPassword.setText(camera.getSsidPassword());
        editTextName.addTextChangedListener(this);
        editTextPassword.addTextChangedListener(this);

        // Filters only act on later edits, so they cover typing and pasting but not the values
        // already loaded from the camera.
        editTextName.setFilters(new InputFilter[] {  asciiFilter });
        editTextPassword.setFilters(new InputFilter[] {  asciiFilter });

        // Save starts disabled even when the loaded values are valid, because the text was set
        // before the watcher was added. The first edit runs afterTextChanged, which decides from
        // then on.
        enableButton(btnSave, false);
    }

    // Drops non-ASCII characters from the entered text
    InputFilter asciiFilter = new InputFilter() {
        @Override
        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Returns null when every inserted char is ASCII, which keeps the input as typed. A
            // single non-ASCII char is replaced by an empty string. A longer insertion is copied
            // and its non-ASCII chars are removed. For example, inserting "aé" with start 0 and
            // end 2 finds é at index 1, copies "aé", deletes position 1 and returns "a".
            for (int index = start; index < end; index++) {
                if (source.charAt(index) > 127) {
                    if (end - start == 1) {
                        return "";
                    } else {
                        SpannableStringBuilder s = new SpannableStringBuilder(source, start, end);
                        // Deleting from the end toward the front keeps the positions still to be
                        // checked from shifting.
                        for (int i = s.length() - 1; i >= index - start; i--) {
                            if (source.charAt(i) > 127) s.delete(i, i + 1);
                        }
                        return s;
                    }
                }
            }
            return null;
        }
    };

    void setAP() {
        waitingDlg = CommonUiUtil.showWaitingView(this);
        String name = editTextName.getText().toString();
        String password = editTextPassword.getText().toString();


        camera.setSsid(name, password, new CameraDefines.CameraGeneraOnDone() {
            @Override
            public void onDone(int resultCode) {
                // On a negative result, the screen stays open with the entered values so the user
                // can try again.
                waitingDlg.dismiss();
                if (resultCode < 0) {
                    CommonUiUtil.showInfoDlg(WifiSetupActivity.this,
                            R.string.cameraCmdFailed);
                }
                else {
                    finish();
                }
            }
        });
    }

    public void onSaveClicked(View view) {
        String name = editTextName.getText().toString();
        String password = editTextPassword.getText().toString();

        if (!StrUtil.isValid(name)) {
            return;
        }

        // Nothing happens when the name or password fails the StrUtil checks. Otherwise the change
        // is sent only after the user picks Save in the confirmation dialog.
        if (password != null && StrUtil.isValidWiFiPassword(password)) {
            CommonUiUtil.showInfoDlg(this, R.string.remind4SavingAPParameters,
                    R.string.Save, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setAP();


                        }
                    }, R.string.cancel, null);
            return;
        }
    }

    public void onBackClicked(View view) {
        finish();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Both fields are read rather than the Editable passed in, because the same watcher serves
        // the name and the password field.
        String name = editTextName.getText().toString();
        String password = editTextPassword.getText().toString();


        if (!StrUtil.isValid(name)) {
            enableButton(btnSave, false);
        }

        else if (password == null || password.length() < 8 ) {
            enableButton(btnSave, false);
        }

        else {
            enableButton(btnSave, true);
        }


    }

    /**
     * A disabled button is dimmed to half opacity so its state is visible.
     */
    void enableButton(Button btn, boolean enabled) {
        btn.setEnabled(enabled);
        if (enabled) {
            btn.setAlpha(1.0f);
        }
        else {
            btn.setAlpha(0.5f);
        }
    }
}
