package com.zalsatix.fieldreporterpro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.fieldreport.FieldReportApi;
import app.fieldreport.ReportDatabase;
import app.fieldreport.ReportsHomeFragment;
import app.fieldreport.TestSupport;
import app.fieldreport.UploadService;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends TestSupport {
    private File photo;
    /**
     * Compared byte for byte with the copy the server stores, so any change the upload makes to
     * the body shows.
     */
    private final byte[] photoBytes = {(byte) 0xff, (byte) 0xd8, 1, 2, 3, (byte) 0xff, (byte) 0xd9};
    /**
     * Filled by the receivers that listen registers, in the order the broadcasts arrive.
     */
    private final List<Integer> itypes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        signInPastPrompt();
        // The name ac7100.jpg fits the camera's naming pattern, and the server stores the file
        // under that same name in its images folder.
        photo = new File(ctx.getExternalFilesDir(null), "FieldReports/ac7100.jpg");
        photo.getParentFile().mkdirs();
        Files.write(photo.toPath(), photoBytes);
        ReportDatabase.init(ctx);
        // Only r1 has an attachment, the photo path. r2 has an empty string and so needs no image
        // upload. The last argument pairs each report with its form as in the jobs lines added
        // later: 11 is Site inspection and 12 is Delivery note.
        ReportDatabase.insertReport("ready", "Site inspection", "With photo", "r1.txt", "01/02/2026 10:00", photo.getPath(), 11);
        ReportDatabase.insertReport("ready", "Delivery note", "No photo", "r2.txt", "01/02/2026 11:00", "", 12);
        // The report bodies are files in the app's bfiles folder, named as in the database rows.
        // assertSentToServer compares these texts with the server's copies.
        TestSupport.write(new File(ctx.getFileStreamPath("bfiles"), "r1.txt"), "report one");
        TestSupport.write(new File(ctx.getFileStreamPath("bfiles"), "r2.txt"), "report two");
    }

    private static String status(String file) {
        // Gives null when no row matches. The job check relies on this while job-501.txt has not
        // arrived yet.
        Cursor c = ReportDatabase.runQuery("select rstatus from reports where filename='" + file + "'");
        String s = c.moveToFirst() ? c.getString(0) : null;
        c.close();
        return s;
    }

    private void assertSentToServer() throws Exception {
        assertEquals("sent", status("r1.txt"));
        assertEquals("sent", status("r2.txt"));
        assertArrayEquals(photoBytes, Files.readAllBytes(new File(serverData, "uploads/acme-bucket/images/ac7100.jpg").toPath()));
        List<String> reports = new ArrayList<>();
        for (File f : new File(serverData, "uploads/acme-bucket/reports").listFiles()) {
            reports.add(TestSupport.read(f));
        }
        // listFiles returns the files in no defined order, so the texts are sorted before the list
        // comparison.
        reports.sort(null);
        assertEquals(List.of("report one", "report two"), reports);
        Cursor c = ReportDatabase.runQuery("select count(*) from attachupload");
        c.moveToFirst();
        assertEquals(0, c.getInt(0));
        c.close();
    }

    @Test
    public void syncFromTheReportsMenuUploadsEverythingThenFetchesJobs() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView progressText = main.findViewById(R.id.main_prog_tv2);
        View progressLayout = main.findViewById(R.id.main_prog_relative);
        List<String> progress = new ArrayList<>();
        // Registered after the Reports screen's receiver, so it sees the screen as each broadcast left it.
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Without this skip, list reloads would add entries and the three-stage check
                // would fail.
                if (intent.getIntExtra("itype", 0) == 101) return; // a list reload, no progress stage
                // Each entry is the stage, then the progress text, then whether the progress
                // layout is visible, for example "1: (0/1):true".
                progress.add(intent.getIntExtra("itype", 0) + ":" + progressText.getText() + ":" + (progressLayout.getVisibility() == View.VISIBLE));
            }
        }, new IntentFilter("com.zalsatix.fieldreporter.BIZSERVICE"));

        shadowOf(main).clickMenuItem(R.id.action_sync);
        long end = System.currentTimeMillis() + 20000;
        // Polls without running the main looper. This way the state after the sync's first half
        // can be checked before anything posted to the looper runs.
        while (!"uploaded".equals(status("r2.txt")) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // r1 stays "pending" because its photo is still queued in attachupload under r1.txt. r2
        // has no photo and is already "uploaded".
        assertEquals("pending", status("r1.txt"));
        assertEquals("uploaded", status("r2.txt"));
        Cursor c = ReportDatabase.runQuery("select attachname, filename from attachupload");
        assertTrue(c.moveToFirst());
        assertEquals(photo.getPath(), c.getString(0));
        assertEquals("r1.txt", c.getString(1));
        c.close();

        TestSupport.waitFor(() -> "sent".equals(status("r1.txt")) && "sent".equals(status("r2.txt")) && progress.size() == 3);
        assertSentToServer();
        // Stage 1 shows 0 of 1 and stage 3 shows 1 of 1. Stage 4 clears the text and hides the
        // layout.
        assertEquals(List.of("1: (0/1):true", "3: (1/1):true", "4::false"), progress);
        // then the assigned jobs
        TestSupport.waitFor(() -> "assign".equals(status("job-501.txt")) && new File(serverData, "jobs-acknowledged.txt").exists());
        assertEquals("{\"site\":\"Pump station 4\",\"notes\":\"Check the valves\"}",
                TestSupport.read(new File(ctx.getFileStreamPath("bfiles"), "job-501.txt")));
        assertEquals("501", TestSupport.read(new File(serverData, "jobs-acknowledged.txt")).trim());

        // Nothing ready now; the session has run out and two more jobs wait on the server.
        File jobs = new File(serverData, "jobs.tsv");
        // jobs.tsv takes tab-separated lines: id, file, site, form id and form name.
        TestSupport.write(jobs, TestSupport.read(jobs) + "502\tjob-502.txt\tGate 2\t11\tSite inspection\n503\tjob-503.txt\tGate 3\t12\tDelivery note\n");
        TestSupport.write(new File(serverData, "jobs/job-502.txt"), "{}");
        TestSupport.write(new File(serverData, "jobs/job-503.txt"), "{}");
        // The second sync must still fetch the new jobs with a stale token and an expiry of 0, so
        // it has to sign in again on its own.
        prefs().edit().putString("token", "stale").putLong("expiry", 0).commit();
        shadowOf(main).clickMenuItem(R.id.action_sync);
        ListView list = main.findViewById(R.id.reports_listview);
        List<Object> icons = new ArrayList<>();
        // The list is rebuilt on every poll from the adapter's views. The expected order has the
        // three assigned jobs ahead of the two sent reports.
        TestSupport.waitFor(() -> {
            icons.clear();
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                icons.add(list.getAdapter().getView(p, null, list).findViewById(R.id.checked_icon).getTag());
            }
            return icons.equals(List.of("assign", "assign", "assign", "sent", "sent"));
        });
        // The server adds one id per line for each acknowledgement, so the file holds 501, then
        // 502 and 503.
        assertEquals(List.of("501", "502", "503"), TestSupport.read(new File(serverData, "jobs-acknowledged.txt")).trim().lines().toList());
    }

    /** Runs the sync's first half as the Reports screen does, leaving the uploads queued. */
    private void queueUploads() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Reports screen is the fragment MainActivity puts in android.R.id.content. Calling
        // syncPendingReports on the test thread returns once the first half is done.
        ReportsHomeFragment reports = (ReportsHomeFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Sync Complete.", reports.syncPendingReports());
        assertEquals("pending", status("r1.txt"));
    }

    private void listen(String action, boolean local) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts with an itype record that number. Broadcasts without one record 200
                // when their "status" extra is true and -1 otherwise, which is how
                // ImageUploadService results are counted.
                itypes.add(intent.getIntExtra("itype", intent.getBooleanExtra("status", false) ? 200 : -1));
            }
        };
        if (local) {
            // The BIZSERVICE progress arrives through LocalBroadcastManager, and
            // ImageUploadProgress through the context, so each is registered where it is sent.
            LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(action));
        } else {
            ctx.registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @Test
    public void expiredUploadUrlsAreRefreshedAndTriedAgainOnTheNextRun() throws Exception {
        queueUploads();
        Cursor c = ReportDatabase.runQuery("select rid, attachname, s3url from attachupload");
        c.moveToFirst();
        String rid = c.getString(0);
        // Only the digits after "expires=" are replaced, giving both queued URLs an expiry of 1.
        ReportDatabase.updateAttachUrl(rid, c.getString(1), c.getString(2).replaceAll("expires=\\d+", "expires=1"));
        c.close();
        c = ReportDatabase.runQuery("select riid, s3url from reports where filename='r2.txt'");
        c.moveToFirst();
        ReportDatabase.updateReportUrl(c.getString(0), c.getString(1).replaceAll("expires=\\d+", "expires=1"));
        c.close();

        // Runs on the test thread. After this first run nothing has reached the server and both
        // statuses are unchanged, but the photo's URL has been swapped for a fresh one.
        UploadService.startUpload(ctx, false);
        assertEquals("pending", status("r1.txt"));
        assertEquals("uploaded", status("r2.txt"));
        assertFalse(new File(serverData, "uploads").exists());
        c = ReportDatabase.runQuery("select s3url from attachupload");
        c.moveToFirst();
        // Both the middle position and the end position are checked, so a new value such as
        // expires=1700 is not mistaken for the old one.
        assertFalse(c.getString(0).contains("expires=1&") || c.getString(0).endsWith("expires=1"));
        c.close();

        UploadService.startUpload(ctx, false);
        assertSentToServer();
    }

    @Test
    public void alarmRunsBizServiceWithTheSameUploads() throws Exception {
        queueUploads();
        listen("com.zalsatix.fieldreporter.BIZSERVICE", true);
        ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).edit().putBoolean("LogSummary", true).commit();
        // Setting the package lets the implicit broadcast reach the app's own receiver, which
        // starts BizService and passes LogSummary on.
        ctx.sendBroadcast(new Intent("com.zalsatix.FR.SYNC").setPackage(ctx.getPackageName()));
        TestSupport.waitFor(() -> shadowOf(ctx).peekNextStartedService() != null);
        Intent start = shadowOf(ctx).getNextStartedService();
        assertEquals(BizService.class.getName(), start.getComponent().getClassName());
        assertTrue(start.getBooleanExtra("LogSummary", false));

        // Robolectric records started services without running them, so the recorded intent is
        // handed to onHandleIntent directly.
        Robolectric.buildIntentService(BizService.class, start).create().get().onHandleIntent(start);
        TestSupport.waitFor(() -> itypes.contains(4));
        assertSentToServer();
        assertEquals(List.of(1, 3, 4), itypes);
        Cursor c = ReportDatabase.queryLogEntries();
        assertTrue(c.moveToFirst());
        // With LogSummary set, the run logs what it found: one report in flight, which is r1, and
        // one image pending, which is its photo.
        assertTrue(c.getString(0), c.getString(0).contains("ReportsInFlight:1,ImagesPending:1"));
        c.close();
    }

    @Test
    public void imageUploadServicePutsEachImageAndReportsIt() throws Exception {
        // Uses the server's real answer for the photo, then changes it: the ispublic flag is
        // removed, and a second entry with only a url and no file is added. The expected 200 then
        // -1 shows that the photo still goes up while the bad entry fails on its own.
        JSONObject answer = FieldReportApi.syncImages(photo.getPath(), ctx);
        // An answer without the public flag, and an entry without its file, fail that entry alone.
        answer.remove("ispublic");
        answer.getJSONArray("imgurls").put(new JSONObject().put("url", answer.getString("dataurl")));
        listen("com.zalsatix.fieldreporter.ImageUploadProgress", false);
        Intent intent = new Intent(ctx, ImageUploadService.class).putExtra("dsyncstring", answer.toString());
        ImageUploadService service = Robolectric.buildIntentService(ImageUploadService.class, intent).create().get();
        service.onHandleIntent(intent);
        TestSupport.waitFor(() -> itypes.size() == 2);
        assertEquals(List.of(200, -1), itypes);
        assertArrayEquals(photoBytes, Files.readAllBytes(new File(serverData, "uploads/acme-bucket/images/ac7100.jpg").toPath()));
    }
}
