/*
 * Receives the sync broadcast and starts BizService under a wake lock, passing on the LogSummary
 * preference as an intent extra.
 */
package com.zalsatix.fieldreporterpro;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.legacy.content.WakefulBroadcastReceiver;

import app.fieldreport.FieldReportApi;

public class SimpleWakefulReceiver extends WakefulBroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        Intent i = new Intent(context, BizService.class);
        SharedPreferences sharedPref = context.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE);
        // Defaults to false when the preference was never saved.
        boolean logEnabled = sharedPref.getBoolean("LogSummary", false);
        i.putExtra("LogSummary", logEnabled );
        // The wake lock is held until BizService calls completeWakefulIntent.
        startWakefulService(context, i);
	}
}
