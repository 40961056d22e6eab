/*
 * Reorders a list of c2_2.e_2 entries by the class that each entry's s0_2 returns from e(), but
 * only when y.a_2.a(e_2.class) was non-null at construction. A g0_2 class ranks 0, MediaCodec or
 * c1_2 ranks 2, and any other class ranks 1. Collections.sort is stable, so entries with equal
 * rank keep their original order.
 */
package app.camera;

import android.media.MediaCodec;

import androidx.camera.core.g0_2;

import java.util.Collections;
import java.util.List;

import r.c1_2;

import t.c2_2;
import t.s0_2;

import y.e_2;

/**
 * 按 {@link s0_2#e()} 的类型对列表排序：g0_2 在前，MediaCodec 与 c1_2 在后。
 */
public class CodecOrderSorter {


    private final boolean hasCodecSupport;

    public CodecOrderSorter() {
        // The lookup runs once per instance, and sortByRank only reads the stored result.
        this.hasCodecSupport = y.a_2.a(e_2.class) != null;
    }

    private int rank(s0_2 config) {
        if (config.e() == MediaCodec.class || config.e() == c1_2.class) {
            return 2;
        } else if (config.e() == g0_2.class) {
            return 0;
        } else {
            return 1;
        }
    }

    private int compareRank(c2_2.e_2 surfaceConfig, c2_2.e_2 otherSurfaceConfig) {
        // Ranks lie in 0..2, so the difference lies in -2..2 and cannot overflow.
        return rank(surfaceConfig.d()) - rank(otherSurfaceConfig.d());
    }

    /**
     * 仅在存在 e_2 Quirk 时对列表排序。
     */
    public void sortByRank(List<c2_2.e_2> codecs) {
        if (!hasCodecSupport) {
            return;
        }
        Collections.sort(codecs, (surfaceConfig, otherSurfaceConfig) -> compareRank(surfaceConfig, otherSurfaceConfig));
    }

}
