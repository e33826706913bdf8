/*
 * Single factory for a Handler bound to a thread that is sure to have a looper.
 */
package font;

import android.os.Handler;
import android.os.Looper;

abstract class CallerHandler {
    // A handler on the calling thread's looper, or on the main looper when the thread has none
    static Handler create() {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper());
    }
}
