/*
 * Keeps process-wide state in the Application object: one cipher and one database helper that
 * screens fetch instead of building their own, and an unlocked flag that screens set after login,
 * save, cancel or back. The helper starts null, so setDatabase must run before any screen uses
 * getDatabase.
 */
package net.fennonia.mypasswords;

import crypto.PasswordCipher;
import R.PasswordDbHelper;

import android.app.Application;

public class GlobalClass extends Application {
    private PasswordCipher crypto = new PasswordCipher();
    PasswordDbHelper database = null;
    private String dbName = "mypwdsapp";
    private boolean unlocked = false;
    private boolean setupDone = false;
    private boolean fingerprintEnabled = false;

    public boolean isUnlocked() {
        return unlocked;
    }

    public PasswordCipher getCrypto() {
        return crypto;
    }

    public PasswordDbHelper getDatabase() {
        return database;
    }

    public void setUnlocked(boolean unlocked) {
        this.unlocked = unlocked;
    }

    public void setCrypto(PasswordCipher crypto) {
        this.crypto = crypto;
    }

    public void setDatabase(PasswordDbHelper db) {
        this.database = db;
    }

}
