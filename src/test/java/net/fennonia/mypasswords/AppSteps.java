/*
 * Gives the app's tests a small vocabulary of user and system actions on top of Robolectric. It
 * keeps one MainActivity controller for the whole test and does what the system would do between
 * activities: it launches the next activity from the recorded intent, pauses and resumes the main
 * screen, and routes activity results back. AsyncTask work goes to a paused executor, so settle
 * can alternate between background tasks and the main looper until both are idle, which makes each
 * step deterministic.
 */
package net.fennonia.mypasswords;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What a user and the system do to the app, played under Robolectric: the launcher's start,
 * opening the activity that was asked for, typing, tapping, coming back to the main screen.
 */
public abstract class AppSteps {
    /**
     * Holds AsyncTask work until settle runs it, so none of it runs on real threads.
     */
    private final PausedExecutorService tasks = new PausedExecutorService();
    ActivityController<MainActivity> main;
    /**
     * The Login request that comeBack saw, kept so that loginClosed can answer the same intent.
     */
    private ShadowActivity.IntentForResult loginRequest;

    @Before
    public void runTasksByHand() {
        // Must run before launch, because the main screen starts its list task during setup.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    // Starts the app as the launcher does and lets its list task finish
    MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        settle();
        return main.get();
    }

    // Runs the background tasks and what they post to the main thread until nothing is left
    void settle() {
        // Each round first runs the posted main-thread work, then the tasks it queued. A task's
        // result posts more main-thread work, so the loop repeats until a round runs no task.
        int ran;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            ran = tasks.runAll();
        } while (ran > 0);
    }

    // The system opens the activity the main screen asked for; the main screen pauses
    <T extends Activity> T open(Class<T> type) {
        // Peeking checks the class before getNextStartedActivity consumes the intent.
        Intent intent = shadowOf(main.get()).peekNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        shadowOf(main.get()).getNextStartedActivity();
        // Pausing mirrors the system: the main screen leaves the front while the new activity is
        // set up.
        main.pause();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    // The activity on top has closed and the main screen comes back
    void backToMain() {
        main.resume();
        settle();
    }

    void menu(int itemId) {
        main.get().onOptionsItemSelected(new RoboMenuItem(itemId));
        settle();
    }

    // Leaving the app and coming back; with a password saved the main screen asks for Login
    Login comeBack() {
        // A pause and resume lets the main screen run its check, after which it must have started
        // Login for a result with request code 1.
        main.pause().resume();
        loginRequest = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(1, loginRequest.requestCode);
        main.pause();
        return Robolectric.buildActivity(Login.class, loginRequest.intent).setup().get();
    }

    // Login has closed: its result goes back to the main screen
    void loginClosed(Login login) {
        // Delivers Login's result code and intent as the system would, then resumes the main
        // screen.
        shadowOf(main.get()).receiveResult(loginRequest.intent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        backToMain();
    }

    // The document picker answers the main screen's request with this file
    void pick(int requestCode, File file) {
        // Consumes the pending request, so a later step cannot mistake it for a new one.
        ShadowActivity.IntentForResult request = shadowOf(main.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        main.pause();
        // The picked file comes back as a file URI in the data of an OK result.
        shadowOf(main.get()).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(file)));
        backToMain();
    }

    Settings openSettings() {
        menu(R.id.action_settings);
        return open(Settings.class);
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void tap(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    void addEntry(String site, String username, String password, String note) {
        tap(main.get(), R.id.buttonAdd);
        InsertEdit edit = open(InsertEdit.class);
        type(edit, R.id.siteEdit, site);
        type(edit, R.id.usernameEdit, username);
        type(edit, R.id.passwordEdit, password);
        type(edit, R.id.noteEdit, note);
        tap(edit, R.id.save_button);
        backToMain();
    }

    // Taps a site in the list; the popup shows the entry
    View openEntry(String site) {
        ListView list = main.get().findViewById(R.id.passwordsList);
        int position = listed().indexOf(site);
        // performItemClick needs a view, so the adapter builds one for the position; the position
        // is also passed as the row id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        settle();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    // The sites the main screen's list shows
    List<String> listed() {
        ListAdapter adapter = ((ListView) main.get().findViewById(R.id.passwordsList)).getAdapter();
        List<String> sites = new ArrayList<>();
        // A list that has no adapter yet counts as empty.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            sites.add((String) adapter.getItem(i));
        }
        return sites;
    }
}
