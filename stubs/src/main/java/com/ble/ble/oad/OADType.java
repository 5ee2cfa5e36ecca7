// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble.oad;

/** The over-the-air download protocol of the target chip. */
public enum OADType {
    cc2541_oad
}
