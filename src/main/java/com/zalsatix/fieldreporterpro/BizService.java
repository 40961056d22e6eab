/*
 * Runs a background sync that PUTs queued report attachments and report data files to stored URLs
 * and tells listeners how it went. SimpleWakefulReceiver starts it under a wake lock.
 * onHandleIntent resets the outcome flags, runs uploadData, broadcasts a final result and releases
 * the wake lock. uploadData sends each pending image first, then calls uploadPending for report
 * files, then cancels the scheduled sync alarm. When a PUT is rejected with 401 to 405, the server
 * is asked through FieldReportApi.syncImages for fresh URLs, which are written back to
 * ReportDatabase for a later run.
 */
package com.zalsatix.fieldreporterpro;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.legacy.content.WakefulBroadcastReceiver;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import app.fieldreport.FieldReportApi;
import app.fieldreport.PendingReport;
import app.fieldreport.PendingUpload;
import app.fieldreport.ReportDatabase;

public class BizService extends IntentService {

    /**
     * Static, so every instance shares it; onHandleIntent sets it from each intent's LogSummary
     * extra before uploadData reads it.
     */
    private static boolean logEnabled = false;
	/**
	 * Set only from uploadPending's result, so images sent in uploadData don't make it true.
	 */
	private boolean anyUploaded = false;
	/**
	 * Set when any image PUT returns other than 200 or when uploadData throws; failures inside
	 * uploadPending don't set it.
	 */
	private boolean anyError = false;
    /**
     * Formats timestamps for log entries in the device's default locale.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault());

    /**
     * Built in uploadData only when images are pending. uploadPending passes it on, and while it
     * is null uploadFile builds its own client on each call.
     */
    private OkHttpClient httpClient;
    public BizService() {
        super("BizService");
    }

    /**
     * Sends the file in one PUT and returns the HTTP status code, or -1 when building or running
     * the request throws. isPublic is compared with 1, so any other value leaves the ACL header
     * off.
     */
    public static int uploadFile(File file, String url, boolean isImage, int isPublic, OkHttpClient httpClient, Context context)
    {
        // A client is built per call when none is passed, with the same timeouts as the one
        // uploadData builds.
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(40, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
                    .build();
        }
        // isImage picks the content type: image/jpg for attachments, text/plain for report files.
        MediaType MEDIA_TYPE = MediaType.parse(isImage ? "image/jpg" : "text/plain");

        int ret_code=-1;
        try {
            final Request.Builder requestBuilder = new Request.Builder()
                    .url(url)
                    .put(RequestBody.create(MEDIA_TYPE, file))
                    .addHeader("Connection","Keep-Alive")
                    .addHeader("charset", "utf-8");
            // public uploads get a public-read ACL
            if (isPublic == 1) {
                requestBuilder.addHeader("x-amz-acl", "public-read");
            }
            // execute blocks until the server answers or a timeout fires; IntentService runs this
            // on its worker thread, not the main thread.
            Response response = httpClient.newCall(requestBuilder.build()).execute();
            ret_code=response.code();
            // Only the status code is used; the body is never read.
            response.close();
		} catch (Exception e) {
			ret_code = -1;
		}
        return ret_code;
	}

    /**
     * Retries queued uploads loaded from ReportDatabase. Only a 200 removes a file from the queue. A 401
     * to 405 asks the server for a fresh data URL and rewrites the record. Any other code leaves
     * the entry for the next run.
     */
    private boolean uploadPending()
    {
        List <PendingReport> pendingUploads = new ArrayList<>();
        Context context = getApplicationContext();
        ReportDatabase.init(context);
        ReportDatabase.loadReportsByStatus(pendingUploads, "uploaded");

        // Report files live in the app's private files area under bfiles, found by each record's
        // fileName.
        File saveDir = context.getFileStreamPath("bfiles");
        boolean isChange=false;
        int ret_code;
        for (PendingReport upload : pendingUploads)
        {
            File item = new File(saveDir, upload.fileName);
            try {
                ret_code = uploadFile(item, upload.s3Url, false, upload.isPublic, httpClient, context);
                // if Ok then it should be dequeued
                if (ret_code == 200) {
                    isChange = true;
                    ReportDatabase.markReportSent(upload.fileName);
                }
                else if (ret_code > 400 && ret_code < 406)
                {
                // check if file was not uploaded
                    JSONObject jObj = FieldReportApi.syncImages("", this);
                    if (jObj.has("message"))
                        if(jObj.getString("message").equalsIgnoreCase("success")){
                            String jsonName = jObj.getString("jsonname");
                            String dataUrl = jObj.getString("dataurl");
                            boolean isPublic = jObj.getBoolean("ispublic");
                            ReportDatabase.updateReportUpload(jsonName, upload.reportId, dataUrl, "uploaded", isPublic?1:0);
                        }
                }
            }catch(Exception ignore){
                // files already sent stay counted, remaining uploads are still tried
            }
        }
        return isChange;
    }

