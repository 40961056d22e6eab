// The README's start: Robolectric is the host. Starts the server stand-in on 127.0.0.1 over a copy
// of stubs/server/data, points the app at it, starts the launcher activity as a device would, and
// prints the texts of the screen it shows and saves that screen as target/start/screen.png.
package app.fieldreport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalsatix.fieldreporterpro.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * NATIVE graphics mode makes Robolectric really draw views, so the saved bitmap has pixels. The
 * qualifiers give the window a fixed 360x640 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        File out = new File("target/start");
        // The sample data is copied into target/start/server-data with REPLACE_EXISTING. A later
        // run overwrites the files it copies but keeps any other files earlier runs left there.
        TestSupport.startServer(RuntimeEnvironment.getApplication(), new File(out, "server-data"));
        System.out.println("Server stand-in: " + FieldReportApi.baseUrl);
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Robolectric records activities that LoginActivity starts instead of launching them. When
        // one was started, it is built here from the intent's class name, and the intent is passed
        // so its extras arrive. Only one such step is followed.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
        // Runs work posted to the main looper, so the screen's text and layout are final before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(screen);
        // The size comes from the last layout. A view that was never laid out has zero size, and
        // createBitmap throws on that.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(out, "screen.png");
        try (FileOutputStream os = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    /**
     * Walks the tree depth first and skips any view that is not VISIBLE, together with everything
     * under it. A text view prints its text, or, if it is an empty EditText with a hint, the hint
     * in brackets. Buttons are TextViews, so their labels print too.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            if (tv.getText().length() > 0) {
                System.out.println("  " + tv.getText());
            } else if (view instanceof EditText && tv.getHint() != null) {
                System.out.println("  [" + tv.getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
