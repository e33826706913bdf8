/*
 * Exercises the main screen's entries end to end through AppSteps. It covers adding with field and
 * duplicate checks, viewing and copying from the popup, editing, generating a password, deleting
 * after a confirmation, searching and quitting. Every test starts from a freshly launched app.
 * Values are read back from screens, toasts and the clipboard rather than the database, so the
 * popup checks include its decryption.
 */
package net.fennonia.mypasswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class EntriesTest extends AppSteps {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        launch();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void addChecksEachFieldAndRefusesASecondEntryForTheSameSite() {
        tap(main.get(), R.id.buttonAdd);
        InsertEdit edit = open(InsertEdit.class);
        // Adding opens InsertEdit titled "Add entry"; editing uses the same activity with another
        // title.
        assertEquals("Add entry", edit.getTitle().toString());
        type(edit, R.id.siteEdit, "mail.example");
        tap(edit, R.id.save_button);
        // With only a site typed, the save is refused on the username: a toast names it, its label
        // turns red and the activity stays open.
        assertEquals(app.getString(R.string.add_entry_error_username), ShadowToast.getTextOfLatestToast());
        assertEquals(Color.RED, ((TextView) edit.findViewById(R.id.usernameLabel)).getCurrentTextColor());
        assertFalse(edit.isFinishing());

        type(edit, R.id.usernameEdit, "ann");
        type(edit, R.id.passwordEdit, "secret");
        tap(edit, R.id.save_button);
        // No note was typed, so the note is optional.
        assertEquals(app.getString(R.string.add_entry_success), ShadowToast.getTextOfLatestToast());
        assertTrue(edit.isFinishing());
        backToMain();
        assertEquals(Collections.singletonList("mail.example"), listed());

        tap(main.get(), R.id.buttonAdd);
        InsertEdit again = open(InsertEdit.class);
        type(again, R.id.siteEdit, "mail.example");
        type(again, R.id.usernameEdit, "bob");
        type(again, R.id.passwordEdit, "other");
        tap(again, R.id.save_button);
        // startsWith allows text after the fixed duplicate message; the second entry for the site
        // is refused and its screen stays open.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.add_entry_error_exists)));
        assertFalse(again.isFinishing());
    }

    @Test
    public void viewShowsTheEntryDecryptedAndCopiesItsFields() {
        addEntry("mail.example", "ann", "secret", "work mail");
        View popup = openEntry("mail.example");
        assertEquals("mail.example", text(popup, R.id.pass_for_pop));
        assertEquals("ann", text(popup, R.id.name_pop));
        assertEquals("secret", text(popup, R.id.password_pop));
        assertEquals("work mail", text(popup, R.id.comment_pop));

        // Each copy button replaces the primary clip, so the clip is checked right after every
        // click.
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        popup.findViewById(R.id.buttonCopyPassword).performClick();
        assertEquals("secret", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(app.getString(R.string.password_copied), ShadowToast.getTextOfLatestToast());
        popup.findViewById(R.id.buttonCopyName).performClick();
        assertEquals("ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        popup.findViewById(R.id.buttonCopyPassFor).performClick();
        assertEquals("mail.example", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        PopupWindow window = org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        popup.findViewById(R.id.buttonClose).performClick();
        // Close dismisses the popup window itself, not just its content.
        assertFalse(window.isShowing());
    }

    @Test
    public void editUpdatesTheSameRow() {
        addEntry("mail.example", "ann", "secret", "");
        // Edit in the popup opens the same InsertEdit, filled with the row's decrypted values.
        openEntry("mail.example").findViewById(R.id.buttonEdit).performClick();
        InsertEdit edit = open(InsertEdit.class);
        assertEquals("Edit entry", edit.getTitle().toString());
        assertEquals("ann", text(edit.getWindow().getDecorView(), R.id.usernameEdit));
        assertEquals("secret", text(edit.getWindow().getDecorView(), R.id.passwordEdit));
        type(edit, R.id.usernameEdit, "anna");
        tap(edit, R.id.save_button);
        backToMain();

        // Still one entry: saving an edit updates the row instead of adding another.
        assertEquals(Collections.singletonList("mail.example"), listed());
        assertEquals("anna", text(openEntry("mail.example"), R.id.name_pop));
    }

    @Test
    public void generateWritesAPasswordFromTheChosenSetsAndRemembersThem() {
        tap(main.get(), R.id.buttonAdd);
        InsertEdit edit = open(InsertEdit.class);
        tap(edit, R.id.generate_button);
        Dialog generator = dialog();
        Spinner length = generator.findViewById(R.id.lenSpinner);
        // By default the length is 16 and all four sets are checked.
        assertEquals("16", length.getSelectedItem());
        CheckBox[] sets = {generator.findViewById(R.id.azCheckBox), generator.findViewById(R.id.az_smCheckBox),
                generator.findViewById(R.id.specCheckBox), generator.findViewById(R.id.numCheckBox)};
        for (CheckBox set : sets) {
            assertTrue(set.isChecked());
            set.setChecked(false);
        }
        generator.findViewById(R.id.apply_new_pass_button).performClick();
        // With every set unchecked, apply is refused with a toast instead of generating a
        // password.
        assertEquals(app.getString(R.string.error_empty_charset), ShadowToast.getTextOfLatestToast());

        sets[3].setChecked(true);
        // Position 0 of the length spinner is 6, as the later assertion shows. Only digits are
        // left, so the password must be six digits.
        length.setSelection(0);
        generator.findViewById(R.id.apply_new_pass_button).performClick();
        assertTrue(text(edit.getWindow().getDecorView(), R.id.passwordEdit).matches("[0-9]{6}"));

        // Reopening the generator shows the last choices: length 6, and azCheckBox still
        // unchecked.
        tap(edit, R.id.generate_button);
        assertEquals("6", ((Spinner) dialog().findViewById(R.id.lenSpinner)).getSelectedItem());
        assertFalse(((CheckBox) dialog().findViewById(R.id.azCheckBox)).isChecked());
    }

    @Test
    public void deleteAsksFirstAndRemovesTheEntryOnYes() {
        addEntry("mail.example", "ann", "secret", "");
        openEntry("mail.example").findViewById(R.id.buttonDelete).performClick();
        // The negative button cancels, so the entry is still listed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        settle();
        assertEquals(Collections.singletonList("mail.example"), listed());

        openEntry("mail.example").findViewById(R.id.buttonDelete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(Collections.emptyList(), listed());
    }

    @Test
    public void searchListsMatchingSitesIgnoringCase() {
        addEntry("mail.example", "ann", "a-pass", "");
        addEntry("Bank", "ann", "b-pass", "");
        addEntry("webMAIL", "ann", "c-pass", "");
        EditText search = main.get().findViewById(R.id.searchBox);
        // Search matches part of the site in any case: "Mail" finds mail.example and webMAIL but
        // not Bank.
        search.setText("Mail");
        settle();
        assertEquals(Arrays.asList("mail.example", "webMAIL"), listed());
        search.setText("");
        settle();
        // The list is sorted by site, not by the order of adding: mail.example was added before
        // Bank.
        assertEquals(Arrays.asList("Bank", "mail.example", "webMAIL"), listed());
    }

    @Test
    public void quitClosesTheApp() {
        menu(R.id.action_quit);
        assertTrue(main.get().isFinishing());
    }
}
