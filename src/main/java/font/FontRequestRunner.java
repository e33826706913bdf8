/*
 * Loads a font from a provider off the caller's thread and turns every outcome into one Object: a
 * Typeface on success or an Integer failure code. load builds that task. requestFontSync waits on
 * it with a timeout, and requestFontAsync hands it to an executor. Both deliver the result through
 * a CallbackWrapper, which posts it to the callback's handler.
 */
package font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Process;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat.FontFamilyResult;
import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Runs font requests on a background thread. A request's result is the Typeface, or the failure
 * reason as an Integer (FontRequestCallback's FAIL_REASON_ codes).
 */
abstract class FontRequestRunner {
    private static final ThreadPoolExecutor EXECUTOR = ExecutorUtils.createExecutor(
            "fonts", Process.THREAD_PRIORITY_BACKGROUND, 10000);

    // Blocks until the font is loaded or the timeout in milliseconds has passed
    static Typeface requestFontSync(Context context, FontRequest request, CallbackWrapper callback,
                                    int style, int timeout) {
        Object result;
        try {
            result = ExecutorUtils.getWithTimeout(EXECUTOR, load(context, request), timeout);
        } catch (InterruptedException e) {
            // An interrupted wait is reported as a load error, so the callback is still called
            // once on this path.
            result = FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
        }
        callback.accept(result);
        // Failure codes go only to the callback; the caller sees just null.
        return result instanceof Typeface ? (Typeface) result : null;
    }

    // Returns at once; the result reaches the callback later
    static Typeface requestFontAsync(Context context, FontRequest request, int style,
                                     Executor executor, CallbackWrapper callback) {
        // When the caller passes no executor, the shared font pool runs the task.
        ExecutorUtils.postResult(executor != null ? executor : EXECUTOR, load(context, request),
                callback);
        return null;
    }

    private static Callable<Object> load(final Context context, final FontRequest request) {
        return new Callable<Object>() {
            @Override
            public Object call() {
                FontLoader.FontFamilyResult family;
                try {
                    family = FontLoader.queryFamily(context, null, request);
                } catch (PackageManager.NameNotFoundException e) {
                    return FontRequestCallback.FAIL_REASON_PROVIDER_NOT_FOUND;
                }
                // A certificate mismatch is told apart first; any other status that is not OK
                // becomes a generic load error.
                if (family.getStatusCode() == FontFamilyResult.STATUS_WRONG_CERTIFICATES) {
                    return FontRequestCallback.FAIL_REASON_WRONG_CERTIFICATES;
                }
                if (family.getStatusCode() != FontFamilyResult.STATUS_OK) {
                    return FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
                }
                FontLoader.FontInfo[] fonts = family.getFonts();
                // An OK status with no fonts means the provider does not know the family, which
                // FontLoaderTest's unknown-family case relies on.
                if (fonts.length == 0) {
                    return FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND;
                }
                // A font's own result code (not found, unavailable, malformed query) is the reason
                for (FontLoader.FontInfo font : fonts) {
                    if (font.getResultCode() != 0) {
                        return font.getResultCode();
                    }
                }
                Typeface typeface = FontLoader.getFontSync(context, null, fonts);
                return typeface != null ? typeface : FontRequestCallback.FAIL_REASON_FONT_LOAD_ERROR;
            }
        };
    }
}
