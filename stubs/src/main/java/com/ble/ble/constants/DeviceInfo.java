// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble.constants;

import com.ble.gatt.GattAttributes;

import java.util.UUID;

/** Characteristics of the Device Information service (0x180A) that BleService.readDeviceInfo reads. */
public class DeviceInfo {
    private DeviceInfo() {}

    public static final UUID Firmware_Revision = GattAttributes.Firmware_Revision;
}
