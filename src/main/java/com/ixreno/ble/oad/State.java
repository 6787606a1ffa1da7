package com.ixreno.ble.oad;

/**
 * An update goes idle, prepared (target ready to receive), programming, finished; stopping
 * programming returns it to idle.
 */
public enum State
{
    /**
     * The state every OADProxy starts in.
     */
    idle,
    prepared,
    programming,
    finished
}
