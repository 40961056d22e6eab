package com.zalsatix.fieldreporterpro;

import android.app.Application;

import androidx.work.Configuration;

/**
 * Lets WorkManager initialise on demand from the app itself, which the sync's ServiceWorker needs.
 */
public class FieldReportApp extends Application implements Configuration.Provider {

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
