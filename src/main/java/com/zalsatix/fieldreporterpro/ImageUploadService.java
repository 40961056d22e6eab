package com.zalsatix.fieldreporterpro;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;

import d7.t_2;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import app.fieldreport.UploadService;

public class ImageUploadService extends IntentService {
    private static t_2 httpClient;

    public ImageUploadService() {
        super("ImageUploadService");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        t_2.b_2 builder = new t_2.b_2();
        builder.b(40, TimeUnit.SECONDS);
        builder.d(90, TimeUnit.SECONDS);
        builder.c(90, TimeUnit.SECONDS);
        httpClient = builder.a();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        String dSyncString = extras.getString("dsyncstring");

        try {
            JSONObject dSyncObject = new JSONObject(dSyncString);
            if (dSyncObject.has("message") && dSyncObject.getString("message").equalsIgnoreCase("success")) {
                JSONArray imgurls = dSyncObject.getJSONArray("imgurls");
                boolean ispublic = false;
                if (dSyncObject.getBoolean("ispublic"))
                    ispublic = true;

                if (imgurls.length() > 0) {
                    JSONObject imgurl;
                    File tobeUploded;
                    for (int i = 0; i < imgurls.length(); i++) {
                        imgurl = imgurls.getJSONObject(i);
                        String filePath = imgurl.getString("img");
                        String url = imgurl.getString("url");

                        tobeUploded = new File(filePath);
                        int statusCode = UploadService.uploadFile(tobeUploded, url, true, ispublic ? 1 : 0, httpClient, this);
                        Intent backIntent = new Intent("com.zalsatix.fieldreporter.ImageUploadProgress");
                        backIntent.putExtra("img", filePath);

                        if (statusCode == 200) {
                            /* file uploaded */
                            backIntent.putExtra("status", true);
                        } else {
                            /* file upload failed */
                            backIntent.putExtra("status", false);
                        }
                        sendBroadcast(backIntent);
                    }
                }
            }
        } catch (Exception e) {
        }
    }
}
