package com.midato.unity.stubs;

import android.renderscript.Allocation;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the RenderScript runtime's allocation memory, which Robolectric does not keep:
 * copyFrom keeps a copy of the bytes and copyTo gives them back.
 */
@Implements(Allocation.class)
public class ShadowAllocation {
    private byte[] data = new byte[0];

    @Implementation
    protected void copyFrom(byte[] d) {
        data = d.clone();
    }

    @Implementation
    protected void copyTo(byte[] d) {
        System.arraycopy(data, 0, d, 0, Math.min(data.length, d.length));
    }
}
