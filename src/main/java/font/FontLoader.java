/*
 * Front end for font lookups and loading. queryFamily passes a request to FontProviderQuery and
 * returns a status plus FontInfo records. requestFont sends a request to FontRequestRunner,
 * blocking or asynchronous, with the caller's callback wrapped together with its handler.
 * getFontSync turns FontInfo records into a Typeface on the current thread through the androidx
 * compat layer. FontFamilyResult and FontInfo hold values in final fields, and callers implement
 * FontCallback to hear about success or failure.
 */
package font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;

import androidx.core.graphics.TypefaceCompat;
import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

import util.Checks;

/**
 * Helper class to query font families and to load fonts.
 *
 * <p>Use {@link #queryFamily(Context, CancellationSignal, FontRequest)} to look up a family,
 * {@link #requestFont(Context, FontRequest, int, boolean, int, Handler, FontCallback)} to load a
 * font with a callback and {@link #getFontSync(Context, CancellationSignal, FontInfo[])} to create
 * a typeface in the calling thread.
 */
public abstract class FontLoader {

    /**
     * Query the font family as defined by the given request.
     *
     * @param context the application context
     * @param cancellationSignal A signal to cancel the operation in progress.
     * @param request the request object that represents the query
     * @return {@link FontFamilyResult} with the status and the fonts found.
     */
    public static FontFamilyResult queryFamily(Context context,
                                               CancellationSignal cancellationSignal,
                                               FontRequest request)
            throws PackageManager.NameNotFoundException {
        // Nothing is caught here, so a PackageManager.NameNotFoundException raised during the
        // query reaches the caller unchanged.
        return FontProviderQuery.query(context, request, cancellationSignal);
    }

    /**
     * Request a single font.
     *
     * @param context the application context
     * @param request the request object to fetch.
     * @param textStyle The style of the text the font will be used, See {@link Typeface#getStyle()}
     * @param isBlockingFetch {@code true} if the fetch should block.
     * @param timeout the timeout used for a blocking fetch
     * @param handler The handler to run the callback on.
     * @param callback A callback that will be triggered when results are obtained.
     * @return The font typeface.
     */
    public static Typeface requestFont(Context context,
                                       FontRequest request,
                                       int textStyle,
                                       boolean isBlockingFetch,
                                       int timeout,
                                       Handler handler,
                                       FontCallback callback) {
        // The wrapper pairs the callback with its handler, so FontRequestRunner reports through
        // one object on either path.
        CallbackWrapper wrapper =
                new CallbackWrapper(callback, handler);
        // Only the blocking branch receives the timeout; the asynchronous branch passes null as
        // its fourth argument instead.
        if (isBlockingFetch) {
            return FontRequestRunner.requestFontSync(context, request, wrapper, textStyle, timeout);
        } else {
            return FontRequestRunner.requestFontAsync(context, request, textStyle, null,
                    wrapper);
        }
    }

    /**
     * Create a typeface from the given fonts in the caller thread.
     *
     * @param context the application context.
     * @param cancellationSignal A signal to cancel the operation in progress.
     * @param families the list of {@link FontInfo} to specify which fonts to use.
     * @return the {@link Typeface} built from the fonts.
     */
    public static Typeface getFontSync(final Context context,
                                       CancellationSignal cancellationSignal,
                                       final FontInfo[] families) {
        // Each public FontInfo is copied field by field into the androidx
        // FontsContractCompat.FontInfo at the same index, since TypefaceCompat takes only that
        // type; families must not be null, because its length is read first.
        FontsContractCompat.FontInfo[] fonts = new FontsContractCompat.FontInfo[families.length];
        for (int i = 0; i < families.length; i++) {
            fonts[i] = new FontsContractCompat.FontInfo(families[i].getUri(), families[i].getTtcIndex(),
                    families[i].getWeight(), families[i].isItalic(), families[i].getResultCode());
        }
        // The style argument is always Typeface.NORMAL here, so weight and italic come only from
        // each FontInfo.
        return TypefaceCompat.createFromFontInfo(context, cancellationSignal, fonts,
                Typeface.NORMAL);
    }

    /**
     * Result class for {@link #queryFamily}: a status code and the fonts found.
     */
    public static class FontFamilyResult {
        /**
         * The array is stored as given and getFonts returns the same reference, so the caller and
         * this result share it.
         */
        private final FontInfo[] fonts;
        private final int statusCode;

        public FontFamilyResult(int statusCode,
                                FontInfo[] fonts) {
            this.statusCode = statusCode;
            this.fonts = fonts;
        }

        /**
         * Package-level factory that builds exactly what the public constructor builds.
         */
        static FontFamilyResult create(int statusCode,
                                       FontInfo[] fonts) {
            return new FontFamilyResult(statusCode, fonts);
        }

        /**
         * Returns the list of fonts.
         */
        public FontInfo[] getFonts() {
            return fonts;
        }

        /**
         * Returns the status code.
         */
        public int getStatusCode() {
            return statusCode;
        }
    }

    /**
     * A class represents each font item with its style such as weight and italic.
     */
    public static class FontInfo {
        private final Uri uri;
        private final int ttcIndex;
        private final int weight;
        private final boolean italic;
        private final int resultCode;

        public FontInfo(Uri uri, int ttcIndex,
                        int weight, boolean italic,
                        int resultCode) {
            // Of the constructor's arguments, only uri is passed through Checks.checkNotNull; the
            // others are stored as given.
            this.uri = Checks.checkNotNull(uri);
            // ttcIndex picks a face inside a TrueType collection file; it and weight are stored
            // without any range check.
            this.ttcIndex = ttcIndex;
            this.weight = weight;
            this.italic = italic;
            // resultCode is kept unchanged and copied into the compat FontInfo by getFontSync.
            this.resultCode = resultCode;
        }

        static FontInfo create(Uri uri, int ttcIndex,
                               int weight, boolean italic,
                               int resultCode) {
            return new FontInfo(uri, ttcIndex, weight, italic, resultCode);
        }

        /**
         * Returns the result code of this font.
         */
        public int getResultCode() {
            return resultCode;
        }

        /**
         * Returns the TTC index value.
         *
         * @return TTC index of this font
         */
        public int getTtcIndex() {
            return ttcIndex;
        }

        /**
         * Returns the URI to the font file.
         */
        public Uri getUri() {
            return uri;
        }

        /**
         * Returns the weight value of this font.
         *
         * @return weight value of this font file.
         */
        public int getWeight() {
            return weight;
        }

        /**
         * Returns the italic value of this font.
         *
         * @return {@code true} if slanted font. Otherwise {@code false}.
         */
        public boolean isItalic() {
            return italic;
        }
    }

    /**
     * Receives the result of a font request.
     */
    public abstract static class FontCallback {
        /**
         * Called when a font load succeeds
         * @param typeface the loaded typeface
         */
        public abstract void onFontRetrieved(Typeface typeface);

        /**
         * Called when a font load request fails
         *
         * @param reason the failure code
         */
        public abstract void onFontRetrievalFailed(int reason);
    }
}
