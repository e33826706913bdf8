/*
 * Adds a new password entry, or edits one chosen by an optional "edit" extra carrying the row id
 * as text. onCreate binds the views and takes the shared cipher and database helper from
 * GlobalClass. In edit mode it decodes and decrypts that row into the fields. saveEntry checks
 * that site, username and password are not blank, encrypts all four values, refuses a site whose
 * encrypted text belongs to another row, then updates or inserts. A generator dialog fills the
 * password field from character-set and length choices kept in preferences. Save, cancel and back
 * all set the shared unlocked flag to true.
 */
package net.fennonia.mypasswords;

import crypto.PasswordCipher;
import R.PasswordDbHelper;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.List;

public class InsertEdit extends AppCompatActivity {

    /**
     * Set in onCreate to the helper shared through GlobalClass; both saveEntry and the edit-mode
     * load depend on that assignment having happened.
     */
    PasswordDbHelper dbHelper = null;
    /**
     * This fresh instance is replaced in onCreate by the application's shared cipher, so entries
     * are encrypted and decrypted with the same object the rest of the app holds.
     */
    private PasswordCipher crypto = new PasswordCipher();
    private Button saveButton, cancelButton, generateButton;
    private EditText siteEdit, usernameEdit, passwordEdit, noteEdit;
    private TextView siteLabel, usernameLabel, passwordLabel;
    /**
     * Row id under edit; 0 means add mode. It stays 0 when the extra is absent, empty or not a
     * number, so a bad id opens an empty add screen without any message.
     */
    private int entryId = 0;

