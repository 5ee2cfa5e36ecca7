// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.gatt;

import java.util.UUID;

public class GattAttributes {
    private GattAttributes() {}

    /** The light's data service and its characteristic (write commands, notify replies): this replacement's own UUIDs. */
    public static final UUID Data_Service = UUID.fromString("6c1a0e50-7d2b-4c8e-9f3a-5b2d1e4a7c01");
    public static final UUID Data_Characteristic = UUID.fromString("6c1a0e51-7d2b-4c8e-9f3a-5b2d1e4a7c01");

    public static final UUID Client_Characteristic_Configuration = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final UUID Device_Information = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID Firmware_Revision = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");

    public static final UUID TI_OAD_Service = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID TI_OAD_Image_Identify = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID TI_OAD_Image_Block = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
}
