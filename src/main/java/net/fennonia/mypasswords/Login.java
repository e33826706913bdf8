/*
 * Lock screen that compares a typed master password with one decrypted from preferences, and also
 * starts fingerprint authentication when the "fp" preference is true. Success by either route sets
 * the shared unlocked flag and returns RESULT_OK with a "result" extra of "login". Back, pause, a
 * failed decrypt or a third wrong password return code 13 instead. Recovery asks up to two stored
 * security questions through recoverPassword and showSecurityQuestion, which call each other, then
 * reveals the password. Fingerprints go through the Samsung Pass SDK on Samsung devices below
 * Android 9 and through BiometricPrompt everywhere else.
 */
package net.fennonia.mypasswords;

import crypto.PasswordCipher;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.samsung.android.sdk.pass.SpassInvalidStateException;

import java.util.concurrent.Executor;

public class Login extends AppCompatActivity {

    private EditText passwordEdit;
    private Button loginButton;
    private Button recoverButton;
    /**
     * The decrypted master password, kept for comparison and for recovery. It stays null if
     * decryption failed, and then the login button does nothing.
     */
    private String password;
    private PasswordCipher crypto;
    /**
     * Number of wrong tries left before the screen closes; the login click handler counts it down.
     */
    private int attemptsLeft = 3;

    /**
     * Back closes the screen with result code 13, the same code used for every exit here that does
     * not unlock.
     */
    @Override
    public void onBackPressed() {

        setResult(13);
        finish();

    }

    /**
     * Any pause, such as switching away, ends the screen with code 13, so it is never left waiting
     * in the background.
     */
    @Override
    protected void onPause() {

        setResult(13);
        finish();
        super.onPause();

    }

