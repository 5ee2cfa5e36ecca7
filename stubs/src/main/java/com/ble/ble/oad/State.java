// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble.oad;

/** OADProxy's state; it is idle again only after release(). */
public enum State {
    idle, preparing, programming, finished, interrupted
}
