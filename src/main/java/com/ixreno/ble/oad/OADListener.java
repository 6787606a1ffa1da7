package com.ixreno.ble.oad;

/**
 * Progress of an over-the-air update. Times are milliseconds since programming started.
 */
public interface OADListener
{
    /**
     * Called after prepare, once the target is ready to receive.
     */
    void onPrepared(String address);

    void onProgressChanged(String address, int sent, int total, long spentMs);

    void onFinished(String address, int total, long spentMs);
}
