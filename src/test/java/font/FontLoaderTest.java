/*
 * Tests the font loading path end to end against a fake provider registered with Robolectric's
 * package manager. It covers a direct family query, an asynchronous request that delivers a
 * Typeface, and a request for an unknown family that reports a failure code. The callback stores
 * whatever it receives in delivered, and awaitCallback drives the main looper because
 * CallbackWrapper posts results there.
 */
package font;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FontLoaderTest {
    private static final String AUTHORITY = "net.fennonia.fonts";
    /**
     * The request carries the same bytes as the installed package's signature, so the certificate
     * check passes and the query returns fonts instead of a wrong-certificates status.
     */
    private static final byte[] CERTIFICATE = "font provider certificate".getBytes();

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Stays null until the callback fires; it then holds a Typeface on success or an Integer
     * reason on failure.
     */
    private Object delivered;

    /** A font provider with one family, served from the app's copy of DejaVu Sans Mono. */
    public static class MonoFontProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The columns carry the names FontsContractCompat reads from a provider cursor, and
            // each row describes one font file.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "file_id", "font_ttc_index",
                    "font_variation_settings", "font_weight", "font_italic", "result_code"});
            // args[0] is the query string from the FontRequest. Only the family "Mono" gets a row,
            // so any other family yields an empty cursor and the loader reports font not found.
            if (args[0].equals("Mono")) {
                // In order: id 1, file id 1, TTC index 0, no variation settings, weight 400, not
                // italic, and result code 0, which is success.
                cursor.addRow(new Object[]{1, 1, 0, null, 400, 0, 0});
            }
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            try {
                // Every file id serves the same font file, read from a path relative to the
                // directory the tests run in.
                return ParcelFileDescriptor.open(new File("src/main/assets/consola.ttf"), ParcelFileDescriptor.MODE_READ_ONLY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    private final FontLoader.FontCallback callback = new FontLoader.FontCallback() {
        @Override
        public void onFontRetrieved(Typeface typeface) {
            delivered = typeface;
        }

        @Override
        public void onFontRetrievalFailed(int reason) {
            delivered = reason;
        }
    };

    @Before
    public void registerProvider() {
        ProviderInfo provider = new ProviderInfo();
        provider.authority = AUTHORITY;
        provider.packageName = AUTHORITY;
        provider.name = MonoFontProvider.class.getName();
        PackageInfo fonts = new PackageInfo();
        fonts.packageName = AUTHORITY;
        fonts.providers = new ProviderInfo[]{provider};
        fonts.signatures = new Signature[]{new Signature(CERTIFICATE)};
        shadowOf(context.getPackageManager()).installPackage(fonts);
        // Installing the package makes the provider resolvable by its authority and its signature
        // checkable; building the provider makes queries reach this class.
        Robolectric.buildContentProvider(MonoFontProvider.class).create(provider);
    }

    private static FontRequest request(String family) {
        return new FontRequest(AUTHORITY, AUTHORITY, family,
                Collections.singletonList(Collections.singletonList(CERTIFICATE)));
    }

    // Runs the main looper until the callback has been called
    private void awaitCallback() throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
        // time so that posted callbacks run; it stops early once delivered is set.
        for (int i = 0; i < 500 && delivered == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void queryFamilyFindsTheProvidersFonts() throws Exception {
        FontLoader.FontFamilyResult result = FontLoader.queryFamily(context, null, request("Mono"));
        assertEquals(FontsContractCompat.FontFamilyResult.STATUS_OK, result.getStatusCode());
        assertEquals(1, result.getFonts().length);
        assertEquals(Uri.parse("content://" + AUTHORITY + "/file/1"), result.getFonts()[0].getUri());
        assertEquals(400, result.getFonts()[0].getWeight());
    }

    @Test
    public void asyncRequestDeliversTheTypefaceOnTheHandler() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        // The asynchronous request returns null at once; the Typeface arrives only when
        // awaitCallback runs the posted result.
        assertNull(FontLoader.requestFont(context, request("Mono"), Typeface.NORMAL, false, 0, handler, callback));
        awaitCallback();
        assertNotNull((Typeface) delivered);
    }

    @Test
    public void unknownFamilyReportsAFailure() throws Exception {
        Handler handler = new Handler(Looper.getMainLooper());
        // This request also returns null because no Typeface is found, and the failure reason
        // still reaches the callback through the handler.
        assertNull(FontLoader.requestFont(context, request("Serif"), Typeface.NORMAL, true, 5000, handler, callback));
        awaitCallback();
        assertEquals(FontsContractCompat.FontRequestCallback.FAIL_REASON_FONT_NOT_FOUND, delivered);
    }
}
