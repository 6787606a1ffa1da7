// Stand-in for simplezxing's CaptureActivity (not served; a camera scanner screen): a plain
// Activity that PateoModule.qrScan can address. The host delivers the scan through the activity
// result (RESULT_OK with the "SCAN_RESULT" extra, or RESULT_CANCELED).
package com.acker.simplezxing.activity;

import android.app.Activity;

public class CaptureActivity extends Activity {
}