    private void uploadData()
    {
        ReportDatabase.init(this);
        try {

            List<PendingUpload> pendingImages = new ArrayList<>();
            if (logEnabled) {
                Calendar cal = Calendar.getInstance();
                String txt = dateFormat.format(cal.getTime()) + "--" + ReportDatabase.buildStatusSummary();
                ReportDatabase.insertLogEntry(txt);
            }

            ReportDatabase.loadPendingUploads(pendingImages);
            int sent = 0, total = pendingImages.size();
            // With nothing pending, the start broadcast and client build are skipped, but report
            // files are still retried.
            if (total > 0) {

                // itype 1 announces the start with the total count; itype 3 reports progress, and
                // onHandleIntent sends itype 4 at the end.
                Intent intent = new Intent("com.zalsatix.fieldreporter.BIZSERVICE");
                intent.putExtra("itype", 1);
                intent.putExtra("total", total);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

                String filename, img_url;
                JSONArray imgArray;
                JSONObject jObj;

// upload images 

                this.httpClient = new OkHttpClient.Builder()
                        .connectTimeout(40, TimeUnit.SECONDS)
                        .writeTimeout(90, TimeUnit.SECONDS)
                        .readTimeout(90, TimeUnit.SECONDS)
                        .build();

                for (PendingUpload pimg : pendingImages) {
// upload file 
                    File file = new File(pimg.filePath);
                    // dateA and dateB bracket only the PUT, for the log line below.
                    Date dateA = new Date();

                    int ret_code = uploadFile(file, pimg.uploadUrl, true, pimg.isPublic, httpClient, this);
                    Date dateB = new Date();

// change image status
                    if (ret_code == 200) {
                        // sent counts only images that removeAttachment confirms with a result of 0 or
                        // more.
                        int removed = ReportDatabase.removeAttachment(pimg.reportId, pimg.filePath);
                        if (removed > -1) {
                            // With total 5, the third confirmed image broadcasts sent 3 and total
                            // 5, so a listener can show 3 of 5.
                            sent++;
                            intent = new Intent("com.zalsatix.fieldreporter.BIZSERVICE");
                            intent.putExtra("itype", 3);
                            intent.putExtra("sent", sent);
                            intent.putExtra("total", total);
                            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                        }
// image was not uploaded, notify server 
                    } else {
                        // Any non-200, including -1 from a thrown request, marks the run as failed
                        // even if the server then supplies new URLs.
                        anyError = true;
                        if (ret_code > 400 && ret_code < 406) {
                            // The server is told which image failed. On success it returns a new
                            // dataurl for the report and an imgurls list of img and url pairs,
                            // which replace the stored URLs; the attachment is not removed here.
                            jObj = FieldReportApi.syncImages(pimg.filePath, this);
                            if (jObj.has("message"))
                                if (jObj.getString("message").equalsIgnoreCase("success")) {

                                    imgArray = jObj.getJSONArray("imgurls");
                                    String dataUrl = jObj.getString("dataurl");
                                    jObj.getBoolean("ispublic");

                                    ReportDatabase.updateReportUrl(pimg.reportId, dataUrl);

                                    int size = imgArray.length();
                                    if (imgArray != null && size > 0) {

                                        for (int i = 0; i < imgArray.length(); i++) {
                                            jObj = imgArray.getJSONObject(i);
                                            filename = jObj.getString("img");
                                            img_url = jObj.getString("url");
                                            ReportDatabase.updateAttachUrl(pimg.reportId, filename, img_url);
                                        }
                                    }
                                }
                        }
                    }

                    // A 2500 ms PUT of a 120000-byte image returning 200 logs
                    // img-size:120000,img-http:200,time:2.5 sec.
                    if (logEnabled)
                        ReportDatabase.insertLogEntry("" + "img-size:" + file.length() + "," + "img-http:" + ret_code + ","
                                + "time:" + Double.valueOf((dateB.getTime() - dateA.getTime()) / (double) 1000).toString() + " sec. \n");
                }

// upload data
            }

            // Report files are retried after all images, whether or not any image failed.
            anyUploaded = uploadPending();

            Intent intent = new Intent("com.zalsatix.FR.SYNC");
            intent.setClass(this, SimpleWakefulReceiver.class);

            // Cancelling the PendingIntent stops it from firing, and AlarmManager.cancel removes
            // any alarm whose intent matches this action and receiver class. This runs only when
            // no exception reached the catch, so a failed run leaves the alarm set.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 99234, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            pendingIntent.cancel();

            AlarmManager auManager = (AlarmManager) getSystemService(ALARM_SERVICE);
            auManager.cancel(pendingIntent);
        }
        catch(Exception e)
        {
            // Any exception, such as a missing JSON key, ends the run early and skips the
            // remaining images and uploadPending; the message is logged through FieldReportApi
            // with a timestamp.
            Calendar cal = Calendar.getInstance();
            String info = " { " + "Exception:" + "BizService-uploadData-" + dateFormat.format(cal.getTime()) + ": " + e.getMessage() + " } ";
            FieldReportApi.logMessage(this.getApplicationContext(), info);
            anyError = true;
        }
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        logEnabled = intent.getBooleanExtra("LogSummary", false);
        // One service instance may handle several intents; each reports its own outcome.
        anyUploaded = false;
        anyError = false;
        // uploadData runs synchronously, so the flags read below hold this intent's result.
        uploadData();
        Intent done = new Intent("com.zalsatix.fieldreporter.BIZSERVICE");
        done.putExtra("itype", 4);
        done.putExtra("anyUploaded", this.anyUploaded);
		done.putExtra("anyError", this.anyError);
            LocalBroadcastManager.getInstance(this).sendBroadcast(done);
            // Releases the wake lock that SimpleWakefulReceiver took with startWakefulService;
            // done last so the device stays awake through the uploads.
            WakefulBroadcastReceiver.completeWakefulIntent(intent);
	}



}
