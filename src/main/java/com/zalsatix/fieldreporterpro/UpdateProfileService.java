package com.zalsatix.fieldreporterpro;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;

import org.json.JSONObject;

import app.fieldreport.FieldReportApi;
import app.fieldreport.UploadService;

/**
 * Uploads the profile picture named by the ppicFile extra to the URL the server hands out.
 */
public class UpdateProfileService extends IntentService {

    public UpdateProfileService() {
        super("UpdateProfileService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File ppicFile = new File(intent.getStringExtra("ppicFile"));
        JSONObject resObj = FieldReportApi.fetchProfilePic(ppicFile.getName(), this);
        if (resObj == null || !resObj.optString("message").equalsIgnoreCase("success")) {
            return;
        }
        // Profile pictures are read back without a token, so they go up public.
        int code = UploadService.uploadFile(ppicFile, resObj.optString("url"), true, 1, null, this);
        if (code == 200) {
            FieldReportApi.setPpicPending(this, false);
            Intent done = new Intent("com.zalsatix.fieldreporterpro.PROFILEUPDATE");
            done.putExtra("uri", Uri.fromFile(ppicFile).toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
        }
    }
}
