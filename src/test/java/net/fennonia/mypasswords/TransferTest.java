/*
 * Tests export and import of the password list through the menu, the key dialogs and the file
 * picker. Exports write to files in a per-test TemporaryFolder, and imports read those files back,
 * sometimes after wiping the database and preferences to act as a different install. The checks
 * cover key validation, the file's line layout, wrong keys, the overwrite choice, and empty or
 * damaged files.
 */
package net.fennonia.mypasswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TransferTest extends AppSteps {

    /**
     * TemporaryFolder makes a new directory for each test and deletes it afterwards, so exported
     * files never carry over.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() {
        launch();
    }

    /**
     * The same key goes into both fields so the match check passes; the file is then handed to
     * pick with 40, while importFrom uses 41.
     */
    private void exportTo(File file, String key) {
        menu(R.id.action_export);
        ((TextView) dialog().findViewById(R.id.enter_key_input)).setText(key);
        ((TextView) dialog().findViewById(R.id.enter_key_input2)).setText(key);
        dialog().findViewById(R.id.ok_export).performClick();
        pick(40, file);
    }

    private Dialog importFrom(File file, String key, boolean overwrite) {
        menu(R.id.action_import);
        // Import first starts an ACTION_OPEN_DOCUMENT request for a result; this is checked before
        // the file is picked.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(main.get()).peekNextStartedActivityForResult().intent.getAction());
        pick(41, file);
        Dialog dialog = dialog();
        // The import dialog shows the picked file's name.
        assertEquals(file.getName(), ((TextView) dialog.findViewById(R.id.file_name)).getText().toString());
        ((TextView) dialog.findViewById(R.id.import_key_input)).setText(key);
        ((CheckBox) dialog.findViewById(R.id.checkBox)).setChecked(overwrite);
        dialog.findViewById(R.id.ok_import).performClick();
        settle();
        return dialog;
    }

    private String usernameOf(String site) {
        return ((TextView) openEntry(site).findViewById(R.id.name_pop)).getText().toString();
    }

    @Test
    public void exportChecksTheKeyAndWritesJustTheHeaderWhenEmpty() throws Exception {
        menu(R.id.action_export);
        Dialog dialog = dialog();
        // Each row holds both key fields and the resource name of the expected toast: an empty
        // key, " abcde " even at seven characters, and two different keys.
        String[][] tries = {{"", "", "key_validation"}, {" abcde ", " abcde ", "key_length"}, {"abcdef", "abcdeg", "key_mismatch"}};
        for (String[] attempt : tries) {
            ((TextView) dialog.findViewById(R.id.enter_key_input)).setText(attempt[0]);
            ((TextView) dialog.findViewById(R.id.enter_key_input2)).setText(attempt[1]);
            dialog.findViewById(R.id.ok_export).performClick();
            // The toast text is looked up by resource name; an unknown name gives 0, and getString
            // then throws Resources.NotFoundException.
            assertEquals(app.getString(app.getResources().getIdentifier(attempt[2], "string", app.getPackageName())),
                    ShadowToast.getTextOfLatestToast());
            // A refused key never starts the file picker.
            assertNull(shadowOf(main.get()).peekNextStartedActivityForResult());
        }
        // Closed first because exportTo opens a new export dialog.
        dialog.cancel();

        File file = folder.newFile("empty.dat");
        exportTo(file, "abcdef");
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(1, lines.size());
        // With nothing stored, the file is one header line with two ']' in it, e.g. "a]b]c" splits
        // into 3; a trailing ']' would give fewer, since split drops trailing empty pieces.
        assertEquals(3, lines.get(0).split("]").length);
        assertEquals(app.getString(R.string.export_finished_no_data), ShadowToast.getTextOfLatestToast());
        assertFalse(dialog().isShowing());
    }

    @Test
    public void fileFromOneInstallImportsOnAnotherWithTheSameKey() throws Exception {
        addEntry("Bank", "ann", "p1", "pin 1234");
        addEntry("mail.example", "bob", "p2", "");
        File file = folder.newFile("mypwdsapp.dat");
        exportTo(file, "file-key");
        assertEquals(app.getString(R.string.export_successfully_finished), ShadowToast.getTextOfLatestToast());
        // Two entries give three lines, one header and one per entry, consistent with the single
        // line for an empty list.
        assertEquals(3, Files.readAllLines(file.toPath()).size());

        // A new install: its own database and device parameters
        main.pause().stop().destroy();
        // Removing the database and clearing the preferences leaves the file key as the only thing
        // the import can use to read the file.
        app.deleteDatabase("mypwdsapp");
        app.getSharedPreferences("mypwdsapp.dat", Context.MODE_PRIVATE).edit().clear().commit();
        launch();
        addEntry("Bank", "carl", "p3", "");

        // A wrong key gives auth_failed, leaves the dialog open for another try, and adds nothing.
        Dialog refused = importFrom(file, "wrong-key", false);
        assertEquals(app.getString(R.string.auth_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(refused.isShowing());
        refused.cancel();
        assertEquals(Arrays.asList("Bank"), listed());

        // Without overwrite, the local Bank entry keeps carl and only the new site is added.
        Dialog kept = importFrom(file, "file-key", false);
        assertEquals(app.getString(R.string.data_import_successful), ShadowToast.getTextOfLatestToast());
        assertFalse(kept.isShowing());
        assertEquals(Arrays.asList("Bank", "mail.example"), listed());
        assertEquals("carl", usernameOf("Bank"));
        assertEquals("bob", usernameOf("mail.example"));

        // With overwrite, Bank takes ann from the file and no duplicate row appears.
        importFrom(file, "file-key", true);
        assertEquals(Arrays.asList("Bank", "mail.example"), listed());
        assertEquals("ann", usernameOf("Bank"));
    }

    @Test
    public void importRefusesAnEmptyFileAndADamagedLine() throws Exception {
        // An empty file gives no_data; the dialog stays open, so it is cancelled here.
        importFrom(folder.newFile("nothing.dat"), "abcdef", false).cancel();
        assertEquals(app.getString(R.string.no_data), ShadowToast.getTextOfLatestToast());

        File damaged = folder.newFile("damaged.dat");
        exportTo(damaged, "abcdef");
        // A line that is not a valid record, ending in CRLF, is added after a good export; the
        // import reports file_corrupted and lists nothing.
        Files.write(damaged.toPath(), "bm90IGEgcmVjb3Jk\r\n".getBytes(), java.nio.file.StandardOpenOption.APPEND);
        importFrom(damaged, "abcdef", false);
        assertEquals(app.getString(R.string.file_corrupted), ShadowToast.getTextOfLatestToast());
        assertEquals(java.util.Collections.emptyList(), listed());
    }
}
