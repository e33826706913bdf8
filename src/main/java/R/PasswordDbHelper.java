/*
 * Creates the app's SQLite database through SQLiteOpenHelper, which calls onCreate only when the
 * database file does not exist yet, to build the single password table.
 */
package R;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's database "mypwdsapp" with its one table, MYPASSWORDS. Every column but _id holds
 * Base64 cipher text.
 */
public class PasswordDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "mypwdsapp";
    private static final int DATABASE_VERSION = 1;

    public PasswordDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps SQLite from reusing the _id of a deleted row for a new one.
        db.execSQL("CREATE TABLE MYPASSWORDS (_id INTEGER PRIMARY KEY AUTOINCREMENT, pass_for TEXT, name TEXT, pass TEXT, note TEXT);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
