/*
 * Exercises FieldReportApi under Robolectric against the test server from TestSupport: sign-in and
 * token refresh, form and dataset downloads, account calls, remote images and the local state that
 * logout clears. Most tests sign in first; files placed under serverData are what the server then
 * hands out, and results are checked through preferences, the database and files in the app's file
 * area.
 */
package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FieldReportApiTest extends TestSupport {

    @Test
    public void signInStoresTheSession() {
        // Nothing is stored before the first sign-in; a successful one saves the user, account,
        // account id, the SHA-1 hex of the password and a future expiry.
        assertNull(FieldReportApi.loadSession(ctx));
        String res = FieldReportApi.authenticate(ctx, TestSupport.KEY, "new", null);
        assertTrue(res, res.startsWith("success"));
        SubmissionRecord rec = FieldReportApi.loadSession(ctx);
        assertEquals("fieldworker", rec.userName);
        assertEquals(FieldReportApi.sha1Hex("secret1"), rec.passwordHash);
        assertEquals("acme", rec.account);
        assertEquals("21", rec.aid);
        assertTrue(rec.expiry > System.currentTimeMillis());
    }

    @Test
    public void unknownKeyGivesTheServersErrorAndStoresNothing() {
        String res = FieldReportApi.authenticate(ctx, "NO-SUCH-KEY", "new", null);
        // A failed sign-in returns "error" followed directly by the server's message, with no
        // space, and leaves no session behind.
        assertEquals("errorUnknown connect key.", res);
        assertNull(FieldReportApi.loadSession(ctx));
    }

    @Test
    public void expiredTokenIsRefreshed() {
        TestSupport.signIn(ctx);
        String oldToken = prefs().getString("token", "");
        // Moving the expiry one second into the past forces ensureSession to fetch a new token and
        // a new future expiry.
        prefs().edit().putLong("expiry", System.currentTimeMillis() - 1000).commit();
        assertTrue(FieldReportApi.ensureSession(ctx, FieldReportApi.loadSession(ctx)));
        assertNotEquals(oldToken, prefs().getString("token", ""));
        assertTrue(prefs().getLong("expiry", 0) > System.currentTimeMillis());
    }

    @Test
    public void refreshWithAWrongPasswordFails() {
        TestSupport.signIn(ctx);
        // With the stored password replaced, the refresh is refused and ensureSession returns
        // false.
        prefs().edit().putLong("expiry", System.currentTimeMillis() - 1000).putString("bizpass", "wrong").commit();
        assertFalse(FieldReportApi.ensureSession(ctx, FieldReportApi.loadSession(ctx)));
    }

    @Test
    public void downloadCallsStoreFormsAndDatasets() throws Exception {
        TestSupport.signIn(ctx);
        List<String> dsResults = new ArrayList<>();
        // Collects the result extra of each dataset-load broadcast; an empty string is the success
        // value checked below.
        ctx.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                dsResults.add(intent.getStringExtra("result"));
            }
        }, new IntentFilter("com.zalsatix.fieldreporter.dsload"));
        FieldReportApi.downloadDataset("customers", ctx, null);
        // Idling the main looper delivers the broadcast before the list is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(""), dsResults);
        assertEquals(2, ReportDatabase.runQuery("select * from customers").getCount());

        assertEquals("Forms downloaded.", FieldReportApi.downloadDatasets(ctx, new JSONArray("[{\"name\":\"customers\"}]")));
        // Loading the same dataset again still leaves two rows, so a reload replaces the table's
        // contents rather than adding to them.
        assertEquals(2, ReportDatabase.runQuery("select * from customers").getCount());

        TestSupport.write(new File(ctx.getFileStreamPath("setting"), "frforms.txt"), "kept\n");
        assertEquals("Forms downloaded.", FieldReportApi.downloadForms(ctx, new JSONArray("[{\"name\":\"delivery-note\",\"ftype\":\"2\"}]")));
        assertTrue(TestSupport.read(new File(ctx.getFileStreamPath("forms"), "delivery-note.htm")).contains("<h2>Delivery note</h2>"));
        // An ftype of "2" is stored as "woform", and the existing frforms.txt is left as written.
        assertEquals("woform", prefs().getString("ftype", ""));
        assertEquals("kept\n", TestSupport.read(new File(ctx.getFileStreamPath("setting"), "frforms.txt")));
        // A dataset the server lacks gives the generic dataset error message.
        assertEquals("Error downloading datasets.", FieldReportApi.downloadDatasets(ctx, new JSONArray("[{\"name\":\"nosuch\"}]")));
    }

    @Test
    public void datasetImportKeepsEachValueAndReportsLostRows() throws Exception {
        TestSupport.signIn(ctx);
        // The stored values show entity decoding (&amp; becomes &), an empty element kept as an
        // empty string and surrounding spaces trimmed; a dataset with no rows does not fail the
        // call.
        TestSupport.write(new File(serverData, "datasets/sites.xml"), "<data>\n<sites><code>S-1</code><name>North &amp; South</name><note></note></sites>\n"
                + "<sites><code>S-2</code><name> Hill top </name><note>gate locked</note></sites>\n</data>");
        TestSupport.write(new File(serverData, "datasets/none.xml"), "<data>\n</data>");
        assertEquals("Forms downloaded.", FieldReportApi.downloadDatasets(ctx, new JSONArray("[{\"name\":\"sites\"},{\"name\":\"none\"}]")));
        Cursor c = ReportDatabase.runQuery("select * from sites");
        List<String> rows = new ArrayList<>();
        while (c.moveToNext()) {
            rows.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2));
        }
        c.close();
        assertEquals(List.of("S-1|North & South|", "S-2|Hill top|gate locked"), rows);

        // A row with a column the first row lacks can't be stored, and the caller hears of it.
        TestSupport.write(new File(serverData, "datasets/sites.xml"), "<data><sites><code>S-1</code></sites><sites><code>S-2</code><note>x</note></sites></data>");
        assertEquals("Error downloading datasets.", FieldReportApi.downloadDatasets(ctx, new JSONArray("[{\"name\":\"sites\"}]")));
    }

    @Test
    public void callsWithoutASessionOrFoldersEndCleanly() throws Exception {
        // Without a session, these calls stop with the authorization message instead of reaching
        // the server.
        assertEquals("Authorization denied. Please connect to network and try again.", FieldReportApi.downloadForms(ctx, new JSONArray()));
        assertEquals("Authorization denied. Please connect to network and try again or contact helpdesk.", FieldReportApi.requestPasswordReminder(ctx));
        // A user who never downloaded forms or received jobs signs out.
        TestSupport.signIn(ctx);
        FieldReportApi.logout(ctx);
        assertNull(FieldReportApi.loadSession(ctx));
    }

    @Test
    public void accountCallsReachTheServer() throws Exception {
        TestSupport.signIn(ctx);
        assertEquals("A password reminder has been sent to the email address of fieldworker.", FieldReportApi.requestPasswordReminder(ctx));
        // Registration runs in the background, so the test waits for the gcmIdSent flag before
        // checking the stored id and the tab-separated line the server recorded.
        FieldReportApi.registerGcmId(ctx, "gcm-123");
        TestSupport.waitFor(() -> prefs().getInt("gcmIdSent", 0) == 1);
        assertEquals("gcm-123", prefs().getString("gcmId", ""));
        assertEquals("fieldworker\tgcm-123\n", TestSupport.read(new File(serverData, "gcmids.tsv")));
    }

    @Test
    public void openRemoteImageDownloadsAndViewsIt() throws Exception {
        TestSupport.signIn(ctx);
        TestSupport.write(new File(serverData, "uploads/acme-bucket/images/p.jpg"), "jpeg bytes");
        // The image is served from the upload path matching the file placed under uploads; the
        // test waits for the viewer to start, then checks the intent's type and that its file
        // holds the downloaded bytes.
        FieldReportApi.openRemoteImage(server.baseUrl() + "/upload/acme-bucket/images/p.jpg", ctx);
        TestSupport.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("image/jpeg", view.getType());
        assertEquals("jpeg bytes", TestSupport.read(new File(view.getData().getPath())));
    }

    @Test
    public void localStateCalls() throws Exception {
        TestSupport.signIn(ctx);
        // The first-time flag stays true for a signed-in user until setNotFirstTime is called.
        assertTrue(FieldReportApi.isFirstTime(ctx));
        FieldReportApi.setNotFirstTime(ctx);
        assertFalse(FieldReportApi.isFirstTime(ctx));

        prefs().edit().putString("temp_form", "f").putString("temp_data", "d").putString("temp_cid", "c").commit();
        // clearTempData removes all three temp_ keys rather than emptying them.
        FieldReportApi.clearTempData(ctx);
        assertFalse(prefs().contains("temp_form") || prefs().contains("temp_data") || prefs().contains("temp_cid"));

        assertEquals("Forms downloaded.", FieldReportApi.syncAll(ctx, null));
        TestSupport.write(new File(ctx.getFileStreamPath("bfiles"), "r1.txt"), "report");
        // After a full sync and a saved report, logout removes the session, the bfiles folder, the
        // downloaded forms and every table except the two SQLite and Android bookkeeping ones.
        FieldReportApi.logout(ctx);
        assertNull(FieldReportApi.loadSession(ctx));
        assertFalse(ctx.getFileStreamPath("bfiles").exists());
        assertFalse(new File(ctx.getFileStreamPath("forms"), "site-inspection.htm").exists());
        List<String> left = new ArrayList<>();
        Cursor tables = ReportDatabase.listTables();
        // The loop reads before moving, so it relies on listTables returning a cursor already on
        // its first row; sorting makes the comparison independent of table order.
        do {
            left.add(tables.getString(0));
        } while (tables.moveToNext());
        tables.close();
        left.sort(null);
        assertEquals(List.of("android_metadata", "sqlite_sequence"), left);
    }
}
