/*
 * Parses the "dsyncstring" extra as JSON and, when its "message" equals "success" in any letter
 * case, uploads each file listed in "imgurls" through UploadService.uploadFile using one OkHttp
 * client. For each entry it broadcasts an ImageUploadProgress intent with the local path "img" and
 * a boolean "status". Intents are handled one at a time on the IntentService worker thread.
 */
package com.zalsatix.fieldreporterpro;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import okhttp3.OkHttpClient;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.fieldreport.UploadService;

public class ImageUploadService extends IntentService {
    /**
     * Static, and rebuilt in every onCreate with a 40 s connect timeout and 90 s read and write
     * timeouts.
     */
    private static OkHttpClient httpClient;

    public ImageUploadService() {
        super("ImageUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(40, TimeUnit.SECONDS);
        builder.readTimeout(90, TimeUnit.SECONDS);
        builder.writeTimeout(90, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String dSyncString = extras.getString("dsyncstring");

        try {
            JSONObject dSyncObject = new JSONObject(dSyncString);
            // Checking has first avoids an exception. A missing or different message uploads
            // nothing and sends no broadcasts.
            if (dSyncObject.has("message") && dSyncObject.getString("message").equalsIgnoreCase("success")) {
                // A missing "imgurls" throws into the outer catch, so no broadcasts are sent.
                JSONArray imgurls = dSyncObject.getJSONArray("imgurls");
                boolean ispublic = false;
                // An absent key gives false; the flag is passed to uploadFile as 1 or 0.
                if (dSyncObject.optBoolean("ispublic"))
                    ispublic = true;

                if (imgurls.length() > 0) {
                    JSONObject imgurl;
                    File tobeUploded;
                    for (int i = 0; i < imgurls.length(); i++) {
                        // A new intent for each entry keeps extras from one entry out of the next.
                        Intent backIntent = new Intent("com.zalsatix.fieldreporter.ImageUploadProgress");
                        try {
                            imgurl = imgurls.getJSONObject(i);
                            String filePath = imgurl.getString("img");
                            // The path is added before "url" is read, so an entry with no url
                            // still reports its path with status false.
                            backIntent.putExtra("img", filePath);
                            String url = imgurl.getString("url");

                            tobeUploded = new File(filePath);
                            int statusCode = UploadService.uploadFile(tobeUploded, url, true, ispublic ? 1 : 0, httpClient, this);

                            // Only 200 counts as success; any other code, including other 2xx
                            // codes, reports false.
                            if (statusCode == 200) {
                                /* file uploaded */
                                backIntent.putExtra("status", true);
                            } else {
                                /* file upload failed */
                                backIntent.putExtra("status", false);
                            }
                        } catch (Exception e) {
                            /* malformed entry: this one fails, the rest are still sent */
                            backIntent.putExtra("status", false);
                        }
                        // Exactly one broadcast per entry, whether it succeeded or failed.
                        sendBroadcast(backIntent);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
