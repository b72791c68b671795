package com.midato.unity.video;

import android.renderscript.Allocation;
import android.renderscript.RenderScript;

/**
 * The NV21 to NV12 chroma kernel, written in Java over the allocations' bytes because no
 * RenderScript compiler builds it here: each interleaved V,U pair is written out as U,V.
 */
public class ScriptC_NV21toNV12 {

    public ScriptC_NV21toNV12(RenderScript rs) {
    }

    public void convert(Allocation in, Allocation out) {
        byte[] chroma = new byte[in.getBytesSize()];
        in.copyTo(chroma);
        for (int i = 0; i + 1 < chroma.length; i += 2) {
            byte v = chroma[i];
            chroma[i] = chroma[i + 1];
            chroma[i + 1] = v;
        }
        out.copyFrom(chroma);
    }
}
