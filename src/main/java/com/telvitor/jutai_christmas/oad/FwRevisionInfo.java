/*
 * Holds one firmware release described by the update server. parseFromJson builds it from a reply
 * whose "status" is 0 by copying the four release fields out of "data". It leaves the checksum and
 * the two saved image paths unset for the caller to fill in. Any other status, a missing key or
 * malformed JSON yields null.
 */
package com.telvitor.jutai_christmas.oad;

import com.telvitor.jutai_christmas.util.Ulog;

import org.json.JSONObject;

public class FwRevisionInfo {
    public String jsonString;
    public int versionCode;
    public String versionName;
    public String downloadUrl;
    public String content;
    public String checksum;
    public String savedPathA;
    public String savedPathB;

    private FwRevisionInfo() {
    }

    public static FwRevisionInfo parseFromJson(String jsonString) {
        try {
            JSONObject jsonRoot = new JSONObject(jsonString);
            int status = jsonRoot.getInt("status");

            if (status == 0) {
                JSONObject jsonData = jsonRoot.getJSONObject("data");

                FwRevisionInfo info = new FwRevisionInfo();

                info.jsonString = jsonString;
                info.versionCode = jsonData.getInt("version_code");
                info.versionName = jsonData.getString("version_name");
                info.downloadUrl = jsonData.getString("download_url");
                info.content = jsonData.getString("content");

                return info;
            } else {
                // A non-zero status is logged with the reply's "message" and falls through to
                // return null; if the message key is missing, the throw lands in the catch
                // instead.
                Ulog.e("FwRevisionInfo", jsonRoot.getString("message"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    public String toString() {
        return "FwRevisionInfo [\n" +
                "checksum=" + checksum + "\n" +
                "versionName=" + versionName + "\n" +
                "downloadUrl=" + downloadUrl + "\n" +
                "content=" + content + "\n" +
                "savedPathA=" + savedPathA + "\n" +
                "savedPathB=" + savedPathB + "]";
    }
}
