/*
 * Checks the full forms download, both from the UI and from syncAll: pages, datasets and a support
 * archive unpacked under forms/extras. Each test starts signed in with a two-entry archive on the
 * server; the UI tests drive the Forms menu or the first-login prompt and wait for the toast and
 * progress dialog to settle. Two further tests cover a damaged archive and a screen destroyed
 * mid-download.
 */
package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.ListView;

import com.zalsatix.fieldreporterpro.MainActivity;
import com.zalsatix.fieldreporterpro.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormsDownloadTest extends TestSupport {

    @Before
    public void setUp() throws Exception {
        // The archive has no directory entry for js/, so extraction must create parent folders
        // itself.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(serverData, "extras.zip")))) {
            zip.putNextEntry(new ZipEntry("js/a.js")); // with no entry for its folder
            zip.write("var a = 1;".getBytes("UTF-8"));
            zip.putNextEntry(new ZipEntry("form.css"));
            zip.write("body { margin: 0 }".getBytes("UTF-8"));
        }
        TestSupport.signIn(ctx);
    }

    /**
     * Checks the success toast, each of the three pages copied unchanged, two customer rows ending
     * with C-2 Hill Farm, and both archive files under forms/extras.
     */
    private void assertDownloaded() throws Exception {
        assertEquals("Forms downloaded.", ShadowToast.getTextOfLatestToast());
        File forms = ctx.getFileStreamPath("forms");
        for (String guid : new String[] {"site-inspection", "delivery-note", "work-order"}) {
            assertEquals(TestSupport.read(new File(serverData, "forms/" + guid + ".htm")), TestSupport.read(new File(forms, guid + ".htm")));
        }
        Cursor c = ReportDatabase.runQuery("select code, name from customers");
        assertEquals(2, c.getCount());
        c.moveToLast();
        assertEquals("C-2", c.getString(0));
        assertEquals("Hill Farm", c.getString(1));
        c.close();
        assertEquals("var a = 1;", TestSupport.read(new File(forms, "extras/js/a.js")));
        assertEquals("body { margin: 0 }", TestSupport.read(new File(forms, "extras/form.css")));
    }

    /**
     * Opens Forms, picks the load action, confirms the dialog and returns the progress dialog then
     * showing.
     */
    private static ProgressDialog downloadFromTheFormsMenu(MainActivity activity) {
        shadowOf(activity).clickMenuItem(R.id.menu_forms);
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.action_load_forms);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (ProgressDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void formsMenuDownloadListsAndStoresEverything() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A fresh main screen first shows the first-login prompt, which is dismissed so that only
        // the menu path is tested.
        ShadowAlertDialog.getLatestAlertDialog().dismiss(); // the first-login prompt
        ProgressDialog progress = downloadFromTheFormsMenu(activity);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !progress.isShowing());
        // The last progress message shown is the archive step, and afterwards the list holds two
        // entries, though three pages were stored.
        assertEquals("Storing support files.", shadowOf(progress).getMessage().toString());
        assertDownloaded();
        ListView list = activity.findViewById(R.id.form_list_listview);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Site inspection", ((FormRecord) list.getAdapter().getItem(0)).formName);
        assertEquals("Delivery note", ((FormRecord) list.getAdapter().getItem(1)).formName);
    }

    @Test
    public void leavingTheScreenWhileFormsDownloadLeavesTheNextDownloadFree() throws Exception {
        ActivityController<MainActivity> left = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ProgressDialog progress = downloadFromTheFormsMenu(left.get());
        // Destroying the screen mid-download lets the work finish without a toast; a second
        // download from a new screen then runs to completion.
        left.pause().stop().destroy();
        TestSupport.waitFor(() -> !progress.isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        ProgressDialog again = downloadFromTheFormsMenu(activity);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null && !again.isShowing());
        assertDownloaded();
    }

    @Test
    public void aDamagedSupportArchiveIsReported() throws Exception {
        File zip = new File(serverData, "extras.zip");
        byte[] whole = java.nio.file.Files.readAllBytes(zip.toPath());
        // Cutting the archive to its first 50 bytes makes extraction fail, so syncAll reports the
        // support-file error and formsloaded stays false.
        java.nio.file.Files.write(zip.toPath(), java.util.Arrays.copyOf(whole, 50));
        assertEquals("Error extracting support files. Please check connection and try again.", FieldReportApi.syncAll(ctx, null));
        assertFalse(ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).getBoolean("formsloaded", false));
    }

    @Test
    public void firstLoginPromptDownloadsTheForms() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Download Forms", shadowOf(prompt).getTitle().toString());
        // Accepting the Download Forms prompt runs the same download and sets formsloaded.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertDownloaded();
        assertTrue(ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).getBoolean("formsloaded", false));
    }
}
