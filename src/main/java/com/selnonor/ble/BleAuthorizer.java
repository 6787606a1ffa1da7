/*
 * Contract for a BLE authorization step that signals success or failure through a Completable.
 */
package com.selnonor.ble;

import io.reactivex.Completable;

interface BleAuthorizer {
    Completable authorize();
}
