/*
 * Rewrites the chroma part of a semi-planar frame in place through a RenderScript kernel and
 * leaves the luma plane untouched. The scratch buffer and allocations are shared, so calls must
 * not overlap.
 */
package com.midato.unity.utils;

import android.content.Context;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;

import com.midato.unity.video.ScriptC_NV21toNV12;

public class NV21toNV12Converter {
    private int chromaSize;
    private byte[] buffer;
    private Allocation inputAllocation;
    private Allocation outputAllocation;
    ScriptC_NV21toNV12 script;

    public NV21toNV12Converter(Context context, int width, int height) {
        RenderScript renderScript = RenderScript.create(context);
        // Chroma is half the luma size: 640x480 gives 153600 chroma bytes after 307200 luma bytes,
        // so data needs 460800 bytes.
        chromaSize = width * height / 2;
        buffer = new byte[chromaSize];
        inputAllocation = Allocation.createSized(renderScript, Element.U8(renderScript), chromaSize);
        outputAllocation = Allocation.createSized(renderScript, Element.U8(renderScript), chromaSize);
        script = new ScriptC_NV21toNV12(renderScript);
    }

    public void convert(byte[] data) {
        // chromaSize * 2 equals width * height, the offset where chroma begins.
        System.arraycopy(data, chromaSize * 2, buffer, 0, chromaSize);
        inputAllocation.copyFrom(buffer);
        script.convert(inputAllocation, outputAllocation);
        outputAllocation.copyTo(buffer);
        System.arraycopy(buffer, 0, data, chromaSize * 2, chromaSize);
    }

}
