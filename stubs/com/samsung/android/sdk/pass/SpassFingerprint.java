// Stand-in for Samsung Pass, which no registry serves: a device without Samsung Pass, so no
// finger is registered and identification cannot start.
package com.samsung.android.sdk.pass;

import android.content.Context;

public class SpassFingerprint {
    public interface IdentifyListener {
        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        return false;
    }

    /**
     * This stub's body is empty; the real SpassFingerprint uses these arguments to set the title
     * and its color on its identify dialog.
     */
    public void setDialogTitle(String title, int color) {
    }

    public void startIdentifyWithDialog(Context context, IdentifyListener listener, boolean enablePassword) {
        throw new SpassInvalidStateException("Samsung Pass is not available on this device", 1);
    }
}
