/*
 * Main screen of a password store: it lists the decrypted pass_for labels from the MYPASSWORDS
 * table, filtered by the search box, and shows one entry's decrypted fields in a popup with copy,
 * edit and delete actions. It also exports all entries to a user-chosen document under a typed
 * key, and imports them back. onCreate stores a key-parameter string in the "mypwdsapp.dat"
 * preferences if none exists yet, loads it into the shared PasswordCipher through loadKeys, and
 * hands the cipher and database helper to the application object. onResume either refreshes the
 * list or first starts Login with request 1 when a saved password exists. Export goes dialog, then
 * create-document picker (request 40), then ExportTask. Import goes open-document picker (request
 * 41), then dialog, then ImportTask. Both tasks take their widgets from dialogView when
 * constructed. The application's unlocked flag, set when a picker returns, lets the next onResume
 * skip the login step.
 */
package net.fennonia.mypasswords;

import R.PasswordDbHelper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import crypto.PasswordCipher;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class MainActivity extends AppCompatActivity {

    /**
     * Created in onCreate and also published through the application object. Each database use
     * below opens a database from this helper and closes it when done.
     */
    PasswordDbHelper dbHelper = null;
    private ListView passwordList;
    private ProgressBar progressBar;
    private EditText searchBox;
    private Button addButton;

    /**
     * Single cipher for the activity. loadKeys installs the storage salt, IV and password that
     * encrypt and decrypt use. Export and import install a separate file key on the same object
     * through setFileKey. onCreate passes this instance to the application object, and
     * PasswordListTask decrypts through whatever getCrypto returns.
     */
    private PasswordCipher crypto = new PasswordCipher();
    /**
     * Value of the "ps" preference, read by loadKeys. When it is non-null, onResume routes through
     * the Login activity before showing the list.
     */
    private String savedPassword = null;

    /**
     * Hold the import or export dialog shown most recently. ExportTask and ImportTask read their
     * widgets from dialogView in field initializers, and their finish handlers dismiss dialog, so
     * a task must be constructed while its own dialog is the current one.
     */
    View dialogView = null;
    Dialog dialog = null;

    /**
     * Reads the "p" preference as three ']'-separated fields: Base64 salt, Base64 IV and a
     * password used as plain text. For example, "A]B]C" sets salt decode(A), IV decode(B) and
     * password "C". onCreate writes "p" before the first call, because split would throw on a null
     * value.
     */
    private void loadKeys(){
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("mypwdsapp.dat", Context.MODE_PRIVATE);
        savedPassword = prefs.getString("ps", null);
        String params = prefs.getString("p", null);
        String[] p = params.split("]");
        crypto.setSalt(Base64.decode(p[0],Base64.NO_WRAP));
        crypto.setIv(Base64.decode(p[1],Base64.NO_WRAP));
        crypto.setPassword(p[2]);
    }

    /**
     * For content URIs, takes DISPLAY_NAME from the first row the resolver returns. Otherwise, or
     * when no name was found, it falls back to the last path segment. For example, a path of
     * "/docs/backup.dat" gives "backup.dat", and a path without '/' is returned whole.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                // Closes the cursor whether or not the name column was read.
                cursor.close();
            }
        }
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Pads the content root's top by the system-bar top inset, so a 63 px status bar gives 63 px
     * of top padding. Returning CONSUMED stops the insets from being dispatched further to child
     * views.
     */
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat windowInsets) {
        int statusBarHeight = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()).top;
        View root = findViewById(android.R.id.content);
        root.setPadding(0, statusBarHeight, 0, 0);

        return WindowInsetsCompat.CONSUMED;
    }

    // show import dialog
    protected void showImportDialog(Uri outputFile) {


        // Builds a full-screen translucent dialog from import_data and replaces dialogView and
        // dialog with it. ImportTask later reads its key field, checkbox, buttons and progress bar
        // from this view.
        LayoutInflater layoutInflater
                = (LayoutInflater)getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        dialogView = layoutInflater.inflate(R.layout.import_data, null);

        dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(dialogView);

        final SharedPreferences prefs = getApplicationContext().getSharedPreferences("mypwdsapp.dat", Context.MODE_PRIVATE);
        final TextView fileName = dialogView.findViewById(R.id.file_name);
        final EditText keyInput = dialogView.findViewById(R.id.import_key_input);
        final Button okButton = dialogView.findViewById(R.id.ok_import);
        final Button cancelButton = dialogView.findViewById(R.id.cancel_import);
        final CheckBox cb = dialogView.findViewById(R.id.checkBox);
        final ProgressBar importProgressBar = dialogView.findViewById(R.id.import_progressBar);

        // Shows the picked document's display name so the user can confirm which file will be
        // read.
        fileName.setText(getFileName(outputFile));

        cancelButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }
        );

        okButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Toast toast;
                        // A key that is empty or only whitespace is rejected with a centred toast
                        // before any file is opened, and focus returns to the key field.
                        if(keyInput.getText().toString().trim().length() <= 0){
                            toast = Toast.makeText(getApplicationContext(), getString(R.string.key_validation), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            keyInput.requestFocus();
                            return;
                        }

                        // The task is created here, while dialogView is this import dialog, so its
                        // field initializers bind to these widgets. The picked URI is passed as
                        // the single parameter.
                        new ImportTask().execute(new Uri[]{outputFile});
                    }
                }
        );


        dialog.show();
    }

    // show export dialog
    protected void showExportDialog() {

        LayoutInflater layoutInflater
                = (LayoutInflater)getBaseContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);

        // Same construction as the import dialog, using export_data. ExportTask later re-reads
        // both key fields, the buttons and the progress bar from this view.
        dialogView = layoutInflater.inflate(R.layout.export_data, null);

        dialog = new Dialog(this,android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(dialogView);


        final EditText keyInput = dialogView.findViewById(R.id.enter_key_input);
        final EditText keyInputRepeat = dialogView.findViewById(R.id.enter_key_input2);
        final Button okButton = dialogView.findViewById(R.id.ok_export);
        final Button cancelButton = dialogView.findViewById(R.id.cancel_export);
        final ProgressBar exportProgressBar = dialogView.findViewById(R.id.export_progressBar);

        cancelButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                }
        );

        okButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Checks run in order (empty, too short, mismatch), and the first failure
                        // shows its own message and stops.
                        if(keyInput.getText().toString().trim().length() <= 0){
                            Toast toast;
                            toast = Toast.makeText(getApplicationContext(), getString(R.string.key_validation), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            keyInput.requestFocus();
                            return;
                        }

                        // Length is measured after trimming, so at least six characters are
                        // needed. "  abc12 " trims to 5 characters and gets key_length, while
                        // "abc123" passes.
                        if(keyInput.getText().toString().trim().length() <= 5){
                            Toast toast;
                            toast = Toast.makeText(getApplicationContext(), getString(R.string.key_length), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            keyInput.requestFocus();
                            return;
                        }

                        // Both fields are trimmed before comparing, so surrounding spaces in
                        // either field do not count as a mismatch.
                        if(!keyInput.getText().toString().trim().equals(keyInputRepeat.getText().toString().trim())){
                            Toast toast;
                            toast = Toast.makeText(getApplicationContext(), getString(R.string.key_mismatch), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            keyInput.requestFocus();
                            return;
                        }

                        // Opens the system create-document picker with a suggested file name. Its
                        // result comes back to onActivityResult as request 40, which starts
                        // ExportTask. The dialog stays open meanwhile, so the typed key is still
                        // in its field.
                        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("application/dat");
                        intent.putExtra(Intent.EXTRA_TITLE, "mypwdsapp.dat");
                        startActivityForResult(intent, 40);

                    }
                }
        );


        dialog.show();
    }

    /**
     * Raw AsyncTask whose field initializers run on the UI thread at construction and bind to the
     * export dialog currently in dialogView. msg carries the outcome text from the background
     * thread to onExportFinished.
     */
    class ExportTask extends AsyncTask {

        final EditText keyInput = dialogView.findViewById(R.id.enter_key_input);
        final EditText keyInputRepeat = dialogView.findViewById(R.id.enter_key_input2);
        final Button okButton = dialogView.findViewById(R.id.ok_export);
        final Button cancelButton = dialogView.findViewById(R.id.cancel_export);
        final ProgressBar progressBar = dialogView.findViewById(R.id.export_progressBar);
        String msg = "";

        /**
         * Runs on the background thread. It writes a header line "check]params", where check is
         * the fixed phrase encrypted with the file key and params comes from generateParams(true).
         * Then it writes one line per table row: the row's four fields, decrypted with the storage
         * key, joined, and re-encrypted with the typed key.
         */
        private Boolean exportPasswords(Uri... params) {

            Uri outputFile = params[0];
            // Trimmed exactly as the dialog validated it, so the key used matches what the user
            // confirmed twice.
            String key = keyInput.getText().toString().trim();

            BufferedWriter writer = null;

            try {
                // A failure to open the chosen document returns before the database is opened, so
                // there is nothing else to close.
                OutputStream fileOutputStream = getContentResolver().openOutputStream(outputFile);
                writer = new BufferedWriter(new OutputStreamWriter(fileOutputStream));
            } catch (IOException e) {
                msg = getString(R.string.file_save_error);
                return false;
            }


            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Selects every column; the loop below reads pass_for, name, pass and note by name.
            Cursor cursor = db.rawQuery("SELECT * from MYPASSWORDS;",null);

            String params1 = null;

            try {
                // The first two ']'-separated fields of this string are the Base64 salt and IV for
                // the file. The whole string is appended to the header so import can rebuild the
                // same file key.
                params1 = crypto.generateParams(true);
            } catch (Exception e) {
                msg = getString(R.string.key_gen_failed);
                cursor.close();
                db.close();
                // Each failure path below closes the cursor, the database and the writer before
                // returning false, so lines already written are flushed and stay in the document.
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored) {}
                return false;
            }

            String[] p = params1.split("]");

            // Installs the file's salt and IV together with the typed key as the file key used by
            // encryptWithFileKey. Import calls setFileKey with the same three values read back
            // from the header.
            crypto.setFileKey(Base64.decode(p[0],Base64.NO_WRAP),Base64.decode(p[1],Base64.NO_WRAP),key);

            String encrypted = null;

            try {
                // This known phrase lets import detect a wrong key: ImportTask decrypts header
                // field 0 and compares the result with the same text.
                encrypted = crypto.encryptWithFileKey( "Don't try to disassemble this. It is not right!");
            } catch (Exception e) {
                msg = getString(R.string.file_encrypt_error);
                cursor.close();
                db.close();
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored) {}
                return false;
            }

            // For example, with check "X" and params "S]I" the header is "X]S]I". Import splits it
            // on ']' and needs at least three parts.
            String pt = encrypted + "]" + params1;

            try {
                // Lines end in CRLF; BufferedReader.readLine on the import side accepts this
                // ending.
                String line = pt + "\r\n";
                writer.write(line);
            } catch (Exception ignored) {
                msg = getString(R.string.file_write_error);
                cursor.close();
                db.close();
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored2) {}
                return false;
            }

            // moveToFirst is false only for an empty table. Then only the header is written and
            // the export counts as successful, with export_finished_no_data.
            if (cursor.moveToFirst()) {
                do {
                    String u;
                    String n;
                    String p1;
                    String c;
                    // Each stored column holds Base64 text of ciphertext made with the storage
                    // key, so it is decoded before crypto.decrypt.
                    byte[] encrypted1 = Base64.decode(cursor.getString(cursor.getColumnIndex("pass_for")), Base64.NO_WRAP);
                    byte[] encrypted2 = Base64.decode(cursor.getString(cursor.getColumnIndex("name")), Base64.NO_WRAP);
                    byte[] encrypted3 = Base64.decode(cursor.getString(cursor.getColumnIndex("pass")), Base64.NO_WRAP);
                    byte[] encrypted4 = Base64.decode(cursor.getString(cursor.getColumnIndex("note")), Base64.NO_WRAP);

                    try {
                        u = crypto.decrypt(encrypted1);
                        n = crypto.decrypt(encrypted2);
                        p1 = crypto.decrypt(encrypted3);
                        c = crypto.decrypt(encrypted4);
                    } catch (Exception e) {
                        msg = getString(R.string.decryption_failed);
                        cursor.close();
                        db.close();
                        try {
                            writer.flush();
                            writer.close();
                        } catch (IOException ignored) {}
                        return false;
                    }

                    // Record layout inside each encrypted line: pass_for, name, pass, note joined
                    // by "&nbsp;". Import splits on the same token and reads parts 0 to 3.
                    String record = u + "&nbsp;" + n + "&nbsp;" + p1 + "&nbsp;" + c;

                    try {
                        // pt is reused for each record line. Import Base64-decodes every line
                        // before decryptWithFileKey, so the string written here must be Base64
                        // text.
                        pt = crypto.encryptWithFileKey(record);
                    } catch (Exception e) {
                        msg = getString(R.string.file_encrypt_error);
                        cursor.close();
                        db.close();
                        try {
                            writer.flush();
                            writer.close();
                        } catch (IOException ignored) {}
                        return false;
                    }

                    try {
                        String line = pt + "\r\n";
                        writer.write(line);
                    } catch (Exception ignored) {
                        msg = getString(R.string.file_write_error);
                        cursor.close();
                        db.close();
                        try {
                            writer.flush();
                            writer.close();
                        } catch (IOException ignored2) {}
                        return false;
                    }


                } while (cursor.moveToNext());
            } else {
                cursor.close();
                db.close();
                try {
                    writer.flush();
                    writer.close();
                } catch (IOException ignored) {}
                msg = getString(R.string.export_finished_no_data);
                return true;
            }

            // Normal end. If the final flush or close fails, the result is reported as a write
            // error even though every row was processed.
            cursor.close();
            db.close();

            try {
                writer.flush();
                writer.close();
                msg = getString(R.string.export_successfully_finished);
                return true;
            } catch (IOException e) {
                msg = getString(R.string.file_write_error);
                return false;
            }
        }

        /**
         * Runs on the UI thread. The toast appears whenever msg was set, and each return path
         * above sets it. The dialog is dismissed only on success; on failure it stays open with
         * its inputs re-enabled so the user can retry.
         */
        protected void onExportFinished(Boolean result) {
            progressBar.setVisibility(View.GONE);
            Toast toast;
            if (msg.length()>1) {
                toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
            if (result) {
                dialog.dismiss();
            }
            okButton.setEnabled(true);
            cancelButton.setEnabled(true);
            keyInput.setEnabled(true);
            keyInputRepeat.setEnabled(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return exportPasswords((Uri[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onExportFinished((Boolean)result);
        }

        @Override
        protected void onPreExecute() {
            progressBar.setKeepScreenOn(true);
            progressBar.setVisibility(View.VISIBLE);
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
            keyInput.setEnabled(false);
            keyInputRepeat.setEnabled(false);
        }
    }

    /**
     * Mirror of ExportTask for the import dialog. Its field initializers bind to the import_data
     * widgets in dialogView at construction.
     */
    class ImportTask extends AsyncTask {

        final EditText keyInput = dialogView.findViewById(R.id.import_key_input);
        final Button okButton = dialogView.findViewById(R.id.ok_import);
        final Button cancelButton = dialogView.findViewById(R.id.cancel_import);
        final CheckBox cb = dialogView.findViewById(R.id.checkBox);
        final ProgressBar progressBar = dialogView.findViewById(R.id.import_progressBar);

        String msg = "";

        /**
         * Reads the header line, verifies the typed key by decrypting the check phrase, then
         * processes each later line. Each line is decrypted with the file key, split into four
         * fields, re-encrypted with the storage key, and inserted or used to update rows keyed by
         * encrypted pass_for.
         */
        private Boolean importPasswords(Uri... params) {

            String u;
            String n;
            String p1;
            String c;
            int needs_insert;
            int needs_update;
            Cursor cursor = null;

            Uri inputFile = params[0];
            String key = keyInput.getText().toString().trim();
            // "true" when the box is checked; below, it decides whether an existing entry with the
            // same pass_for is overwritten or left alone.
            String flag = (cb.isChecked()) ? "true" : "false";

            BufferedReader reader = null;

            try {
                InputStream fileInputStream = getContentResolver().openInputStream(inputFile);
                reader = new BufferedReader(new InputStreamReader(fileInputStream));
            } catch (Exception e) {
                msg = getString(R.string.file_read_error);
                return false;
            }

            String l;
            try {
                // The first line is the header. A null line means an empty file, which ends with
                // no_data and false.
                l = reader.readLine();
            } catch (Exception e) {
                msg = getString(R.string.file_read_error);
                return false;
            }

            if (l != null) {
                String[] header = l.split("]");

                // A header with fewer than three ']' fields, such as "A]B", is reported as a
                // corrupted file.
                if(header.length<3) {
                    msg = getString(R.string.file_corrupted);
                    try {
                        reader.close();
                    } catch (IOException ignored) {}
                    return false;
                }

                byte[] encryptedPhrase = Base64.decode(header[0], Base64.NO_WRAP);
                byte[] fileSalt = Base64.decode(header[1], Base64.NO_WRAP);
                byte[] fileIv = Base64.decode(header[2], Base64.NO_WRAP);
                // Header fields 1 and 2 are the salt and IV the export wrote, so together with the
                // same typed key they recreate the export's file key.
                crypto.setFileKey(fileSalt, fileIv, key);

                String decrypted = null;
                try {
                    // A decrypt exception and a phrase that does not match are both reported as
                    // auth_failed.
                    decrypted = crypto.decryptWithFileKey(encryptedPhrase);
                } catch (Exception e) {
                    msg = getString(R.string.auth_failed);
                    try {
                        reader.close();
                    } catch (IOException ignored) {}
                    return false;
                }

                if (!decrypted.equals("Don't try to disassemble this. It is not right!")) {
                    msg = getString(R.string.auth_failed);
                    try {
                        reader.close();
                    } catch (IOException ignored) {}
                    return false;
                }

                try {
                    l = reader.readLine();
                } catch (IOException e) {
                    msg = getString(R.string.file_read_error);
                    try {
                        reader.close();
                    } catch (IOException ignored) {}
                    return false;
                }


                // The writable database is opened only after the key is verified, so a wrong key
                // leaves the table untouched.
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                while (l != null) {

                    String dp = null;
                    try {
                        // A line that fails to decode or decrypt stops the import. Rows handled
                        // before it stay written, since no transaction wraps the loop.
                        byte[] encryptedRecord = Base64.decode(l, Base64.NO_WRAP);
                        dp = crypto.decryptWithFileKey(encryptedRecord);
                    } catch (Exception e) {
                        msg = getString(R.string.file_corrupted);
                        db.close();
                        try {
                            reader.close();
                        } catch (IOException ignored) {}
                        return false;
                    }

                    // Splits the record on the same token the export joined it with. Fewer than
                    // four parts is treated as corruption, and parts after index 3 are not read.
                    String[] data = dp.split("&nbsp;");

                    if(data.length < 4) {
                        msg = getString(R.string.file_corrupted);
                        db.close();
                        try {
                            reader.close();
                        } catch (IOException ignored) {}
                        return false;
                    }

                    u = data[0];
                    n = data[1];
                    p1 = data[2];
                    c = data[3];

                    try {
                        // Re-encrypting with the storage key produces the same kind of values that
                        // decrypt reads elsewhere. The lookup below compares this ciphertext
                        // against stored pass_for, as the popup's query does.
                        u = crypto.encrypt(u);
                        n = crypto.encrypt(n);
                        p1 = crypto.encrypt(p1);
                        c = crypto.encrypt(c);
                    } catch (Exception e) {
                        msg = getString(R.string.file_corrupted);
                        db.close();
                        try {
                            reader.close();
                        } catch (IOException ignored) {}
                        return false;
                    }

                    // Decision table: no existing match inserts; a match with the box checked
                    // updates; a match with the box unchecked skips the line. For example, with
                    // "mail" already stored and the box unchecked, both flags are 0 and nothing is
                    // written.
                    needs_insert = 1;
                    needs_update = 0;

                    cursor = db.rawQuery("SELECT count(_id) as br FROM MYPASSWORDS WHERE pass_for='" + u + "';", null);
                    if (cursor.moveToFirst()) {
                        int br = cursor.getInt(cursor.getColumnIndex("br"));
                        if (br > 0 && flag.equals("true")) {
                            needs_update = 1;
                            needs_insert = 0;
                        }
                        if (flag.equals("false") && br > 0) {
                            needs_insert = 0;
                        }
                    }
                    cursor.close();


                    if (needs_insert == 1) {
                        db.execSQL("INSERT INTO MYPASSWORDS (pass_for, name, pass, note) VALUES ('" + u + "', '" + n + "', '" + p1 + "', '" + c + "');");
                    }
                    if (needs_update == 1) {
                        // Overwrites name, pass and note on every row whose pass_for equals this
                        // ciphertext.
                        db.execSQL("UPDATE MYPASSWORDS SET name='" + n + "', pass='" + p1 + "', note='" + c + "' WHERE pass_for='" + u + "';");
                    }

                    try {
                        l = reader.readLine();
                    } catch (IOException e) {
                        msg = getString(R.string.file_read_error);
                        try {
                            reader.close();
                        } catch (IOException ignored) {}
                        db.close();
                        return false;
                    }
                }
                try {
                    reader.close();
                } catch (IOException ignored) {}
                db.close();
                msg = getString(R.string.data_import_successful);
            } else {
                msg = getString(R.string.no_data);
                return false;
            }

            return true;
        }

        /**
         * On success, dismisses the dialog and starts PasswordListTask so imported entries appear.
         * On failure, the dialog stays open with its controls re-enabled.
         */
        protected void onImportFinished(Boolean result)  {
            progressBar.setVisibility(View.GONE);

            Toast toast;
            if (msg.length()>1) {
                toast = Toast.makeText(MainActivity.this, msg, Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
            if (result) {
                dialog.dismiss();
                new PasswordListTask().execute(new Void[0]);
            }
            okButton.setEnabled(true);
            cancelButton.setEnabled(true);
            keyInput.setEnabled(true);
            cb.setEnabled(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return importPasswords((Uri[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onImportFinished((Boolean)result);
        }

        @Override
        protected void onPreExecute() {
            // Locks the key field, checkbox and both buttons while the import runs, and keeps the
            // screen on.
            progressBar.setKeepScreenOn(true);
            progressBar.setVisibility(View.VISIBLE);
            okButton.setEnabled(false);
            cancelButton.setEnabled(false);
            keyInput.setEnabled(false);
            cb.setEnabled(false);
        }

    }

    /**
     * Request 1 is the Login activity. Requests 40 and 41 are the create and open document
     * pickers. Any non-OK result for those requests only sets the unlocked flag.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        super.onActivityResult(requestCode, resultCode, returnIntent);
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                // Only a "login" result leads to the security-setup check below; other OK results
                // fall through with no action.
                String result=returnIntent.getStringExtra("result");
                if (result.equals("login")) {
                    // get security questions and reminder
                    Context context = getApplicationContext();
                    SharedPreferences prefs = context.getSharedPreferences("mypwdsapp.dat", Context.MODE_PRIVATE);
                    String q1 = prefs.getString("s_q_1",null);
                    // The second security question counts when the first is absent. The warning
                    // appears only when neither a question nor a reminder is stored. Writing
                    // reminder "OK" with a synchronous commit means it shows only once.
                    if (q1==null) {
                        q1 = prefs.getString("s_q_2",null);
                    }
                    String reminder = prefs.getString("reminder",null);
                    if ((q1==null)&&(reminder==null)) {
                        AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(getString(R.string.attention))
                                .setMessage(getString(R.string.not_secure))
                                .setPositiveButton("OK", null)
                                .show();
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.putString("reminder","OK");
                        editor.commit();
                    }
                }

            } else {
                // Any result other than RESULT_OK from Login closes this activity.
                finish();
            }
        } else if (resultCode == RESULT_OK) {
            // The platform delivers results before onResume. Setting unlocked here makes that
            // onResume clear the flag and refresh the list instead of asking for login again.
            GlobalClass globalClass = (GlobalClass)this.getApplicationContext();
            if (requestCode == 40) {
                if (returnIntent!= null) {
                    Uri outputFile = returnIntent.getData();
                    Uri[] params = new Uri[1];
                    params[0] = outputFile;
                    // Unlock the lock
                    globalClass.setUnlocked(true);

                    // The export dialog is still showing and held in dialogView, so the new task
                    // binds to its key fields.
                    new ExportTask().execute(params);
                }
            } else if (requestCode == 41) {
                if (returnIntent != null) {
                    Uri inputFile = returnIntent.getData();
                    // Unlock the lock
                    globalClass.setUnlocked(true);
                    // For import, the dialog is built only now, for the document the user picked.
                    showImportDialog(inputFile);
                }
            }
        } else {
            // Unlock the lock
            ((GlobalClass)this.getApplicationContext()).setUnlocked(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // The inset listener is installed only above API 29. Older versions keep the default
        // layout with no manual top padding.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> applyWindowInsets(view, insets));
        }

        GlobalClass globalClass = (GlobalClass)this.getApplicationContext();

        // Init preferences
        Context context = getApplicationContext();
        SharedPreferences prefs = context.getSharedPreferences("mypwdsapp.dat", Context.MODE_PRIVATE);
        // Key parameters are created only when "p" is missing. generateParams(false) supplies the
        // three-field string that loadKeys splits.
        String p = prefs.getString("p", null);
        if (p == null) {
            String params = "";
            try {
                params = crypto.generateParams(false);
            } catch (Exception ignored) {
                Toast toast = Toast.makeText(this, getString(R.string.keyInitFail), Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("p", params);
            editor.commit();
        }


        // Load keys
        loadKeys();

        // Published after loadKeys, so the application object receives the cipher with the storage
        // key already set.
        globalClass.setCrypto(crypto);

        dbHelper = new PasswordDbHelper(this);
        // Opening and closing a writable database once makes SQLiteOpenHelper create or upgrade
        // the schema before any list or detail query.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.close();

        // setup the progress bar
        progressBar = findViewById(R.id.progressBarMainActivity);

        // setup the list view
        passwordList = findViewById(R.id.passwordsList);

        // get the add button
        addButton = findViewById(R.id.buttonAdd);

        searchBox = findViewById(R.id.searchBox);

        // add item on click listener
        passwordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {

                // Rows come from an ArrayAdapter over list_item, so each view is a TextView whose
                // text is a decrypted pass_for label. That label is re-encrypted below to find its
                // row.
                Typeface font = Typeface.createFromAsset(getAssets(), "consola.ttf");
                TextView t = (TextView) view;
                String toQuery = t.getText().toString();

                // Keeps the screen on while the popup is open. Close, delete and edit each clear
                // the flag when they dismiss it.
                MainActivity.this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                // inflate the layout of the popup window
                LayoutInflater inflater
                        = (LayoutInflater)getBaseContext()
                        .getSystemService(LAYOUT_INFLATER_SERVICE);

                View viewPop = inflater.inflate(R.layout.view_popup, null);

                // create the popup window
                int width = LinearLayout.LayoutParams.MATCH_PARENT;
                int height = LinearLayout.LayoutParams.MATCH_PARENT;
                // The popup fills the screen; showAtLocation at the end anchors it on the content
                // root.
                final PopupWindow popupWindow = new PopupWindow(viewPop, width, height);

                // get the uiElement
                final TextView passFor = viewPop.findViewById(R.id.pass_for_pop);
                final TextView name = viewPop.findViewById(R.id.name_pop);
                final TextView password  = viewPop.findViewById(R.id.password_pop);
                final TextView comment = viewPop.findViewById(R.id.comment_pop);
                Button buttonClose = viewPop.findViewById(R.id.buttonClose);
                Button buttonCopyPassword = viewPop.findViewById(R.id.buttonCopyPassword);
                Button buttonCopyName = viewPop.findViewById(R.id.buttonCopyName);
                Button buttonCopyPassFor = viewPop.findViewById(R.id.buttonCopyPassFor);
                Button buttonDelete = viewPop.findViewById(R.id.buttonDelete);
                Button buttonEdit = viewPop.findViewById(R.id.buttonEdit);
                // This TextView receives the row's _id below. Delete and edit read the id back
                // from its text.
                final TextView id = viewPop.findViewById(R.id.edit_id);

                passFor.setTypeface(font);
                name.setTypeface(font);
                password.setTypeface(font);
                comment.setTypeface(font);

                // set on click listener for the close button

                buttonClose.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                popupWindow.dismiss();
                                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            }
                        }
                );

                // set on click listener for password button
                buttonCopyPassword.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboard = (ClipboardManager)
                                        getSystemService(CLIPBOARD_SERVICE);
                                // Copies the decrypted password as shown in the popup, not the
                                // stored ciphertext.
                                ClipData clip = ClipData.newPlainText("password", password.getText().toString());
                                clipboard.setPrimaryClip(clip);
                                Toast toast = Toast.makeText(MainActivity.this, getString(R.string.password_copied), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }
                        }
                );

                // set on click listener for Name button
                buttonCopyName.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboard = (ClipboardManager)
                                        getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("username", name.getText().toString());
                                clipboard.setPrimaryClip(clip);
                                Toast toast = Toast.makeText(MainActivity.this, getString(R.string.name_copied), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }
                        }
                );

                // set on click listener for pass_for button
                buttonCopyPassFor.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                ClipboardManager clipboard = (ClipboardManager)
                                        getSystemService(CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText("for", passFor.getText().toString());
                                clipboard.setPrimaryClip(clip);
                                Toast toast = Toast.makeText(MainActivity.this, getString(R.string.for_copied), Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                toast.show();
                            }
                        }
                );

                // delete button
                buttonDelete.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AlertDialog.Builder(MainActivity.this)
                                        .setTitle(getString(R.string.delete))
                                        .setMessage(getString(R.string.delete_confirmation))
                                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                SQLiteDatabase db = dbHelper.getWritableDatabase();
                                                try {
                                                    // Deletes the row whose _id is in edit_id. Even when
                                                    // the delete throws and a toast shows, the popup
                                                    // closes and the list refreshes.
                                                    db.delete("MYPASSWORDS", "_id=" + id.getText().toString() + ";", null);
                                                } catch (Exception e) {
                                                    Toast toast = Toast.makeText(MainActivity.this, getString(R.string.db_saving_failed), Toast.LENGTH_LONG);
                                                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                                                    toast.show();
                                                }
                                                db.close();
                                                popupWindow.dismiss();
                                                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                                new PasswordListTask().execute(new Void[0]);
                                            }
                                        })
                                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                            // If the button is pressed, just close the dialog
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .show();
                            }
                        }
                );

                // edit button
                buttonEdit.setOnClickListener(
                        new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(MainActivity.this, InsertEdit.class);
                                // Passes the _id as the "edit" extra; the add button starts
                                // InsertEdit without it.
                                intent.putExtra("edit", id.getText().toString());
                                popupWindow.dismiss();
                                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                startActivity(intent);

                            }
                        }
                );

                // get details, decode and show it
                SQLiteDatabase db = dbHelper.getReadableDatabase();
                Cursor cursor = null;

                try {
                    // Looks up by the ciphertext of the tapped label, and only the first matching
                    // row is displayed. If encrypt throws, cursor stays null and the popup opens
                    // with empty fields.
                    String query = "SELECT _id, pass_for, name, pass, note FROM MYPASSWORDS WHERE pass_for='"+crypto.encrypt(toQuery)+"'";
                    cursor = db.rawQuery(query, null);
                } catch (Exception e1) {
                    Toast toast = Toast.makeText(MainActivity.this,getString(R.string.file_encrypt_error),Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }

                if (cursor!=null) {
                    if (cursor.moveToFirst()) {
                        String p1;
                        String n;
                        String pa;
                        String c;
                        // The id is set before decryption, so edit and delete still target the row
                        // even when decryption of its fields fails.
                        id.setText(cursor.getString(cursor.getColumnIndex("_id")));

                        byte[] ctp1 = Base64.decode(cursor.getString(cursor.getColumnIndex("pass_for")), Base64.NO_WRAP);
                        byte[] ctp2 = Base64.decode(cursor.getString(cursor.getColumnIndex("name")), Base64.NO_WRAP);
                        byte[] ctp3 = Base64.decode(cursor.getString(cursor.getColumnIndex("pass")), Base64.NO_WRAP);
                        byte[] ctp4 = Base64.decode(cursor.getString(cursor.getColumnIndex("note")), Base64.NO_WRAP);
                        try {
                            p1 = crypto.decrypt(ctp1);
                            passFor.setText(p1);
                            n = crypto.decrypt(ctp2);
                            name.setText(n);
                            pa = crypto.decrypt(ctp3);
                            password.setText(pa);
                            c = crypto.decrypt(ctp4);
                            comment.setText(c);
                        } catch (Exception e2) {
                            Toast toast = Toast.makeText(MainActivity.this,getString(R.string.decryption_failed),Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                        }
                    }
                    cursor.close();
                }

                // The database is closed before the popup is shown, since every field has already
                // been copied into the views.
                db.close();
                // show the popup window
                popupWindow.showAtLocation((View) findViewById(android.R.id.content), Gravity.CENTER, 0, 0);

            }
        });


        // add button on press
        addButton.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(MainActivity.this, InsertEdit.class);
                        startActivity(intent);
                    }
                }
        );

        //  add the text change listener
        searchBox.addTextChangedListener(
                new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        // pass
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        // Each text change starts a new task. AsyncTask.execute runs tasks one
                        // after another, and each task reads the search text when it runs.
                        new PasswordListTask().execute(new Void[0]);
                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // pass
                    }
                }
        );

        // PasswordListTask gets its helper from the application object, so list refreshes depend
        // on this call having run.
        globalClass.setDatabase(dbHelper);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Settings is checked before the switch. The other items are import (open-document picker
        // for any type, request 41), export (dialog first) and quit.
        if (id == R.id.action_settings) {
            startActivity(new Intent(this, Settings.class));
            return true;
        }

        switch (id) {
            case R.id.action_import:
            {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                startActivityForResult(intent, 41);
                return true;
            }
            case R.id.action_export:
            {
                    showExportDialog();
                    return true;
            }
            case R.id.action_quit:
            {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Background query: reads every pass_for value, decrypts each one, keeps those containing the
     * search text regardless of case, and sorts them. On the UI thread it then binds the list or,
     * after an error, closes the activity.
     */
    private class PasswordListTask extends AsyncTask {

        String msg = "";

        protected ArrayList queryPasswords(Void... params) {

            String toSearch;
            PasswordCipher crypto2;

            GlobalClass globalClass = (GlobalClass)MainActivity.this.getApplicationContext();
            SQLiteOpenHelper helper = globalClass.getDatabase();
            crypto2 = globalClass.getCrypto();

            ArrayList toReturn = new ArrayList<>();

            // Lowercased for the match below. An empty search matches every entry, because
            // contains("") is true.
            toSearch = MainActivity.this.searchBox.getText().toString().toLowerCase();

            // retrieve all rows whose pass_for row matches the search string
            String column = "pass_for";
            SQLiteDatabase db = helper.getReadableDatabase();
            // Allows one retry. The first failure loops to open a fresh readable database; a
            // second failure returns an empty list with db_access_failed.
            boolean problem=true, first=true;
            Cursor cursor = null;
            while(problem) {
                try {
                    if (!first) {
                        // Try it over again with a new database object
                        db = helper.getReadableDatabase();
                    }
                    String query = "SELECT " + column + " from MYPASSWORDS;";
                    cursor = db.rawQuery(query, null);
                    problem = false;
                } catch (Exception e) {
                    if (!first) {
                        msg = getString(R.string.db_access_failed);
                        problem = false;
                        try {
                            db.close();
                        } catch (Exception ignored) {}
                        return toReturn;
                    }
                    first = false;
                }
            }
            if (cursor.moveToFirst()) {
                toReturn.clear();
                // iterate through the cursor and add the passwords for to the
                // toReturn array
                while (!cursor.isAfterLast()) {
                    byte[] ctp = Base64.decode(cursor.getString(cursor.getColumnIndex(column)),Base64.NO_WRAP);
                    String str;
                    try {
                        str = crypto2.decrypt(ctp);

                        // Both sides are lowercased, so searching "MAIL" becomes "mail" and
                        // matches "Gmail".
                        if (str.toLowerCase().contains(toSearch)) {
                            toReturn.add(crypto2.decrypt(ctp));
                        }
                    } catch (Exception e) {
                        // A single decryption failure ends the scan and returns the partial list.
                        // The message set here makes showResults close the activity.
                        msg = getString(R.string.list_decryption_failed);
                        cursor.close();
                        db.close();
                        return toReturn;
                    }
                    cursor.moveToNext();
                }
            }

            cursor.close();
            db.close();

            // sort the list alphabetically
            Collections.sort(toReturn, new Comparator() {
                public int compareNames(String name1, String name2) {
                    return name1.compareToIgnoreCase(name2);
                }

                @Override
                public int compare(Object o, Object o1) {
                    return compareNames((String) o, (String) o1);
                }
            });

            // return the set list
            return toReturn;

        }

        /**
         * A set message shows a toast and closes the activity without binding; otherwise the list
         * is bound. In both cases the add button is re-enabled.
         */
        protected void showResults(ArrayList result) {
            // hide the progressBar
            progressBar.setVisibility(View.GONE);

            if (msg.length()>1) {
                Toast toast = Toast.makeText(MainActivity.this,msg,Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER_HORIZONTAL| Gravity.CENTER_VERTICAL, 0, 0);
                toast.show();
                finish();
            } else {
                // populate the list view
                ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(MainActivity.this,R.layout.list_item,result);
                passwordList.setAdapter(listAdapter);
            }

            // re-enable the add button
            addButton.setEnabled(true);
        }

        /**
         * With the raw AsyncTask type this still overrides onPostExecute(Object), so it runs on
         * the UI thread after doInBackground.
         */
        protected void onPostExecute(Object result) {
            showResults((ArrayList)result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return queryPasswords((Void[])params);
        }

        @Override
        protected void onPreExecute() {
            //show the progressBar
            progressBar.setKeepScreenOn(true);
            // The add button stays disabled until showResults runs, so InsertEdit cannot start
            // while the list is loading.
            progressBar.setVisibility(View.VISIBLE);
            // disable the add button
            addButton.setEnabled(false);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        GlobalClass globalClass = (GlobalClass) getApplicationContext();
        // When a picker has just returned, the flag is cleared so only this one resume skips
        // login, and the list is refreshed directly.
        if (globalClass.isUnlocked()) {
            globalClass.setUnlocked(false);
            // run the password list task
            new PasswordListTask().execute(new Void[0]);
        } else {
            // load the keys
            loadKeys();
            // check if there is a saved password
            if (savedPassword != null) {
                // With a saved password present, the list is not loaded here. Login's result
                // arrives as request 1 in onActivityResult.
                Intent intent = new Intent(MainActivity.this,Login.class);
                startActivityForResult(intent, 1);
            } else {
                // run the password list task
                new PasswordListTask().execute(new Void[0]);
            }
        }
    }
}
