/*
 * Covers the settings screen: usage counts and free-space lines, account removal with a wrong and
 * a right password, and the profile picture path from pick through crop, save, upload and display.
 * setUp writes two photos and one signature image to external storage, inserts one report with its
 * file, and opens settings from the main menu, which gives the counts 2, 1 and 1. removeAccount
 * drives the password alert that the remove button opens. The service tests create IntentServices
 * and call onHandleIntent by reflection, so the work runs on the test thread against the
 * TestSupport server.
 */
package app.fieldreport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.theartofdev.edmodo.cropper.CropImageActivity;
import com.zalsatix.fieldreporterpro.ImageIntentService;
import com.zalsatix.fieldreporterpro.LoginActivity;
import com.zalsatix.fieldreporterpro.MainActivity;
import com.zalsatix.fieldreporterpro.R;
import com.zalsatix.fieldreporterpro.UpdateProfileService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * NATIVE graphics give real bitmap encoding and decoding, which the crop test needs to read back
 * width and height.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsTest extends TestSupport {
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        signInPastPrompt();
        // The two files under FieldReports count as photos and the one in .BizFiles as a signature
        // image. Their content does not matter.
        for (String photo : new String[] {"FieldReports/a.jpg", "FieldReports/b.jpg", ".BizFiles/s.png"}) {
            TestSupport.write(new File(ctx.getExternalFilesDir(null), photo), "x");
        }
        ReportDatabase.init(ctx);
        ReportDatabase.insertReport("ready", "Site inspection", "One", "r1.txt", "01/02/2026 10:00", "", 11);
        // The report needs its file under bfiles, which the wipe test then expects gone.
        TestSupport.write(new File(ctx.getFileStreamPath("bfiles"), "r1.txt"), "report");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void removeAccount(String password) {
        main.findViewById(R.id.settingActivityRemoveAccountBtn).performClick();
        // The alert's view holds an EditText with id edit01 for the password.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView().findViewById(R.id.edit01)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsCountsAndFreeSpace() {
        assertEquals("Total number of photos = 2", text(R.id.settingActivityPhotoCountTv));
        assertEquals("Number of signature images = 1", text(R.id.settingActivitySignCountTv));
        assertEquals("Total number of reports = 1", text(R.id.settingActivityReportUsageTv));
        // Free space varies with the host, so only the shape is checked: digits and commas, with
        // an optional KB or MB unit as formatSize produces.
        assertTrue(text(R.id.settingActivityInternalTv).matches("Available internal = [\\d,]+(KB|MB)?"));
        assertTrue(text(R.id.settingActivityExternalTv).matches("Available SD = [\\d,]+(KB|MB)?"));
    }

    @Test
    public void removeAccountWithAWrongPasswordKeepsEverything() {
        removeAccount("wrong");
        // The wrong password leaves both the session and the report file in place.
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals("fieldworker", FieldReportApi.loadSession(ctx).userName);
        assertTrue(new File(ctx.getFileStreamPath("bfiles"), "r1.txt").exists());
    }

    @Test
    public void removeAccountWithTheRightPasswordWipesTheDataAndOpensSignIn() throws Exception {
        // secret1 matches the signed-in account. With it the wipe runs and the activity finishes.
        removeAccount("secret1");
        TestSupport.waitFor(main::isFinishing);
        assertNull(FieldReportApi.loadSession(ctx));
        // The wipe reaches internal files, the bizdata database and the contents of .BizFiles,
        // which stays as an empty folder.
        assertFalse(ctx.getFileStreamPath("bfiles").exists());
        assertFalse(ctx.getDatabasePath("bizdata").exists());
        assertEquals(0, new File(ctx.getExternalFilesDir(null), ".BizFiles").list().length);
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void profilePictureIsPickedCroppedSquareUploadedAndShown() throws Exception {
        File picked = tmp.newFile("picked.png");
        try (FileOutputStream os = new FileOutputStream(picked)) {
            // A 300 by 200 source, so a square crop comes back at the shorter side, 200.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        main.findViewById(R.id.imageButton).performClick();
        // The picture button starts the cropper for a result, not a picker directly.
        ShadowActivity.IntentForResult crop = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CropImageActivity.class.getName(), crop.intent.getComponent().getClassName());

        CropImageActivity cropper = Robolectric.buildActivity(CropImageActivity.class, crop.intent).setup().get();
        // The cropper in turn asks for any image through ACTION_GET_CONTENT, and the test answers
        // with the file's URI.
        ShadowActivity.IntentForResult pick = shadowOf(cropper).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        shadowOf(cropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        assertEquals(Activity.RESULT_OK, shadowOf(cropper).getResultCode());

        // Passing the cropper's result back to main saves profile/ppic7.jpg and sets ppic_pending.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, shadowOf(cropper).getResultIntent());
        File ppic = new File(ctx.getFileStreamPath("profile"), "ppic7.jpg");
        Bitmap square = BitmapFactory.decodeStream(new java.io.FileInputStream(ppic));
        assertEquals(200, square.getWidth());
        assertEquals(200, square.getHeight());
        assertTrue(ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).getBoolean("ppic_pending", false));

        // Other services may have started first, so started services are skipped until the
        // UpdateProfileService one.
        Intent upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        while (!UpdateProfileService.class.getName().equals(upload.getComponent().getClassName())) {
            upload = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        UpdateProfileService service = Robolectric.buildIntentService(UpdateProfileService.class, upload).create().get();
        // onHandleIntent is protected, so it is called by reflection to run the upload on this
        // thread.
        Method onHandleIntent = UpdateProfileService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, upload);
        shadowOf(Looper.getMainLooper()).idle();

        // The server keeps the upload byte for byte with a public-read ACL, and the pending flag
        // is cleared once it succeeds.
        assertArrayEquals(Files.readAllBytes(ppic.toPath()), Files.readAllBytes(new File(serverData, "uploads/acme-bucket/profiles/ppic7.jpg").toPath()));
        assertEquals("public-read", TestSupport.read(new File(serverData, "uploads/acme-bucket/profiles/ppic7.jpg.acl")));
        assertFalse(ctx.getSharedPreferences(FieldReportApi.prefsName, Context.MODE_PRIVATE).getBoolean("ppic_pending", true));
        // The button now shows the 200-pixel square.
        assertEquals(200, ((ImageButton) main.findViewById(R.id.imageButton)).getDrawable().getIntrinsicWidth());
    }

    @Test
    public void imageIntentServiceStoresARemotePicture() throws Exception {
        TestSupport.write(new File(serverData, "uploads/acme-bucket/profiles/ppic9.jpg"), "picture bytes");
        // Points at the server's upload path for a file placed there first. The service saves it
        // into profile under the same file name.
        Intent intent = new Intent(ctx, ImageIntentService.class).putExtra("url", server.baseUrl() + "/upload/acme-bucket/profiles/ppic9.jpg");
        ImageIntentService service = Robolectric.buildIntentService(ImageIntentService.class, intent).create().get();
        Method onHandleIntent = ImageIntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        assertEquals("picture bytes", TestSupport.read(new File(ctx.getFileStreamPath("profile"), "ppic9.jpg")));
    }
}
