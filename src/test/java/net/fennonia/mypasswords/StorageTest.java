/*
 * Checks at database level that a saved entry is stored encrypted and decrypts back to what was
 * typed, then that after a restart the app still lists it.
 */
package net.fennonia.mypasswords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import R.PasswordDbHelper;
import crypto.PasswordCipher;

@RunWith(RobolectricTestRunner.class)
public class StorageTest extends AppSteps {

    @Test
    public void savedEntryIsStoredEncryptedAndReadBackDecrypted() throws Exception {
        launch();
        addEntry("mail.example", "ann", "secret", "note");
        GlobalClass app = (GlobalClass) RuntimeEnvironment.getApplication();
        // Opens the app's database through PasswordDbHelper directly, bypassing the screens.
        SQLiteDatabase db = new PasswordDbHelper(app).getReadableDatabase();
        Cursor row = db.rawQuery("SELECT pass_for, name, pass, note FROM MYPASSWORDS", null);
        row.moveToFirst();
        // Exactly one row, because a single entry was added after launch.
        assertEquals(1, row.getCount());
        PasswordCipher cipher = app.getCrypto();
        String[] plain = new String[4];
        for (int i = 0; i < 4; i++) {
            // Each column holds Base64 with no line breaks; decoding it and decrypting with the
            // app's own cipher gives the typed text, and the stored form must differ from it.
            plain[i] = cipher.decrypt(Base64.decode(row.getString(i), Base64.NO_WRAP));
            assertNotEquals(row.getString(i), plain[i]);
        }
        row.close();
        assertEquals(Arrays.asList("mail.example", "ann", "secret", "note"), Arrays.asList(plain));

        // After a restart the stored parameters give the same key
        main.pause().stop().destroy();
        // Listing the site again means the relaunched app can still read the row written before.
        launch();
        assertEquals(Arrays.asList("mail.example"), listed());
    }
}
