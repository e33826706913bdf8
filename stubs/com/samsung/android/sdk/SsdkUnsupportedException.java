// Stand-in for the Samsung SDK, which no registry serves: a device without Samsung Pass.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {
    public SsdkUnsupportedException(String message) {
        super(message);
    }
}
