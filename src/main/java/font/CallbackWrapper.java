/*
 * Adapts FontLoader.FontCallback to ResultConsumer so that a background task can report its single
 * Object result; accept posts to the handler, so the callback runs on that handler's thread and
 * never on the task's.
 */
package font;

import android.graphics.Typeface;
import android.os.Handler;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import util.ResultConsumer;

/**
 * Hands a font request's result to the callback on the callback's handler: a Typeface as
 * onFontRetrieved, a failure reason (an Integer) as onFontRetrievalFailed.
 */
class CallbackWrapper implements ResultConsumer {
    private final FontLoader.FontCallback callback;
    private final Handler handler;

    CallbackWrapper(FontLoader.FontCallback callback, Handler handler) {
        this.callback = callback;
        this.handler = handler;
    }

    @Override
    public void accept(final Object result) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Anything that is neither a Typeface nor an Integer, null included, is reported
                // as a load error.
                if (result instanceof Typeface) {
                    callback.onFontRetrieved((Typeface) result);
                } else {
                    // No result at all means the task itself failed
                    callback.onFontRetrievalFailed(result instanceof Integer
                            ? (Integer) result : FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR);
                }
            }
        });
    }
}