    /**
     * Drives recovery by step. Step 0 picks the first configured question (1, else 2). Step 2 asks
     * question 2, or skips to the reveal when none is stored. Step 3 matches no case, so curStep
     * stays 3 and the password is shown. A question counts only when its answer is stored too.
     * Example with both stored: step 0 asks question 1, a right answer calls step 2, which asks
     * question 2, and a right answer there calls step 3. With only question 2 stored, step 0 asks
     * it straight away.
     */
    private void recoverPassword(int step) {

        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("mypwdsapp.dat", MODE_PRIVATE);

        String sQ = "";
        String corAns = "";
        int curStep = step;

        try {

            switch (step) {

                case 0:
                    // Questions and answers are stored as Base64 text of encrypted bytes and are
                    // decrypted only here, when needed.
                    sQ = prefs.getString("s_q_1", null);
                    if (sQ != null) {

                        corAns = prefs.getString("s_a_1", null);
                        if (corAns != null) {

                            sQ = crypto.decrypt(Base64.decode(sQ, Base64.NO_WRAP));
                            corAns = crypto.decrypt(Base64.decode(corAns, Base64.NO_WRAP));
                            curStep = 1;

                        }

                    }

                    else {

                        sQ = prefs.getString("s_q_2", null);
                        if (sQ != null) {

                            corAns = prefs.getString("s_a_2", null);
                            if (corAns != null) {

                                sQ = crypto.decrypt(Base64.decode(sQ, Base64.NO_WRAP));
                                corAns = crypto.decrypt(Base64.decode(corAns, Base64.NO_WRAP));
                                curStep = 2;

                            }

                        }

                    }

                    break;

                case 2:
                    sQ = prefs.getString("s_q_2", null);
                    if (sQ != null) {

                        corAns = prefs.getString("s_a_2", null);
                        if (corAns != null) {

                            sQ = crypto.decrypt(Base64.decode(sQ, Base64.NO_WRAP));
                            corAns = crypto.decrypt(Base64.decode(corAns, Base64.NO_WRAP));

                        }

                    }

                    //no second question: the password can be shown
                    else curStep = 3;

                    break;

            }

        }

        catch (Exception e) {

            // A decrypt failure lands here with curStep unchanged. From step 0 that is still 0, so
            // the no-question toast follows as well.
            Toast toast = Toast.makeText(this, getString(R.string.security_question_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }

        // curStep 1 or 2 opens the question dialog, 3 or more shows the password, and 0 means
        // nothing usable was found.
        if (curStep > 0) {

            if (curStep < 3) showSecurityQuestion(sQ, corAns, curStep);
            else {

                // The dialog shows the plaintext password that was decrypted in onCreate.
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Your password is: ");
                alert.setMessage(password);
                alert.setPositiveButton("OK", null);
                alert.show();

            }

        }

        else {

            Toast toast = Toast.makeText(this, getString(R.string.no_security_question_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();

        }

    }

    /**
     * Chooses the fingerprint route by device: Samsung devices below Android 9 (P) use Samsung
     * Pass, and every other device uses BiometricPrompt. Both routes call onAuthenticated on
     * success and otherwise leave the password field usable.
     */
    @SuppressWarnings("ConstantConditions")
    private void startFingerprintAuth() {

        //biometrics//

        if (Build.MANUFACTURER.toLowerCase().contains("samsung") && Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {

            //Samsung devices below Android 9 use the Samsung Pass service//

            Spass spass = new Spass();
            SpassFingerprint spassFingerprint = new SpassFingerprint(this);

            try {

                // If the Samsung SDK is unsupported, the method returns silently, with no
                // fingerprint prompt and no message.
                spass.initialize(this);

            }

            catch (SsdkUnsupportedException e) { return; }

            catch (UnsupportedOperationException e) { return; }

            // With no enrolled finger the user is told, and only password login remains.
            if (!spassFingerprint.hasRegisteredFinger()) {

                Toast toast = Toast.makeText(this, getString(R.string.fp_error_no_fp), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }

            // Status values other than success and a failed attempt are ignored; the remaining
            // callbacks need no action.
            SpassFingerprint.IdentifyListener listener = new SpassFingerprint.IdentifyListener() {

                @Override
                public void onFinished(int eventStatus) {

                    String FingerprintGuideText;

                    //0 means success, 16 a failed attempt
                    if (eventStatus == 0)
                        onAuthenticated();

                    else if (eventStatus == 16) {

                        FingerprintGuideText = "Authentication failed";
                        try {
                            Toast.makeText(Login.this,
                                    FingerprintGuideText, Toast.LENGTH_LONG).show();
                        } catch (RuntimeException e) {

                            // Can be ignored.
                        }

                    }

                }

                @Override
                public void onReady() {

                }

                @Override
                public void onStarted() {

                }

                @Override
                public void onCompleted() {

                }

            };

            if (spass.isFeatureEnabled(2)) {

                String title = "Biometric authentication";
                spassFingerprint.setDialogTitle(title, 16711680);

            }

            try {

                // Only state exceptions of type 1 show their message; other types are dropped. An
                // IllegalStateException shows its message prefixed with "Error: ".
                spassFingerprint.startIdentifyWithDialog(this, listener, false);

            } catch (SpassInvalidStateException ise) {

                if (ise.getType() == 1) {

                    try {
                        Toast.makeText(this, ise.getMessage(), Toast.LENGTH_LONG).show();

                    } catch (RuntimeException e) {
                        // Can be ignored.
                    }

                }

            } catch (IllegalStateException e) {

                try {
                    Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_LONG).show();

                } catch (RuntimeException ste) {
                    // Can be ignored.
                }

            }

        }

        else {

            //newer Android versions, including newer Samsung, devices//

            Executor newExecutor = ContextCompat.getMainExecutor(this);
            // The main-thread executor runs the callbacks on the UI thread, where they can show
            // toasts and finish the activity.
            BiometricPrompt myBiometricPrompt = new BiometricPrompt(this,
                    newExecutor, new BiometricPrompt.AuthenticationCallback() {

                @Override
                public void onAuthenticationError(int errorCode,
                                                  @NonNull CharSequence errString) {

                    super.onAuthenticationError(errorCode, errString);

                    //other errors, like the negative button, are ignored here//

                    if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {

                        try {

                            Toast toast = Toast.makeText(Login.this, getString(R.string.fp_error_no_fp), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }

                        catch (RuntimeException e) {

                            // Can be ignored.

                        }

                    }

                }

                // Reports a single unrecognised attempt; the prompt stays open for another try, so
                // only a toast is shown.
                @Override
                public void onAuthenticationFailed() {

                    super.onAuthenticationFailed();

                    try {

                        Toast.makeText(Login.this,
                                "Authentication failed", Toast.LENGTH_LONG).show();

                    } catch (RuntimeException e) {

                        // Can be ignored.

                    }

                }

                @Override
                public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult
                                                          result) {

                    super.onAuthenticationSucceeded(result);
                    onAuthenticated();

                }

            });

            String title = "Biometric authentication";
            String cancelTitle = "Cancel and use password";

            // PromptInfo.Builder.build() requires negative button text when device credentials are
            // not allowed, so the cancel label is mandatory here.
            BiometricPrompt.PromptInfo dialogInfo =
                    new BiometricPrompt.PromptInfo.Builder()
                            .setTitle(title)
                            .setNegativeButtonText(cancelTitle)
                            .build();

            myBiometricPrompt.authenticate(dialogInfo);

        }

    }

    /**
     * Shows one security question in a translucent dialog and checks the answer. The typed text is
     * trimmed and both sides are lower-cased, so typing "Paris " matches a stored "paris". A wrong
     * answer keeps the dialog open, with no limit on tries. A right answer moves step 1 to
     * recoverPassword(2) and any other step to recoverPassword(3).
     */
    private void showSecurityQuestion(final String sQ, final String corAns, final int step) {

        LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.security_question_dialog, null);

        final Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(layout);

        final EditText aEdit = dialog.findViewById(R.id.questionAnswerEdit);
        final Button okButton = layout.findViewById(R.id.securityQuestionOkButton);
        Button cancelButton = layout.findViewById(R.id.securityQuestionCancelButton);

        String q = "Question: " + sQ;
        TextView questionText = dialog.findViewById(R.id.securityQuestionText);
        questionText.setText(q);

        okButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                String typedAnswer = aEdit.getText().toString().trim();

                if (typedAnswer.toLowerCase().equals(corAns.toLowerCase())) {

                    if (step == 1) {

                        dialog.dismiss();
                        recoverPassword(2);

                    }

                    else {

                        dialog.dismiss();
                        recoverPassword(3);

                    }

                }

                else {

                    Toast toast = Toast.makeText(Login.this, getString(R.string.security_answer_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }

            }
        });

        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.dismiss();

            }
        });

        dialog.show();

    }