    /**
     * Checks the fields in a fixed order (site, username, password) and stops at the first blank
     * one, turning its label red and focusing it. Labels of earlier fields turn black in their
     * else branches; labels of later fields turn black only if those fields already hold text.
     * Example: site filled, username blank, password filled gives a black site label, a red
     * username label and a black password label. Only when all three checks pass does it encrypt
     * and write.
     */
    private void saveEntry() {

        // trim() makes a whitespace-only field count as blank, but the untrimmed text is what gets
        // encrypted and stored.
        if (siteEdit.getText().toString().trim().length() <= 0) {

            Toast toast = Toast.makeText(this, getString(R.string.add_entry_error_site), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            siteEdit.requestFocus();
            siteLabel.setTextColor(Color.RED);
            if (usernameEdit.getText().toString().trim().length() > 0) usernameLabel.setTextColor(Color.BLACK);
            if (passwordEdit.getText().toString().trim().length() > 0) passwordLabel.setTextColor(Color.BLACK);
            return;

        } else siteLabel.setTextColor(Color.BLACK);

        if (usernameEdit.getText().toString().trim().length() <= 0) {

            Toast toast = Toast.makeText(this, getString(R.string.add_entry_error_username), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            usernameEdit.requestFocus();
            usernameLabel.setTextColor(Color.RED);
            if (passwordEdit.getText().toString().trim().length() > 0) passwordLabel.setTextColor(Color.BLACK);
            return;

        } else usernameLabel.setTextColor(Color.BLACK);

        if (passwordEdit.getText().toString().trim().length() <= 0) {

            Toast toast = Toast.makeText(this, getString(R.string.add_entry_error_password), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            passwordEdit.requestFocus();
            passwordLabel.setTextColor(Color.RED);
            return;

        } else passwordLabel.setTextColor(Color.BLACK);

        // Fetched here because the unlocked flag is set after a successful write.
        final GlobalClass app = (GlobalClass) this.getApplicationContext();

        String pw, un, site, note;

        //encrypt strings//
        try {

            // The duplicate check below compares this encrypted text with the stored column, so it
            // finds an existing site only when encrypt returns identical output for identical
            // input.
            site = crypto.encrypt(siteEdit.getText().toString());
            un = crypto.encrypt(usernameEdit.getText().toString());
            pw = crypto.encrypt(passwordEdit.getText().toString());
            // A blank note is stored as the encryption of a single space, so the note column
            // always holds cipher output that the edit screen decodes like the other columns.
            if (noteEdit.getText().toString().trim().length() > 0) note = crypto.encrypt(noteEdit.getText().toString());
            else note = crypto.encrypt(" ");

        } catch (Exception e) {

            // Any cipher failure aborts before the database is opened, so nothing is written.
            Toast toast = Toast.makeText(this, getString(R.string.security_error), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
            return;

        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // count() with no GROUP BY always yields one row: br is the number of rows with this
        // encrypted site, and _id comes from one of them. The entry is a duplicate when br > 0 and
        // that _id is not the row being edited. Example: editing row 7 without changing the site
        // gives br 1 and _id 7, so it passes. Adding (entryId 0) a site already stored as row 3
        // gives br 1 and _id 3, so it is rejected.
        Cursor c = db.rawQuery("SELECT count(_id) as br, _id FROM MYPASSWORDS WHERE pass_for='" + site + "';", null);
        if (c != null) {
            c.moveToFirst();
            if (c.getInt(c.getColumnIndex("br")) > 0 && entryId != c.getInt(c.getColumnIndex("_id"))) {
                //entry already exists
                c.close();
                // The message shows the trimmed plaintext site, not the encrypted value used in
                // the query.
                Toast toast = Toast.makeText(this, getString(R.string.add_entry_error_exists) + " " + siteEdit.getText().toString().trim() + "!", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            c.close();
        }

        // A positive entryId rewrites all four columns of that row; otherwise a new row is
        // inserted.
        if (entryId > 0) {

            db.execSQL("UPDATE MYPASSWORDS SET pass_for='" + site + "', name='" + un + "', pass='" + pw + "', note='" + note + "' WHERE _id=" + entryId + ";");

        } else db.execSQL("INSERT INTO MYPASSWORDS (pass_for, name, pass, note) VALUES ('" + site + "', '" + un + "', '" + pw + "', '" + note + "');");

        Toast toast = Toast.makeText(this, getString(R.string.add_entry_success), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        app.setUnlocked(true);
        // finish() only requests that the screen close and the method carries on, so db.close()
        // below still runs.
        finish();
        db.close();

    }

    /**
     * Pads the content view's top by the system-bar inset and returns CONSUMED so child views do
     * not apply the same inset again. It is registered only on API levels above Q.
     */
    @SuppressLint("NewApi")
    private WindowInsetsCompat applyWindowInsets(View view, WindowInsetsCompat insets) {

        int insetTop = insets.getInsets(WindowInsetsCompat.Type.systemBars()).top;

        findViewById(android.R.id.content)
                .setPadding(0, insetTop, 0, 0);

        return WindowInsetsCompat.CONSUMED;

    }

    /**
     * Sets the unlocked flag before the default back handling closes this screen, matching what
     * the cancel button does.
     */
    @Override
    public void onBackPressed() {

        ((GlobalClass) getApplicationContext()).setUnlocked(true);
        super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The id arrives as a string extra; null or empty means add mode.
        String id = intent.getStringExtra("edit");

        setContentView(R.layout.activity_insert_edit);

        // The inset listener is installed only above Android 10 (Q); older versions keep the
        // default layout.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {

            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (view, insets) -> applyWindowInsets(view, insets));

        }

        ActionBar ab = getSupportActionBar();
        // getSupportActionBar() returns null when the theme has no action bar; the resulting
        // NullPointerException is swallowed so the screen still opens.
        try {

            ab.setDisplayHomeAsUpEnabled(false);

        } catch (NullPointerException e) {
        }

        if (id != null && id.length() > 0) {

            try {

                entryId = Integer.parseInt(id);

            } catch (NumberFormatException e) {
            }

        }

        final GlobalClass app = (GlobalClass) this.getApplicationContext();

        //set the monospace font
        Typeface typeFace = Typeface.createFromAsset(getAssets(), "consola.ttf");

        //general
        saveButton = findViewById(R.id.save_button);

        //edit texts
        siteEdit = findViewById(R.id.siteEdit);
        siteLabel = findViewById(R.id.siteLabel);

        usernameEdit = findViewById(R.id.usernameEdit);
        usernameLabel = findViewById(R.id.usernameLabel);

        passwordEdit = findViewById(R.id.passwordEdit);
        passwordLabel = findViewById(R.id.passwordLabel);

        noteEdit = findViewById(R.id.noteEdit);

        cancelButton = findViewById(R.id.cancel_button);

        generateButton = findViewById(R.id.generate_button);

        siteEdit.requestFocus();
        siteEdit.setTypeface(typeFace);
        usernameEdit.setTypeface(typeFace);
        passwordEdit.setTypeface(typeFace);
        noteEdit.setTypeface(typeFace);

        // Both must come from GlobalClass before the edit-mode load below, which queries through
        // dbHelper and decrypts with crypto.
        dbHelper = app.getDatabase();
        crypto = app.getCrypto();


        saveButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                saveEntry();

            }
        });


        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                app.setUnlocked(true);
                finish();

            }
        });

        generateButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog and its views are rebuilt on every click, so each opening reads the
                // preferences afresh.
                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                final View layout = inflater.inflate(R.layout.generate_password_dialog, null);

                final Dialog dialog = new Dialog(InsertEdit.this, android.R.style.Theme_Translucent_NoTitleBar);
                dialog.setContentView(layout);

                List<String> list = new ArrayList<String>();
                // Offers the lengths as labels "6" through "20": i runs from 0 to 14 and each
                // label is i + 6.
                for (int i = 0; i < 15; i++) list.add(String.valueOf(i + 6));
                final Spinner spinner = layout.findViewById(R.id.lenSpinner);

                ArrayAdapter<String> a = new ArrayAdapter(InsertEdit.this, android.R.layout.simple_spinner_item, list);

                spinner.setAdapter(a);

                final CheckBox az = layout.findViewById(R.id.azCheckBox);
                final CheckBox az_sm = layout.findViewById(R.id.az_smCheckBox);
                final CheckBox spec = layout.findViewById(R.id.specCheckBox);
                final CheckBox num = layout.findViewById(R.id.numCheckBox);
                Button applyButton = layout.findViewById(R.id.apply_new_pass_button);
                Button cancelButton = layout.findViewById(R.id.cancel_new_pass_button);

                cancelButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        dialog.dismiss();

                    }
                });


                applyButton.setOnClickListener(new OnClickListener() {

                    @Override
                    public void onClick(View v) {

                        // At least one character set must be ticked; otherwise the dialog stays
                        // open and a toast explains why.
                        if (az.isChecked() || az_sm.isChecked() || num.isChecked() || spec.isChecked()) {

                            Context context = getApplicationContext();
                            // The choices go to the same preferences file the dialog reads when it
                            // opens, so the next dialog starts from them. commit() writes
                            // synchronously before the password is generated.
                            SharedPreferences prefs = context.getSharedPreferences("mypwdsapp.dat", MODE_PRIVATE);
                            SharedPreferences.Editor prefsEditor = prefs.edit();
                            prefsEditor.putBoolean("AZ", az.isChecked());
                            prefsEditor.putBoolean("az_sm", az_sm.isChecked());
                            prefsEditor.putBoolean("num", num.isChecked());
                            prefsEditor.putBoolean("spec", spec.isChecked());
                            prefsEditor.putString("len", spinner.getSelectedItem().toString());
                            prefsEditor.commit();

                            // The argument order is num, az, az_sm, spec, which differs from the
                            // order the preferences are written. The length is the selected label
                            // parsed back to an integer, so "16" gives 16.
                            String pw = crypto.generatePassword(num.isChecked(), az.isChecked(), az_sm.isChecked(), spec.isChecked(), new Integer(spinner.getSelectedItem().toString()));
                            passwordEdit.setText(pw);
                            dialog.dismiss();

                        } else {

                            Toast toast = Toast.makeText(InsertEdit.this, getString(R.string.error_empty_charset), Toast.LENGTH_LONG);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();

                        }

                    }

                });

                Context context = getApplicationContext();
                SharedPreferences prefs = context.getSharedPreferences("mypwdsapp.dat", MODE_PRIVATE);
                // When nothing is saved yet, every set is ticked and the length is "16", which is
                // position 10 in the list because the labels start at "6".
                az.setChecked(prefs.getBoolean("AZ", true));
                az_sm.setChecked(prefs.getBoolean("az_sm", true));
                num.setChecked(prefs.getBoolean("num", true));
                spec.setChecked(prefs.getBoolean("spec", true));
                String s = prefs.getString("len", "16");
                spinner.setSelection(a.getPosition(s));

                dialog.show();

            }

        });

        String title = "Add entry";

        // Edit mode loads the row and decrypts it into the fields. The title becomes "Edit entry"
        // even when no row matches.
        if (entryId > 0) {

            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor c = db.rawQuery("SELECT pass_for, name, pass, note FROM MYPASSWORDS WHERE _id=" + entryId + ";", null);

            // When no row has this id the fields stay empty and no error is shown.
            if (c.getCount() > 0) {

                c.moveToFirst();

                // Stored columns are Base64 text without line breaks, so each is decoded to bytes,
                // the form decrypt takes.
                byte site[] = Base64.decode(c.getString(c.getColumnIndex("pass_for")), Base64.NO_WRAP);
                byte un[] = Base64.decode(c.getString(c.getColumnIndex("name")), Base64.NO_WRAP);
                byte pw[] = Base64.decode(c.getString(c.getColumnIndex("pass")), Base64.NO_WRAP);
                byte n[] = Base64.decode(c.getString(c.getColumnIndex("note")), Base64.NO_WRAP);

                // The fields are filled one at a time, so if a later decrypt throws, the fields
                // already set keep their text and the rest stay empty; a single toast reports the
                // failure.
                try {

                    siteEdit.setText(crypto.decrypt(site));
                    usernameEdit.setText(crypto.decrypt(un));
                    passwordEdit.setText(crypto.decrypt(pw));
                    noteEdit.setText(crypto.decrypt(n));

                } catch (Exception e) {

                    Toast toast = Toast.makeText(this, getString(R.string.read_entry_error), Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();

                }

            }

            // The cursor and the connection are closed right after reading; saveEntry opens the
            // database again through the helper when the user saves.
            c.close();

            db.close();

            title = "Edit entry";

        }

        setTitle(title);

    }

}
