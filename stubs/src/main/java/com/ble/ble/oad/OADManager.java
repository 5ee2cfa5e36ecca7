// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble.oad;

import com.ble.ble.BleService;

public class OADManager {
    private OADManager() {}

    public static OADProxy getOADProxy(BleService service, OADListener listener, OADType type) {
        return new OADProxy(service, listener, type);
    }
}
