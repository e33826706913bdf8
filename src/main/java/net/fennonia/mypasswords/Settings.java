/*
 * Activity that turns the app's master-password lock on or off, together with a fingerprint switch
 * and two optional security question/answer pairs. On creation it binds the views, takes the
 * cipher from GlobalClass and fills the form from a private preferences file, decrypting each
 * stored value. The lock checkbox then shows or hides the dependent fields. Saving checks the
 * password, writes encrypted values under the same keys that loadSavedCredentials reads, and
 * finishes. Every way out (save, cancel, back, or a stored password that cannot be read) sets the
 * application's unlocked flag before closing.
 */
package net.fennonia.mypasswords;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;

import crypto.PasswordCipher;

public class Settings extends AppCompatActivity
{
    private CheckBox enableLockCheck;
    private Button saveButton, cancelButton;
    private EditText passwordField, confirmField;
    /**
     * Taken from GlobalClass in onCreate; it decrypts in loadSavedCredentials and encrypts on
     * save, so it must be set before loadSavedCredentials runs.
     */
    private PasswordCipher cipher;
    private CheckBox fingerprintCheck;
    private EditText question1Field, answer1Field, question2Field, answer2Field;
    /**
     * Holds the fingerprint and security question controls; it is shown when a stored password is
     * restored or the lock checkbox is checked, and hidden otherwise.
     */
    private LinearLayout securityLayout;

