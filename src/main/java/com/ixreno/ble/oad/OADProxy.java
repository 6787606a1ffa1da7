package com.ixreno.ble.oad;

import com.ixreno.ble.BleService;

/**
 * One over-the-air update through a connected BleService. A subclass speaks one chip's OTA
 * protocol and sets oadType.
 */
public abstract class OADProxy
{
    protected final BleService bleService;
    protected final OADListener oadListener;
    /**
     * Left unset here; each subclass sets it.
     */
    protected OADType oadType;
    /**
     * Every update starts idle.
     */
    protected State state = State.idle;

    protected OADProxy(BleService bleService, OADListener oadListener)
    {
        this.bleService = bleService;
        this.oadListener = oadListener;
    }

    /**
     * Loads the image and readies the target at address; onPrepared reports when it is ready.
     */
    public abstract void prepare(String address, String filePath, boolean fromAssets);

    public abstract void release();

    public abstract void startProgramming(int offer);

    public abstract void stopProgramming();
}
