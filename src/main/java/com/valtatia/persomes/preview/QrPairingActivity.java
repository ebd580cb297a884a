/*
 * Runs the library's barcode capture screen unchanged apart from a fixed status bar color.
 */
package com.valtatia.persomes.preview;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class QrPairingActivity extends CaptureActivity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        getWindow().setStatusBarColor(0xff102d49);
    }
}