    /**
     * Decides whether the fingerprint option can be offered, and is called again each time rather
     * than cached. Devices whose manufacturer string contains "samsung" and run below Android P
     * are asked through the Spass library, where a failed initialize counts as no. All other
     * devices use the package manager's FEATURE_FINGERPRINT flag.
     */
    private boolean isFingerprintAvailable() {
        // The manufacturer is lower-cased before matching, so any casing takes this branch; from
        // Android P on, even these devices fall through to the standard feature check.
        if (Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            Spass spass = new Spass();
            try {
                spass.initialize(Settings.this);
            } catch (SsdkUnsupportedException e) {
                return false;
            } catch (UnsupportedOperationException e) {
                return false;
            }
            // Samsung fingerprint feature:
            if (spass.isFeatureEnabled(0)) {
                return true;
            }
        } else if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_FINGERPRINT)) {
            return true;
        }
        return false;
    }


    // Pad the content view below the top inset and consume the insets:
    private WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        // Only the top of the system-bar insets is used; returning CONSUMED stops the insets from
        // reaching child views, so this padding is the only inset handling.
        int statusBarHeight = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        View root = findViewById(android.R.id.content);
        root.setPadding(0, statusBarHeight, 0, 0);
        return WindowInsetsCompat.CONSUMED;
    }


    private void loadSavedCredentials() {

        // This is the same file and the same keys the save listener writes; "ps" holds Base64 text
        // that is decoded before decryption.
        final SharedPreferences pwdPref = getApplicationContext().getSharedPreferences("mypwdsapp.dat", Context.MODE_PRIVATE);

        // Restore the master password to the app UI:
        String password = pwdPref.getString("ps", null);
        // A Base64 decoding failure and a decryption failure both land in the catch below.
        if (password != null) {
            try {
                byte [] value = android.util.Base64.decode(password, android.util.Base64.NO_WRAP);
                password = cipher.decrypt(value);
            } catch (Exception e) {
                // Stored password can't be decrypted: report it, unlock the app and leave
                Toast toast = Toast.makeText(Settings.this, getString(R.string.settings_toast_auth_access_error), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                ((GlobalClass)getApplicationContext()).setUnlocked(true);  // Flag the app is allowed to use
                // finish only schedules the activity to close; after this return, onCreate still
                // goes on to attach its listeners.
                finish();
                return;
            }
        }

        // password is null here only when no "ps" key exists, which means the lock is off, so only
        // the layout's visibility is set.
        if (password != null) {

            // Master password is set, so rebuild the UI:

            enableLockCheck.setChecked(true);
            passwordField.setText(password);
            confirmField.setText(password);
            passwordField.setEnabled(true);
            confirmField.setEnabled(true);
            passwordField.requestFocus();

            // Set fingerprint check box to true if device provides fingerprint:
            if (isFingerprintAvailable()) {
                // The box is enabled only here and in the lock listener, so without the feature it
                // keeps its layout state. The "fp" check that follows runs after this on purpose:
                // a stored false or a missing key leaves the box unchecked even when the hardware
                // exists.
                fingerprintCheck.setChecked(true);
                fingerprintCheck.setEnabled(true);
            }

            // Override it to false if user disabled fingerprint access:
            if (!pwdPref.getBoolean("fp", false))
                fingerprintCheck.setChecked(false);

            // Reveal the secure settings UI:
            securityLayout.setVisibility(View.VISIBLE);

            // Restore security question / answer pair 1:
            String savedQuestion1 = pwdPref.getString("s_q_1", null);
            // A pair is restored only when both question and answer are stored; the fields are set
            // after both decrypt, so one failure leaves both empty, shows a toast and does not
            // affect the other pair.
            if (savedQuestion1 != null) {
                String savedAnswer1 = pwdPref.getString("s_a_1", null);
                if (savedAnswer1 != null) {
                    try {
                        String question = cipher.decrypt(Base64.decode(savedQuestion1, Base64.NO_WRAP));
                        String answer = cipher.decrypt(Base64.decode(savedAnswer1, Base64.NO_WRAP));
                        question1Field.setText(question);
                        answer1Field.setText(answer);
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(Settings.this, getString(R.string.settings_toast_error_restoring_q1), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }

            // Restore security question / answer pair 2:
            String savedQuestion2 = pwdPref.getString("s_q_2", null);
            // Same handling as pair 1, under the "s_q_2" and "s_a_2" keys.
            if (savedQuestion2 != null) {
                String savedAnswer2 = pwdPref.getString("s_a_2", null);
                if (savedAnswer2 != null) {
                    try {
                        String question = cipher.decrypt(Base64.decode(savedQuestion2, Base64.NO_WRAP));
                        String answer = cipher.decrypt(Base64.decode(savedAnswer2, Base64.NO_WRAP));
                        question2Field.setText(question);
                        answer2Field.setText(answer);
                    } catch (Exception e) {
                        Toast toast = Toast.makeText(Settings.this, getString(R.string.settings_toast_error_restoring_q2), Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            }
        } else {
            // Hide the secure settings UI:
            securityLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Back leaves without saving but still marks the app unlocked, just like the cancel button.
     */
    @Override
    public void onBackPressed() {
        ((GlobalClass)getApplicationContext()).setUnlocked(true);  // Flag the app is allowed to use
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Only above Android Q, that is API 30 and later, is the content view padded by hand for
        // the top inset.
        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.Q) {
            View root = findViewById(android.R.id.content);
            ViewCompat.setOnApplyWindowInsetsListener(root, this::onApplyWindowInsets);
        }

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar; the
        // NullPointerException that follows is caught instead of testing for null.
        try {
            ab.setDisplayHomeAsUpEnabled(false);
        } catch (NullPointerException e) { /* No action bar */ }

        enableLockCheck = findViewById(R.id.set_enable_lock);
        passwordField = findViewById(R.id.set_password_field);
        confirmField = findViewById(R.id.set_confirm_field);
        saveButton = findViewById(R.id.set_save_button);
        cancelButton = findViewById(R.id.set_cancel_button);
        fingerprintCheck = findViewById(R.id.set_enable_fingerprint_lock);
        securityLayout = findViewById(R.id.set_security_verify_layout);
        ImageView questionInfo = findViewById(R.id.set_security_verify_info);

        question1Field = findViewById(R.id.set_security_question_1);
        answer1Field = findViewById(R.id.set_security_verify_answer_1);
        question2Field = findViewById(R.id.set_security_question_2);
        answer2Field = findViewById(R.id.set_security_verify_answer_2);

        // Restore previous UI settings, if any:
        final GlobalClass globalClass = (GlobalClass)getApplicationContext();
        cipher = globalClass.getCrypto();
        // Must come after the view lookups and the cipher assignment above, because it fills those
        // views and decrypts with cipher.
        loadSavedCredentials();

        // Listener to (de-)activate the password fields:
        enableLockCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking enables entry and shows the security layout; unchecking clears both
                // password fields and the fingerprint choice. Neither branch stores anything,
                // since only the save button writes to the preferences.
                if (isChecked) {
                    // Enable password fields and confirmation:
                    passwordField.setEnabled(true);
                    confirmField.setEnabled(true);

                    // Set fingerprint check box to true if device provides fingerprint:
                    if (isFingerprintAvailable()) {
                        fingerprintCheck.setChecked(true);
                        fingerprintCheck.setEnabled(true);
                    }

                    // Reveal the secure settings UI:
                    securityLayout.setVisibility(View.VISIBLE);

                    // Let the user save the entered password:
                    passwordField.requestFocus();
                } else {
                    // Clear password fields and confirmation:
                    passwordField.setText("");
                    // The security question fields are only hidden here and keep their text.
                    passwordField.setEnabled(false);
                    confirmField.setText("");
                    confirmField.setEnabled(false);


                    // Disable fingerprint access:
                    fingerprintCheck.setChecked(false);
                    fingerprintCheck.setEnabled(false);

                    // Hide the secure settings UI:
                    securityLayout.setVisibility(View.GONE);
                }
            }
        });

        // Listener to handle saving the user-entered password to the preferences:
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // commit writes synchronously, so each stage below is stored on its own, even when
                // a later check returns early.
                SharedPreferences prefs = getApplicationContext().getSharedPreferences("mypwdsapp.dat", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                String toastText;
                Toast toast;

                if (enableLockCheck.isChecked()) {

                    // Save fingerprint preference:
                    if (fingerprintCheck.isChecked()) {
                        editor.putBoolean("fp", true);
                    } else {
                        editor.remove("fp");
                    }
                    // This commit runs before the password is checked, so the fingerprint choice
                    // is stored even when a later check rejects the password.
                    editor.commit();


                    // The length is measured on trimmed text and must be at least five: "  abcd "
                    // trims to 4 and is rejected, while "abcde" passes. The password that is
                    // compared and stored is the untrimmed text.
                    if (passwordField.getText().toString().trim().length() > 4) {
                        // This is an exact, case-sensitive match on untrimmed text, so a trailing
                        // space in only one field fails it.
                        if (passwordField.getText().toString().equals(confirmField.getText().toString())) {

                            // Save the password:
                            try {
                                // The encrypt result is stored as is under "ps", and
                                // loadSavedCredentials Base64-decodes it before decrypting.
                                editor.putString("ps", cipher.encrypt(passwordField.getText().toString()));
                                editor.commit();
                            } catch (Exception e) {
                                // No return follows this toast, so the question pairs are still
                                // processed and the activity still finishes.
                                toastText = getString(R.string.settings_toast_encrypt_error_setting_password);
                                toast = Toast.makeText(Settings.this, toastText, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER, 0, 0);
                                toast.show();
                            }

                            // Save security question / answer pair 1:
                            if (question1Field.getText().toString().trim().length() > 0) {
                                // A question with text requires an answer, or save stops with a
                                // toast after the password is already committed. An empty question
                                // deletes any stored pair, whatever the answer field holds.
                                if (answer1Field.getText().toString().trim().length() > 0) {
                                    try {
                                        // Question and answer are trimmed before encryption,
                                        // unlike the password.
                                        editor.putString("s_q_1", cipher.encrypt(question1Field.getText().toString().trim()));
                                        editor.putString("s_a_1", cipher.encrypt(answer1Field.getText().toString().trim()));
                                        editor.commit();
                                    } catch (Exception e) {
                                        toastText = getString(R.string.settings_toast_encrypt_error_setting_answer_1);
                                        toast = Toast.makeText(Settings.this, toastText, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        return;
                                    }
                                } else {
                                    toastText = getString(R.string.settings_toast_no_answer_for_question_1);
                                    toast = Toast.makeText(Settings.this, toastText, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    return;
                                }
                            } else {
                                // Remove saved security question / answer pair 1 (if any):
                                editor.remove("s_q_1");
                                editor.remove("s_a_1");
                                editor.commit();
                            }

                            // Save security question / answer pair 2:
                            if (question2Field.getText().toString().trim().length() > 0) {
                                // Handled like pair 1, and reached only when pair 1 passed.
                                if (answer2Field.getText().toString().trim().length() > 0) {
                                    try {
                                        editor.putString("s_q_2", cipher.encrypt(question2Field.getText().toString().trim()));
                                        editor.putString("s_a_2", cipher.encrypt(answer2Field.getText().toString().trim()));
                                        editor.commit();
                                    } catch (Exception e) {
                                        toastText = getString(R.string.settings_toast_encrypt_error_setting_answer_2);
                                        toast = Toast.makeText(Settings.this, toastText, Toast.LENGTH_LONG);
                                        toast.setGravity(Gravity.CENTER, 0, 0);
                                        toast.show();
                                        return;
                                    }
                                }  else {
                                    toastText = getString(R.string.settings_toast_no_answer_for_question_2);
                                    toast = Toast.makeText(Settings.this, toastText, Toast.LENGTH_LONG);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                    return;
                                }
                            } else {
                                // Remove saved security question / answer pair 2 (if any):
                                editor.remove("s_q_2");
                                editor.remove("s_a_2");
                                editor.commit();
                            }

                        } else {
                            toastText = getString(R.string.settings_toast_passwords_not_matching);
                            toast = Toast.makeText(Settings.this, toastText, Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;
                        }
                    } else {
                        toastText = getString(R.string.settings_toast_password_too_short);
                        toast = Toast.makeText(Settings.this, toastText, Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return;
                    }

                } else {
                    // Remove saved password and fingerprint setting:
                    editor.remove("ps");
                    // With the lock off, only the password and fingerprint keys are removed; any
                    // stored question pairs stay in the file.
                    editor.remove("fp");
                    editor.commit();
                }

                // All done, let's move on:
                globalClass.setUnlocked(true);  // Flag the app is allowed to use
                // Reached only when every check passed or the lock is off; the early returns above
                // keep the activity open so the user can correct the input.
                Settings.this.finish();
            }
        });

        // Listener to handle exits without any change to the user settings:
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((GlobalClass)getApplicationContext()).setUnlocked(true);  // Flag the app is allowed to use
                // Leaves without writing anything, though stages that an earlier save already
                // committed remain stored.
                Settings.this.finish();
            }
        });

        // Listener for the information button about security questions / answers:
        questionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A plain information dialog; the OK button has no listener and only dismisses it.
                new AlertDialog.Builder(Settings.this)
                        .setTitle(getString(R.string.dialog_info_about_q_a_title))
                        .setMessage(getString(R.string.dialog_info_about_q_a_text))
                        .setPositiveButton("OK", null)
                        .show();
            }
        });

    }

}
