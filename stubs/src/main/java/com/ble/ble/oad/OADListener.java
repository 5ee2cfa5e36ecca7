// The project's own replacement of the vendor BLE SDK class, written from the app's calls.
package com.ble.ble.oad;

/** OADProxy's events, on the main thread. Sizes and positions are in bytes of the image file. */
public interface OADListener {
    /** The image header was written to Image Identify: call startProgramming. */
    void onPrepared(String mac);

    /** A block (2-byte little-endian index + 16 bytes) was written to Image Block. */
    void onBlockWrite(byte[] data);

    void onProgressChanged(String mac, int current, int total, long escapedTime);

    /** The link dropped during programming; index bytes of totalSize had been sent. */
    void onInterrupted(String mac, int index, int totalSize, long escapedTime);

    /** A block write ended with a GATT status other than success. */
    void onStatusChange(String mac, int status);

    void onFinished(String mac, int fileLength, long escapedTime);
}
