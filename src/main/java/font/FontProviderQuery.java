/*
 * Queries a font provider through FontsContractCompat and copies the answer into FontLoader's own
 * result types, so the rest of the package sees only those. A missing provider package reaches the
 * caller as NameNotFoundException.
 */
package font;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.CancellationSignal;

import androidx.core.provider.FontRequest;
import androidx.core.provider.FontsContractCompat;

abstract class FontProviderQuery {
    // Asks the provider named in the request for the family's fonts
    static FontLoader.FontFamilyResult query(Context context, FontRequest request,
                                             CancellationSignal cancellationSignal)
            throws PackageManager.NameNotFoundException {
        FontsContractCompat.FontFamilyResult result =
                FontsContractCompat.fetchFonts(context, cancellationSignal, request);
        FontsContractCompat.FontInfo[] found = result.getFonts();
        // A null font array becomes an empty one, so callers can check the length without testing
        // for null.
        FontLoader.FontInfo[] fonts = new FontLoader.FontInfo[found == null ? 0 : found.length];
        for (int i = 0; i < fonts.length; i++) {
            fonts[i] = FontLoader.FontInfo.create(found[i].getUri(), found[i].getTtcIndex(),
                    found[i].getWeight(), found[i].isItalic(), found[i].getResultCode());
        }
        return FontLoader.FontFamilyResult.create(result.getStatusCode(), fonts);
    }
}