    /**
     * Same inset handling as the editor screen: the content view is padded by the system-bar top
     * inset and the insets are consumed.
     */
    @SuppressLint("NewApi")
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {

        int insetTop = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;

        findViewById(android.R.id.content)
                .setPadding(0, insetTop, 0, 0);

        return WindowInsetsCompat.CONSUMED;

    }

    /**
     * Shared success path for both fingerprint routes, giving the same unlocked flag and result as
     * a correct typed password.
     */
    public void onAuthenticated() {

        final GlobalClass app = (GlobalClass) this.getApplicationContext();
        app.setUnlocked(true);
        Intent i = new Intent();
        i.putExtra("result", "login");
        setResult(RESULT_OK, i);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {

            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> applyWindowInsets(view, insets));

        }

        ActionBar ab = getSupportActionBar();
        try {
            ab.setDisplayHomeAsUpEnabled(false);
        } catch (NullPointerException e) {
        }

        final GlobalClass app = (GlobalClass) this.getApplicationContext();
        // The shared cipher must be fetched before the stored password is decrypted just below.
        crypto = app.getCrypto();

        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("mypwdsapp.dat", MODE_PRIVATE);

        try {

            // The master password is kept under "ps" as Base64 text of encrypted bytes. Any
            // exception while reading, decoding or decrypting shows an error and finishes with 13.
            // finish() does not end onCreate, though, so the views below are still wired and
            // password stays null.
            password = crypto.decrypt(Base64.decode(prefs.getString("ps", null), Base64.NO_WRAP));

        }

        catch (Exception e) {

            Toast toast = Toast.makeText(this, getString(R.string.login_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            setResult(13);
            finish();

        }

        passwordEdit = findViewById(R.id.PasswordEdit);
        loginButton = findViewById(R.id.LoginButton);
        recoverButton = findViewById(R.id.RecoverPasswordButton);

        // The recover button appears when either question is stored; whether its answer exists is
        // checked only later, in recoverPassword.
        String sq1 = prefs.getString("s_q_1", null);
        String sq = sq1 == null ? prefs.getString("s_q_2", null) : sq1;

        if (sq == null) recoverButton.setVisibility(View.GONE);
        else recoverButton.setVisibility(View.VISIBLE);

        loginButton.setOnClickListener(new OnClickListener() {

            @Override

            public void onClick(View v) {

                // With no decrypted password the click is ignored.
                if (password != null) {

                    // An exact, case-sensitive comparison of the untrimmed text.
                    if (passwordEdit.getText().toString().equals(password)) { //successful login

                        app.setUnlocked(true);

                        Intent i = new Intent();
                        i.putExtra("result", "login");
                        setResult(RESULT_OK, i);

                    }

                    else { //wrong password

                        // Countdown example: attemptsLeft starts at 3. The first wrong try drops
                        // it to 2 and the second to 1, each returning so the user can retry. The
                        // third sees 1, shows the final toast, sets 13 and falls through to
                        // finish().
                        if (attemptsLeft == 1) {

                            Toast toast = Toast.makeText(Login.this, getString(R.string.login_no_retry_error), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            setResult(13);

                        }

                        else {

                            attemptsLeft--;
                            Toast toast = Toast.makeText(Login.this, getString(R.string.login_retry_error), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                            return;

                        }

                    }

                    // Reached after a correct password or the last failed attempt; both close the
                    // screen with the result set above.
                    finish();

                }

            }

        });

        recoverButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                recoverPassword(0);

            }
        });

        //biometrics//

        boolean fp = prefs.getBoolean("fp", false);
        // Fingerprint authentication starts on its own only when the "fp" preference is true
        // (default false); the password field stays usable alongside it.
        if (fp) startFingerprintAuth();

    }

    }
