package app.camera;

import android.graphics.ImageFormat;

import androidx.camera.core.y_2;

import t.l0_2;

public class ImageCaptureQuirks {


    /**
     * 未找到该 Quirk，或 Quirk 支持 {@link l0_2#h} 时返回 true
     *
     * @return true 可用
     */
    public boolean isQuirkEnabled() {
        // Looked up on every call, not cached; a missing quirk counts as enabled.
        y.c_2 quirk = y.a_2.a(y.c_2.class);
        return quirk == null || quirk.c(l0_2.h);
    }

    /**
     * 上述条件成立且图像格式为 JPEG 时返回 true
     *
     * @return true 需要处理
     */
    public boolean needsJpegFix(y_2 image) {
        return isQuirkEnabled() && image.l0() == ImageFormat.JPEG;
    }

}
