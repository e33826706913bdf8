/*
 * Tests the app lock end to end: saving and removing the master password, the security questions,
 * login with wrong and right passwords, recovery through the questions, and fingerprint unlock.
 * Steps go through the screens with the AppSteps helpers, and storage is checked by reading the
 * raw preference keys ps, s_q_1, s_a_1 and fp. Every test starts from a launched main screen.
 */
package net.fennonia.mypasswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LockTest extends AppSteps {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Opens the same preferences file the assertions below inspect, so tests can check what a save
     * wrote or removed.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("mypwdsapp.dat", Context.MODE_PRIVATE);

    @Before
    public void start() {
        launch();
    }

    // Settings: tick the lock, type the password twice and the questions, save
    private Settings saveLock(String password, String... questionsAndAnswers) {
        Settings settings = openSettings();
        tap(settings, R.id.set_enable_lock);
        type(settings, R.id.set_password_field, password);
        type(settings, R.id.set_confirm_field, password);
        // Questions and answers alternate, so questionsAndAnswers[i] goes into fields[i]: ("First
        // pet?", "") fills question 1 and leaves answer 1 empty. More than four values would throw
        // ArrayIndexOutOfBoundsException.
        int[] fields = {R.id.set_security_question_1, R.id.set_security_verify_answer_1,
                R.id.set_security_question_2, R.id.set_security_verify_answer_2};
        for (int i = 0; i < questionsAndAnswers.length; i++) {
            type(settings, fields[i], questionsAndAnswers[i]);
        }
        // Settings is returned even when the save is refused, so callers can assert on the toast
        // and then retype.
        tap(settings, R.id.set_save_button);
        return settings;
    }

    @Test
    public void masterPasswordIsCheckedSavedEncryptedRestoredAndRemoved() {
        Settings settings = openSettings();
        // The password field stays disabled until the lock box is ticked.
        assertFalse(settings.findViewById(R.id.set_password_field).isEnabled());
        tap(settings, R.id.set_enable_lock);
        assertTrue(settings.findViewById(R.id.set_password_field).isEnabled());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.set_security_verify_layout).getVisibility());
        type(settings, R.id.set_password_field, "abcd");
        type(settings, R.id.set_confirm_field, "abcd");
        tap(settings, R.id.set_save_button);
        // Four characters are refused as too short, while "abcde" passes that check just below and
        // fails only on the mismatch with "abcd".
        assertEquals(app.getString(R.string.settings_toast_password_too_short), ShadowToast.getTextOfLatestToast());
        type(settings, R.id.set_password_field, "abcde");
        tap(settings, R.id.set_save_button);
        assertEquals(app.getString(R.string.settings_toast_passwords_not_matching), ShadowToast.getTextOfLatestToast());
        // After both refused saves nothing is stored under ps and the screen stays open.
        assertNull(prefs.getString("ps", null));
        assertFalse(settings.isFinishing());

        type(settings, R.id.set_confirm_field, "abcde");
        tap(settings, R.id.set_save_button);
        assertTrue(settings.isFinishing());
        // The default equals the plain password, so this fails both when ps is missing and when it
        // holds the password in plain text.
        assertNotEquals("abcde", prefs.getString("ps", "abcde"));
        backToMain();

        Settings again = openSettings();
        assertTrue(((CheckBox) again.findViewById(R.id.set_enable_lock)).isChecked());
        // The reopened screen shows the plain password, so the app reads the stored value back and
        // turns it into text again.
        assertEquals("abcde", ((TextView) again.findViewById(R.id.set_password_field)).getText().toString());
        tap(again, R.id.set_enable_lock);
        tap(again, R.id.set_save_button);
        // Unticking the lock and saving removes ps altogether.
        assertNull(prefs.getString("ps", null));
    }

    @Test
    public void securityQuestionsNeedAnswersAndAreRestoredAndRemoved() {
        // Question 1 with an empty answer is refused, and s_q_1 stays unset.
        Settings settings = saveLock("abcde", "First pet?", "");
        assertEquals(app.getString(R.string.settings_toast_no_answer_for_question_1), ShadowToast.getTextOfLatestToast());
        assertNull(prefs.getString("s_q_1", null));
        type(settings, R.id.set_security_verify_answer_1, "Rex");
        tap(settings, R.id.set_save_button);
        // The same default trick as for ps: the answer must be stored, and not as typed.
        assertNotEquals("Rex", prefs.getString("s_a_1", "Rex"));
        backToMain();

        Settings again = openSettings();
        assertEquals("First pet?", ((TextView) again.findViewById(R.id.set_security_question_1)).getText().toString());
        assertEquals("Rex", ((TextView) again.findViewById(R.id.set_security_verify_answer_1)).getText().toString());
        tap(again, R.id.set_security_verify_info);
        assertEquals(app.getString(R.string.dialog_info_about_q_a_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // Clearing the question text and saving removes both the question and its answer.
        type(again, R.id.set_security_question_1, "");
        tap(again, R.id.set_save_button);
        assertNull(prefs.getString("s_q_1", null));
        assertNull(prefs.getString("s_a_1", null));
    }

    @Test
    public void loginOpensTheListWarnsOnceAndClosesTheAppAfterThreeWrongTries() {
        addEntry("mail.example", "ann", "secret", "");
        saveLock("abcde");
        backToMain();

        Login login = comeBack();
        // With no questions saved, the recover button is hidden.
        assertEquals(View.GONE, login.findViewById(R.id.RecoverPasswordButton).getVisibility());
        type(login, R.id.PasswordEdit, "wrong");
        tap(login, R.id.LoginButton);
        assertEquals(app.getString(R.string.login_retry_error), ShadowToast.getTextOfLatestToast());
        type(login, R.id.PasswordEdit, "abcde");
        tap(login, R.id.LoginButton);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        loginClosed(login);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // The first successful login ends with a not_secure warning dialog.
        assertEquals(app.getString(R.string.not_secure), shadowOf(warning).getMessage().toString());
        assertEquals(java.util.Collections.singletonList("mail.example"), listed());

        Login second = comeBack();
        type(second, R.id.PasswordEdit, "abcde");
        tap(second, R.id.LoginButton);
        loginClosed(second);
        // The latest dialog is still the first warning, so the second login did not show it again.
        assertEquals(warning, ShadowAlertDialog.getLatestAlertDialog());

        Login third = comeBack();
        // One wrong try gave login_retry_error; the third gives login_no_retry_error, closes login
        // and finishes the main screen.
        for (int i = 0; i < 3; i++) {
            type(third, R.id.PasswordEdit, "wrong");
            tap(third, R.id.LoginButton);
        }
        assertEquals(app.getString(R.string.login_no_retry_error), ShadowToast.getTextOfLatestToast());
        loginClosed(third);
        assertTrue(main.get().isFinishing());
    }

    @Test
    public void recoveryAsksEachSavedQuestionThenShowsThePassword() {
        saveLock("abcde", "First pet?", "Rex", "Home town?", "Oslo");
        backToMain();
        Login login = comeBack();
        tap(login, R.id.RecoverPasswordButton);
        // The wrong answer "Max" only gives an error toast; the lowercase "rex" is accepted for
        // "Rex", and "OSLO" for "Oslo", so answers match regardless of case.
        assertEquals("Question: First pet?", ((TextView) dialog().findViewById(R.id.securityQuestionText)).getText().toString());
        ((TextView) dialog().findViewById(R.id.questionAnswerEdit)).setText("Max");
        dialog().findViewById(R.id.securityQuestionOkButton).performClick();
        assertEquals(app.getString(R.string.security_answer_error), ShadowToast.getTextOfLatestToast());
        ((TextView) dialog().findViewById(R.id.questionAnswerEdit)).setText("rex");
        dialog().findViewById(R.id.securityQuestionOkButton).performClick();
        assertEquals("Question: Home town?", ((TextView) dialog().findViewById(R.id.securityQuestionText)).getText().toString());
        ((TextView) dialog().findViewById(R.id.questionAnswerEdit)).setText("OSLO");
        dialog().findViewById(R.id.securityQuestionOkButton).performClick();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Your password is: ", shadowOf(shown).getTitle().toString());
        // After the last correct answer the password shows as the message of a dialog.
        assertEquals("abcde", shadowOf(shown).getMessage().toString());
    }

    @Test
    public void fingerprintUnlockOpensTheList() {
        Settings withoutReader = openSettings();
        tap(withoutReader, R.id.set_enable_lock);
        // Without the fingerprint system feature, the fingerprint box stays disabled even with the
        // lock ticked.
        assertFalse(withoutReader.findViewById(R.id.set_enable_fingerprint_lock).isEnabled());
        tap(withoutReader, R.id.set_cancel_button);
        backToMain();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        saveLock("abcde");
        // saveLock never ticks the fingerprint box, yet fp is stored true once the device reports
        // a reader.
        assertTrue(prefs.getBoolean("fp", false));
        backToMain();

        Login login = comeBack();
        // Runs what the login screen queued on the main looper, so the prompt exists before it is
        // read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Biometric authentication", ShadowBiometricPrompt.getCurrentPrompt().getTitle().toString());
        assertEquals("Cancel and use password", ShadowBiometricPrompt.getCurrentPrompt().getNegativeButtonText().toString());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        // Idling again delivers the successful result to the login screen.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        loginClosed(login);
        // Unlike the three wrong tries, a fingerprint unlock leaves the main screen running.
        assertFalse(main.get().isFinishing());
    }
}
