/*
 * Receives camera preview frames, crops each to the rectangle from b(width, height) and tries to
 * decode it with the shared reader, then tries a second source built from the first. A decoded
 * result is posted to the main thread and given once to the registered ResultHandler. Otherwise
 * the view re-registers itself for one more preview frame. initReader builds the reader from
 * getFormats, so setFormats must rebuild it. Frames are dropped while no handler is set.
 */
package app.zxing;

import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import b7.f_2;

import i5.c_2;
import i5.e_2;
import i5.h_2;
import i5.i_2;
import i5.k;
import i5.m_2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import m5.j_2;

public class ZXingCameraView extends b7.a_2 {
    private i_2 reader;
    /**
     * Public, mutable and shared by every instance; getFormats returns this same list when no
     * formats were set, so adding to it changes every view that uses the defaults.
     */
    public static final List SUPPORTED_FORMATS = new ArrayList<>();
    /**
     * Null means "use SUPPORTED_FORMATS"; it is set only through setFormats.
     */
    private List formats;
    /**
     * Also acts as an on/off switch: while null, onPreviewFrame returns at once, and it is cleared
     * after the first result is delivered.
     */
    private ResultHandler resultHandler;
    static {
        SUPPORTED_FORMATS.add(i5.a_2.AZTEC);
        SUPPORTED_FORMATS.add(i5.a_2.CODABAR);
        SUPPORTED_FORMATS.add(i5.a_2.CODE_39);
        SUPPORTED_FORMATS.add(i5.a_2.CODE_93);
        SUPPORTED_FORMATS.add(i5.a_2.CODE_128);
        SUPPORTED_FORMATS.add(i5.a_2.DATA_MATRIX);
        SUPPORTED_FORMATS.add(i5.a_2.EAN_8);
        SUPPORTED_FORMATS.add(i5.a_2.EAN_13);
        SUPPORTED_FORMATS.add(i5.a_2.ITF);
        SUPPORTED_FORMATS.add(i5.a_2.MAXICODE);
        SUPPORTED_FORMATS.add(i5.a_2.PDF_417);
        SUPPORTED_FORMATS.add(i5.a_2.QR_CODE);
        SUPPORTED_FORMATS.add(i5.a_2.RSS_14);
        SUPPORTED_FORMATS.add(i5.a_2.RSS_EXPANDED);
        SUPPORTED_FORMATS.add(i5.a_2.UPC_A);
        SUPPORTED_FORMATS.add(i5.a_2.UPC_E);
        SUPPORTED_FORMATS.add(i5.a_2.UPC_EAN_EXTENSION);
    }
    public ZXingCameraView(Context context) {
        super(context);
        // The reader is built in the constructor, so it exists before any frame can reach
        // onPreviewFrame.
        initReader();
    }
    private void initReader() {
        // The hints hold the collection from getFormats at this moment, so a later change of
        // formats needs a new reader.
        Map<e_2, Object> hints = new EnumMap<e_2, Object>(e_2.class);
        hints.put(e_2.POSSIBLE_FORMATS, getFormats());
        reader = new i_2();
        reader.e(hints);
    }

    public Collection<i5.a_2> getFormats() {
        if(formats == null) {
            return SUPPORTED_FORMATS;
        }
        return formats;
    }
    /**
     * Builds a luminance source for the frame area returned by b(width, height).
     *
     * @param data A preview frame.
     * @param width The width of the image.
     * @param height The height of the image.
     * @return A luminance source for the frame area, or null if there is none or it cannot be built
     */
    public k buildLuminanceSource(byte[] data, int width, int height) {
        // With no rectangle there is nothing to crop; onPreviewFrame then skips decoding and
        // re-registers for the next frame.
        Rect rect = b(width, height);
        if(rect == null) {
            return null;
        }
        k source = null;
        // The crop rectangle is passed as left, top, width and height of the frame area; any
        // exception from the constructor is swallowed and null is returned.
        try {
            return source = new k(data, width, height, rect.left, rect.top, rect.width(), rect.height(), false);
        }catch (Exception e) {}
        return source;

    }
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // No one-shot callback is re-registered here, so this path does not ask for another frame.
        if(resultHandler == null) {
            return;
        }
        try {
            Camera.Size size = camera.getParameters().getPreviewSize();
            int width = size.width;
            int height = size.height;
            // When f_2.a returns 1 the data is replaced by c(data, camera), and width and height
            // must describe that data. They are swapped only for rotation counts 1 or 3; for
            // example 1280x720 becomes 720x1280.
            if (f_2.a(getContext()) == 1) {
                int rotationCount = getRotationCount();
                if (rotationCount == 1 || rotationCount == 3) {
                    int tmp = width; // Swap width and height
                    width = height;
                    height = tmp;
                }
                data = c(data, camera);
            }
            h_2 source = buildLuminanceSource(data, width, height);
            i5.n_2 rawResult = null;
            if(source != null) {
                c_2 bitmap = new c_2(new j_2(source));
                try {
                    // On m_2, NullPointerException or ArrayIndexOutOfBoundsException, rawResult
                    // stays null and the second attempt runs; reader.a() is called after each
                    // attempt whatever the outcome.
                    rawResult = reader.d(bitmap);
                } catch (m_2|NullPointerException|ArrayIndexOutOfBoundsException re) {
                } finally {
                    reader.a();
                }
                if(rawResult == null) {
                    // Retry with the inverted source
                    h_2 invertedSource = source.e();
                    c_2 invertedBitmap = new c_2(new j_2(invertedSource));
                    try {
                        // Only i5.j_2 is caught here; other runtime exceptions reach the outer
                        // catch, and then no new frame is requested.
                        rawResult = reader.d(invertedBitmap);
                    } catch (i5.j_2 re) {
                    } finally {
                        reader.a();
                    }
                }
            }

            final i5.n_2 result = rawResult;
            if(result != null) {
                // Posting to the main looper runs the handler on the UI thread, whatever thread
                // delivered the frame.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The handler is read and cleared on the main thread. If two frames both
                        // decode, only the first runnable finds a handler; the later one sees null
                        // and does nothing.
                        ResultHandler tmpResultHandler = resultHandler;
                        // Clear the result handler so that later calls to onPreviewFrame are discarded.
                        resultHandler = null;

                        h();
                        if (tmpResultHandler != null) {
                            tmpResultHandler.handleResult(result);
                        }
                    }
                });
            } else {
                // Requests exactly one more frame into this method; this is what keeps scanning
                // going until a result is found.
                camera.setOneShotPreviewCallback(this);
            }
        } catch(RuntimeException e) {
            Log.e("ZXingScannerView", e.toString(), e);
        }
    }
    public void setFormats(List<i5.a_2> formats) {
        // The reader is rebuilt so the new list takes effect; null goes back to SUPPORTED_FORMATS.
        this.formats = formats;
        initReader();
    }
    public void setResultHandler(ResultHandler resultHandler) {
        // Setting a handler does not itself request a preview frame.
        this.resultHandler = resultHandler;
    }
    public interface ResultHandler {
        void handleResult(i5.n_2 rawResult);
    }

}
