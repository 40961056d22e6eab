/*
 * Drives FormViewActivity from the main screen's own entry points: the Forms list, the Reports
 * list's Open action, an assigned job and the fill-form picker. Each test starts from a signed-in
 * user with forms synced and a live MainActivity, builds the form screen from the intent the main
 * screen started, then calls the Report bridge directly as a page would and checks the reports
 * table, the bfiles text and the scripts sent back to the page.
 */
package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.zalsatix.fieldreporterpro.CameraView;
import com.zalsatix.fieldreporterpro.FormViewActivity;
import com.zalsatix.fieldreporterpro.MainActivity;
import com.zalsatix.fieldreporterpro.R;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FormViewActivityTest extends TestSupport {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        // Signs in past the first-login prompt before the main screen is built; the sync then
        // stores the forms every test opens.
        signInPastPrompt();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("Forms downloaded.", FieldReportApi.syncAll(ctx, null));
    }

    private static WebView webView(FormViewActivity activity) {
        // The WebView is the activity's only content view, so it is the first child of
        // android.R.id.content.
        return (WebView) ((android.view.ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private String lastScript(FormViewActivity activity) {
        return shadowOf(webView(activity)).getLastEvaluatedJavascript();
    }

    /** Taps the report on the Reports screen and picks Open; the form screen it starts. */
    private FormViewActivity openFromReports(int position) {
        shadowOf(main).clickMenuItem(R.id.menu_reports);
        // The menu switch commits a fragment transaction, which only runs once the main looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = main.findViewById(R.id.reports_listview);
        // The ListView lays out no rows until populated, so getChildAt would return null without
        // this.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(position), position, position);
        ShadowDialog.getLatestDialog().findViewById(R.id.main_list_popup_opentv).performClick();
        // Open starts the form for a result; Robolectric does not launch it, so that intent is
        // replayed into a fresh FormViewActivity.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(FormViewActivity.class, intent).setup().get();
    }

    private static String[] reportRow() {
        // Asserts exactly one report row, so a save that inserted instead of updating fails here;
        // returns status, form title, identifier and file name, in that order.
        Cursor c = ReportDatabase.queryReports();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String[] row = {c.getString(1), c.getString(2), c.getString(3), c.getString(4)};
        c.close();
        return row;
    }

    @Test
    public void formFromTheFormsListIsFilledSavedAndListedReady() throws Exception {
        shadowOf(main).clickMenuItem(R.id.menu_forms);
        shadowOf(Looper.getMainLooper()).idle();
        ListView forms = main.findViewById(R.id.form_list_listview);
        // A Forms list tap uses startActivity rather than a result launch, hence
        // getNextStartedActivity.
        shadowOf(forms).performItemClick(0);
        FormViewActivity form = Robolectric.buildActivity(FormViewActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals(new File(ctx.getFileStreamPath("forms"), "site-inspection.htm").toURI().toString(),
                shadowOf(webView(form)).getLastLoadedUrl());
        FormViewActivity.FormBridge report = (FormViewActivity.FormBridge) shadowOf(webView(form)).getJavascriptInterface("Report");
        // A new report gets empty data; after save the screen finishes with RESULT_OK, and one
        // ready row holds the title, the identifier, the written file and the attachment string.
        assertEquals("", report.getData());

        report.save("{\"site\":\"Pump 1\"}", "Pump 1", "/photos/a.jpg");

        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        String[] row = reportRow();
        assertEquals("ready", row[0]);
        assertEquals("Site inspection", row[1]);
        assertEquals("Pump 1", row[2]);
        assertEquals("{\"site\":\"Pump 1\"}", TestSupport.read(new File(ctx.getFileStreamPath("bfiles"), row[3])));
        Cursor c = ReportDatabase.runQuery("select attachs from reports");
        c.moveToFirst();
        assertEquals("/photos/a.jpg", c.getString(0));
        c.close();

        shadowOf(main).clickMenuItem(R.id.menu_reports);
        shadowOf(Looper.getMainLooper()).idle();
        ListView reports = main.findViewById(R.id.reports_listview);
        shadowOf(reports).populateItems();
        // The row's icon carries the status as its tag and shows the ready drawable.
        assertEquals("ready", reports.getChildAt(0).findViewById(R.id.checked_icon).getTag());
        assertEquals(R.drawable.ready, shadowOf(((android.widget.ImageView) reports.getChildAt(0).findViewById(R.id.checked_icon)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void openedReportGivesBackItsDataAndSavesIntoTheSameRow() throws Exception {
        // A pre-existing row in edit state, with its text in r1.txt, is opened rather than
        // created.
        ReportDatabase.insertReport("edit", "Site inspection", "Pump 1", "r1.txt", "01/02/2026 10:00", "", 11);
        TestSupport.write(new File(ctx.getFileStreamPath("bfiles"), "r1.txt"), "{\"site\":\"Pump 1\"}");
        FormViewActivity form = openFromReports(0);
        FormViewActivity.FormBridge report = (FormViewActivity.FormBridge) shadowOf(webView(form)).getJavascriptInterface("Report");
        assertEquals("{\"site\":\"Pump 1\"}", report.getData());
        // Saving overwrites r1.txt in place and updates that same row to ready with the new
        // identifier.
        report.save("{\"site\":\"Pump 2\"}", "Pump 2", "");
        assertEquals("ready", reportRow()[0]);
        assertEquals("Pump 2", reportRow()[2]);
        assertEquals("{\"site\":\"Pump 2\"}", TestSupport.read(new File(ctx.getFileStreamPath("bfiles"), "r1.txt")));
    }

    @Test
    public void assignedJobOpensByFormIdAndBecomesReady() throws Exception {
        // Job download runs in the background; the syncing flag turning false marks its end,
        // leaving one row in assign state.
        FieldReportApi.downloadJobs(ctx);
        TestSupport.waitFor(() -> !FieldReportApi.syncing);
        assertEquals("assign", reportRow()[0]);
        FormViewActivity form = openFromReports(0);
        // The job is opened through the Reports list, and the page loaded is site-inspection.htm,
        // whose data includes the job text.
        assertEquals(new File(ctx.getFileStreamPath("forms"), "site-inspection.htm").toURI().toString(),
                shadowOf(webView(form)).getLastLoadedUrl());
        FormViewActivity.FormBridge report = (FormViewActivity.FormBridge) shadowOf(webView(form)).getJavascriptInterface("Report");
        assertTrue(report.getData().contains("Check the valves"));
        report.save(report.getData(), "Pump station 4", "");
        assertEquals("ready", reportRow()[0]);
        assertEquals("Site inspection", reportRow()[1]);
    }

    @Test
    public void formFromTheFillFormPickerTakesAPhotoAndASignature() {
        shadowOf(main).clickMenuItem(R.id.action_fillform);
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        // The picker lists Delivery note second; picking the first item starts form id 11, which
        // loads site-inspection.htm.
        assertEquals("Delivery note", shadowOf(picker).getItems()[1].toString());
        shadowOf(picker).clickOnItem(0);
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(11, intent.getIntExtra("fid", 0));
        FormViewActivity form = Robolectric.buildActivity(FormViewActivity.class, intent).setup().get();
        assertEquals(new File(ctx.getFileStreamPath("forms"), "site-inspection.htm").toURI().toString(),
                shadowOf(webView(form)).getLastLoadedUrl());
        FormViewActivity.FormBridge report = (FormViewActivity.FormBridge) shadowOf(webView(form)).getJavascriptInterface("Report");

        report.takePhoto();
        Intent camera = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(CameraView.class.getName(), camera.getComponent().getClassName());
        // The camera result's imagefile path reaches the page quoted, with escaped slashes.
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("imagefile", "/photos/p1.jpg"));
        assertEquals("onPhoto(\"\\/photos\\/p1.jpg\")", lastScript(form));

        report.sign();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        android.view.View pad = shadowOf(dialog).getView();
        long now = SystemClock.uptimeMillis();
        // A down, a move and an up make one stroke; the log sent on OK starts with d for the down
        // point and m for each later point, wrapped in single quotes.
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 200, 150, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, 200, 150, 0));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(lastScript(form), lastScript(form).matches("onSignature\\('d\\d+,\\d+m\\d+,\\d+m\\d+,\\d+'\\)"));
    }
}
