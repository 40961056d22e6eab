package app.fieldreport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;


import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import fieldserver.FieldServer;

@RunWith(RobolectricTestRunner.class)
public class FieldReportApiTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Context ctx;
    private FieldServer server;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        server = TestSupport.startServer(ctx, tmp.newFolder("server"));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private SharedPreferences prefs() {
        return ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE);
    }

    @Test
    public void signInStoresTheSession() {
        assertNull(FieldReportApi.loadSession(ctx));
        String res = FieldReportApi.authenticate(ctx, TestSupport.KEY, "new", null);
        assertTrue(res, res.startsWith("success"));
        SubmissionRecord rec = FieldReportApi.loadSession(ctx);
        assertEquals("fieldworker", rec.title);
        assertEquals(FieldReportApi.sha1Hex("secret1"), rec.subject);
        assertEquals("acme", rec.sender);
        assertEquals("21", rec.token);
        assertTrue(rec.timestamp > System.currentTimeMillis());
    }

    @Test
    public void unknownKeyGivesTheServersErrorAndStoresNothing() {
        String res = FieldReportApi.authenticate(ctx, "NO-SUCH-KEY", "new", null);
        assertEquals("errorUnknown connect key.", res);
        assertNull(FieldReportApi.loadSession(ctx));
    }

    @Test
    public void expiredTokenIsRefreshed() {
        TestSupport.signIn(ctx);
        String oldToken = prefs().getString("token", "");
        prefs().edit().putLong("expiry", System.currentTimeMillis() - 1000).commit();
        assertTrue(FieldReportApi.ensureSession(ctx, FieldReportApi.loadSession(ctx)));
        assertNotEquals(oldToken, prefs().getString("token", ""));
        assertTrue(prefs().getLong("expiry", 0) > System.currentTimeMillis());
    }

    @Test
    public void refreshWithAWrongPasswordFails() {
        TestSupport.signIn(ctx);
        prefs().edit().putLong("expiry", System.currentTimeMillis() - 1000).putString("bizpass", "wrong").commit();
        assertFalse(FieldReportApi.ensureSession(ctx, FieldReportApi.loadSession(ctx)));
    }
}
