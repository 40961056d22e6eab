/*
 * Checks rules in ReportDatabase, ZipExtractor, SettingsFragment and FieldReportApi directly,
 * without driving screens. The upload test walks one report through its image uploads and reads
 * rstatus back after each step. The zip test builds an archive with one plain entry and one whose
 * name climbs out of the target. The size test pins the formatting thresholds. The session test
 * corrupts the stored preferences and then removes the network. The server from TestSupport runs
 * for each test.
 */
package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the jobs rest on, where a fault would not show at once on a screen. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends TestSupport {

    @Before
    public void setUp() throws Exception {
        ReportDatabase.init(ctx);
    }

    private static String status(long rid) {
        // Reads the report's status column and closes the cursor before returning. A missing row
        // would make getString fail, because moveToFirst's result is not checked.
        Cursor c = ReportDatabase.runQuery("select rstatus from reports where rid=" + rid);
        c.moveToFirst();
        String s = c.getString(0);
        c.close();
        return s;
    }

    @Test
    public void reportTurnsUploadedOnlyWhenItsLastImageIsSent() {
        long rid = ReportDatabase.insertReport("ready", "Site inspection", "One", "r1.txt", "01/02/2026 10:00", "/p/a.jpg,/p/b.jpg", 11);
        // Puts the report in pending under upload token tok1 before its two images are queued.
        ReportDatabase.updateReportUpload("tok1", (int) rid, "http://report", "pending", 0);
        ReportDatabase.insertAttachUpload("tok1", "r1.txt", "/p/a.jpg", "http://a", 0);
        ReportDatabase.insertAttachUpload("tok1", "r1.txt", "/p/b.jpg", "http://b", 0);
        // One report in flight and two images waiting, in this exact text with a trailing newline.
        assertEquals("ReportsInFlight:1,ImagesPending:2\n", ReportDatabase.buildStatusSummary());
        // removeAttachment returns 1 here and 2 for the last image. Only the second call moves the
        // report to uploaded.
        assertEquals(1, ReportDatabase.removeAttachment("tok1", "/p/a.jpg"));
        assertEquals("pending", status(rid));
        assertEquals(2, ReportDatabase.removeAttachment("tok1", "/p/b.jpg"));
        assertEquals("uploaded", status(rid));
    }

    @Test
    public void zipEntriesOutsideTheFolderAreRefused() throws Exception {
        File zip = tmp.newFile("evil.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("ok.txt"));
            out.write('1');
            // If followed, this entry's ../ name would land beside dest. extract must still write
            // the valid entry before it.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write('2');
        }
        File dest = tmp.newFolder("extras");
        new ZipExtractor(zip.getPath(), dest.getPath()).extract();
        assertTrue(new File(dest, "ok.txt").exists());
        // Looked for in dest's parent, where the ../ path would resolve.
        assertFalse(new File(dest.getParentFile(), "outside.txt").exists());
    }

    @Test
    public void freeSpaceIsShownInKilobytesOrMegabytesWithCommas() {
        // Below 1024 bytes, the plain number is shown with no unit.
        assertEquals("512", SettingsFragment.formatSize(512));
        assertEquals("5KB", SettingsFragment.formatSize(5 * 1024));
        // 5120 × 1024 × 1024 bytes is 5120 MB, shown with a thousands comma rather than as
        // gigabytes.
        assertEquals("5,120MB", SettingsFragment.formatSize(5120L * 1024 * 1024));
    }

    @Test
    public void serverCallsNeedAValidSession() {
        TestSupport.signIn(ctx);
        // With a forged token, requestPasswordReminder returns the apology text rather than
        // throwing.
        ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).edit().putString("token", "forged").commit();
        assertEquals("Sorry, we could not send your password. Please contact helpdesk.", FieldReportApi.requestPasswordReminder(ctx));

        // With expiry set to 0 and no network, ensureSession returns false and syncAll answers
        // with the authorization-denied text.
        ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).edit().putLong("expiry", 0).commit();
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(FieldReportApi.ensureSession(ctx, FieldReportApi.loadSession(ctx)));
        assertEquals("Authorization denied. Please connect to network and try again.", FieldReportApi.syncAll(ctx, null));
    }
}
