/*
 * Runs one form page in a WebView and answers its calls through the bridge registered as
 * window.Report. onCreate reads the intent, resolving the page GUID and title from the stored form
 * by fid when no formname extra is given, and finishes at once if that lookup finds nothing. The
 * page pulls saved text with getData and pushes the report back with save, which writes the text
 * under files/bfiles, inserts or updates the report row as ready, and closes the screen with
 * RESULT_OK. Photo and signature requests are posted to the UI thread and come back to the page as
 * onPhoto and onSignature calls.
 */
package com.zalsatix.fieldreporterpro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

import app.fieldreport.FieldReportApi;
import app.fieldreport.FormRecord;
import app.fieldreport.ReportDatabase;
import app.fieldreport.SignatureView;

/**
 * Shows a form (files/forms/GUID.htm) in a WebView; the page saves the report, takes photos and
 * asks for a signature through the "Report" JavaScript object.
 */
public class FormViewActivity extends AppCompatActivity {
    private WebView webView;
    /**
     * Name of the report text file in bfiles; it comes from the intent for an opened report, or is
     * made by save for a new one.
     */
    private String fileName;
    private String formName;
    private int formId;
    /**
     * True unless the mode extra is exactly "open", so a missing mode counts as new; save clears
     * it after the first insert.
     */
    private boolean isNew;
    private ActivityResultLauncher<Intent> cameraLauncher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        formId = intent.getIntExtra("fid", 0);
        isNew = !"open".equals(intent.getStringExtra("mode"));
        fileName = intent.getStringExtra("filename");
        String guid = intent.getStringExtra("formname");
        formName = intent.getStringExtra("formtitle");
        ReportDatabase.init(this);
        // Without a formname extra the screen was started by form id only, so the GUID and title
        // come from the stored form, and any title extra is overwritten.
        if (guid == null) {
            FormRecord form = ReportDatabase.findForm(formId);
            if (form == null) {
                FieldReportApi.logMessage(this, "FormView: no form with fid " + formId);
                finish();
                return;
            }
            guid = form.guid;
            formName = form.formName;
        }
        // Registered here because AndroidX requires result launchers to be registered before the
        // activity starts; a cancelled camera or a result without data sends nothing to the page.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
                // JSONObject.quote turns the path into a JavaScript string literal with escaped
                // slashes, so /photos/p1.jpg reaches the page as onPhoto("\/photos\/p1.jpg").
                callPage("onPhoto", JSONObject.quote(result.getData().getStringExtra("imagefile")));
            }
        });

        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.addJavascriptInterface(new FormBridge(), "Report");
        setContentView(webView);
        webView.loadUrl(new File(getFileStreamPath("forms"), guid + ".htm").toURI().toString());
    }

    /**
     * Builds function(argument) and runs it in the page; the argument must already be valid
     * JavaScript, such as a quoted string.
     */
    private void callPage(String function, String argument) {
        webView.evaluateJavascript(function + "(" + argument + ")", null);
    }

    /** The calls a form page makes as window.Report. */
    public class FormBridge {

        /** The saved data of an opened report, "" for a new one. */
        @JavascriptInterface
        public String getData() {
            // A new report has no file yet, so the page gets an empty string.
            if (isNew) {
                return "";
            }
            StringBuilder data = new StringBuilder();
            // Reads the whole file in 4096-character chunks; if reading fails the error is logged
            // and whatever was read so far, possibly nothing, is returned.
            try (FileReader reader = new FileReader(new File(getFileStreamPath("bfiles"), fileName))) {
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    data.append(buffer, 0, n);
                }
            } catch (IOException e) {
                FieldReportApi.logMessage(FormViewActivity.this, "FormView: " + e.getMessage());
            }
            return data.toString();
        }

        @JavascriptInterface
        public void save(String data, String identifier, String attachments) {
            File bfiles = getFileStreamPath("bfiles");
            bfiles.mkdirs();
            // A new report gets a file named from the current millisecond count plus .txt; an
            // opened report overwrites its existing file.
            if (isNew) {
                fileName = System.currentTimeMillis() + ".txt";
            }
            try (FileWriter writer = new FileWriter(new File(bfiles, fileName), false)) {
                writer.write(data);
            } catch (IOException e) {
                FieldReportApi.logMessage(FormViewActivity.this, "FormView: " + e.getMessage());
                // On a write failure nothing reaches the database and the screen stays open.
                return;
            }
            String date = new SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(new Date());
            // Inserts for a new report and updates by file name for an opened one; clearing isNew
            // keeps a repeat save on this instance from adding a second row.
            if (isNew) {
                ReportDatabase.insertReport("ready", formName, identifier, fileName, date, attachments, formId);
                isNew = false;
            } else {
                ReportDatabase.updateReportStatus(fileName, "ready", identifier, date, attachments);
            }
            // The result is set before finish so the starting screen receives RESULT_OK.
            setResult(RESULT_OK);
            finish();
        }

        @JavascriptInterface
        public void takePhoto() {
            // Bridge methods are not called on the UI thread, so launching the camera and showing
            // dialogs are posted to it.
            runOnUiThread(() -> cameraLauncher.launch(new Intent(FormViewActivity.this, CameraView.class)));
        }

        @JavascriptInterface
        public void sign() {
            runOnUiThread(() -> {
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // The pad is sized to the full screen in pixels; OK passes its event log to the
                // page unchanged, and Cancel sends nothing.
                final SignatureView signatureView = new SignatureView(FormViewActivity.this, metrics.widthPixels, metrics.heightPixels);
                new AlertDialog.Builder(FormViewActivity.this)
                        .setTitle("Sign")
                        .setView(signatureView)
                        .setPositiveButton("OK", (dialog, which) -> callPage("onSignature", signatureView.getEventLog()))
                        .setNegativeButton("Cancel", null)
                        .show();
            });
        }
    }
}
