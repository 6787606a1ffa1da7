package com.ixreno.ble.scan;

/**
 * Receives LeScanner's events on the thread the platform reports them on; onScanStart and
 * onScanStop come from startScan/stopScan and the five-second stop timer.
 */
public interface OnLeScanListener {
    void onScanStart();

    void onLeScan(LeScanResult result);

    void onScanFailed(int errorCode);

    /**
     * Also comes from the five-second timer without any stopScan call.
     */
    void onScanStop();
}
