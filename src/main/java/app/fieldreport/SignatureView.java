/*
 * Captures a finger-drawn signature and records the touch events as a compact text log. Each
 * stroke is built in a Path while the finger moves, then drawn permanently into a backing bitmap
 * on release. onDraw paints a gray background, that bitmap and the stroke in progress.
 * onTouchEvent both drives the drawing and appends a letter and scaled coordinates per event to
 * eventLog, which getEventLog closes and returns.
 */
package app.fieldreport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.MotionEvent;
import android.view.View;

public class SignatureView extends View {
    private Paint paint;
    private Path path;
    private Bitmap bitmap;
    private Canvas canvas;
    private float lastX, lastY;
    private Context context;
    private float scale = 0.0f;
    private float heightScale = 0.0f;

    public SignatureView(Context context, int width, int height) {
        super(context);
        this.context = context;
        // The view and its bitmap take the full given width and half the given height.
        android.view.ViewGroup.LayoutParams params = new android.view.ViewGroup.LayoutParams(width, (height / 2));
        heightScale = 200.0f/height;
        scale = 200.0f/width;
        this.setLayoutParams(params);
        bitmap = Bitmap.createBitmap(width, (height / 2), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        paint = new Paint();
        paint.setColor(Color.RED);
        paint.setAntiAlias(true);
        paint.setDither(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3);

        path = new Path();
        // eventLog is already set here because field initializers run before the constructor body,
        // so the log opens with a quote.
        eventLog.append("'");
    }

    private void extendStroke(float x, float y) {
        // Moves under 2 pixels on both axes are skipped. Otherwise a quadratic curve runs to the
        // midpoint: from (10,10) to (11,15), the control point is (10,10) and the curve ends at
        // (10.5,12.5), which smooths the line.
        final float tolerance = 2;
        float dx = Math.abs(x - lastX);
        float dy = Math.abs(y - lastY);
        if (dx >= tolerance || dy >= tolerance) {
            path.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
            lastX = x;
            lastY = y;
        }
    }

    private void startStroke(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        lastX = x;
        lastY = y;
    }

    private void finishStroke() {
        // Closes the stroke at the last accepted point, stamps it into the bitmap so it persists,
        // and clears the path for the next stroke.
        path.lineTo(lastX, lastY);
        canvas.drawPath(path, paint);
        path.reset();
    }
	
	private StringBuilder eventLog = new StringBuilder();
	
	public String getEventLog() {
		// Each call appends another closing quote before returning the log.
		eventLog.append("'"); // signal end of data
		return eventLog.toString();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xffaaaaaa);
        canvas.drawBitmap(bitmap, 0, 0, null);
        // The unfinished path is drawn over the bitmap so the current stroke shows while the
        // finger is down.
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                startStroke(x, y);
                invalidate();
				eventLog.append("d");
                break;
            case MotionEvent.ACTION_MOVE:
                extendStroke(x, y);
                invalidate();
				eventLog.append("m");
                break;
            case MotionEvent.ACTION_UP:
                finishStroke();
                invalidate();
				// A release is logged with the same letter as a move.
				eventLog.append("m");
                break;
            default:
                // Other actions are consumed without drawing or logging.
                return true;
        }
		// Entries run together with no separator, for example d100,50m102,51. With a width of 800,
		// scale is 0.25, so x = 400 is logged as 100.
		eventLog.append((int) (event.getX() * scale));
		eventLog.append(",");
		eventLog.append((int) (event.getY() * scale));
        return true;
    }

}
