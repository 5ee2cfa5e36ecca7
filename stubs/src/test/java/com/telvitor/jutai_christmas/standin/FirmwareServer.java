// A test stand-in for the firmware server: a small HTTP server on loopback (JDK's HttpServer).
package com.telvitor.jutai_christmas.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the firmware server on 127.0.0.1: a POST to /index.php (the version request, form
 * parameter checksum) is answered with the JSON the app parses,
 * {"status":0,"data":{"version_code":..,"version_name":..,"download_url":"A#B","content":..}},
 * or with {"status":N,"message":..} when a status other than 0 is set; GET /ImageA.bin and
 * /ImageB.bin serve the two images (404 for one that is null). It keeps the form bodies of the
 * version requests it got.
 */
public class FirmwareServer {
    private final HttpServer mServer;
    private volatile String mVersionName;
    private volatile byte[] mImageA;
    private volatile byte[] mImageB;
    private final List<String> mRequests = new CopyOnWriteArrayList<>();
    private volatile int mStatus;

    public static FirmwareServer start(String versionName, byte[] imageA, byte[] imageB) throws IOException {
        return new FirmwareServer(versionName, imageA, imageB);
    }

    private FirmwareServer(String versionName, byte[] imageA, byte[] imageB) throws IOException {
        offer(versionName, imageA, imageB);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/index.php", this::version);
        mServer.createContext("/ImageA.bin", exchange -> send(exchange, mImageA == null ? 404 : 200, mImageA));
        mServer.createContext("/ImageB.bin", exchange -> send(exchange, mImageB == null ? 404 : 200, mImageB));
        mServer.start();
    }

    /** The version request URL to put in the app's "fw_server_url" setting. */
    public String url() {
        return base() + "/index.php?g=Api&m=User&a=Bluetoothversion&";
    }

    private String base() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Offers this version and these images from now on. */
    public void offer(String versionName, byte[] imageA, byte[] imageB) {
        mVersionName = versionName;
        mImageA = imageA;
        mImageB = imageB;
    }

    /** Answers the version request with this status from now on (0 = a new version). */
    public void setStatus(int status) {
        mStatus = status;
    }

    /** The decoded form bodies of the version requests received. */
    public List<String> requests() {
        return mRequests;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void version(HttpExchange exchange) throws IOException {
        mRequests.add(URLDecoder.decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8), "UTF-8"));
        String json = mStatus == 0
                ? "{\"status\":0,\"data\":{\"version_code\":2,\"version_name\":\"" + mVersionName + "\","
                + "\"download_url\":\"" + base() + "/ImageA.bin#" + base() + "/ImageB.bin\","
                + "\"content\":\"new firmware\"}}"
                : "{\"status\":" + mStatus + ",\"message\":\"checksum error\"}";
        send(exchange, 200, json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body == null ? -1 : body.length);
        if (body == null) {
            exchange.close();
            return;
        }
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
