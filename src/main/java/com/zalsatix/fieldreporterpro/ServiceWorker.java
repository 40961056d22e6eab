/*
 * Runs the upload pass when WorkManager schedules it, using the LogSummary preference (false when
 * unset) as the logging switch, and reports success whatever the upload did, so this run is never
 * retried.
 */
package com.zalsatix.fieldreporterpro;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.fieldreport.FieldReportApi;
import app.fieldreport.UploadService;

/**
 * Queued after each sync: uploads the pending images, then the report files.
 */
public class ServiceWorker extends Worker {

    public ServiceWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        boolean logEnabled = context.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).getBoolean("LogSummary", false);
        UploadService.startUpload(context, logEnabled);
        return Result.success();
    }
}
