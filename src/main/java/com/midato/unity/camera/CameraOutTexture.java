/*
 * Allocates one GL texture when constructed and later overwrites its whole image with RGBA bytes.
 * Both steps make GLES20 calls, so they need a current GL context on the calling thread, and each
 * leaves the texture bound to GL_TEXTURE_2D.
 */
package com.midato.unity.camera;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

/**
 * One RGBA texture of the camera's size, read by Unity through its id.
 */
public class CameraOutTexture {
    private final int id;
    private final int width;
    private final int height;

    CameraOutTexture(int width, int height) {
        this.width = width;
        this.height = height;
        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        id = textures[0];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Passing null reserves width x height RGBA storage with no data, so upload can replace it
        // with glTexSubImage2D at the same size.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    public int getId() {
        return id;
    }

    /**
     * The size comes from the constructor, so rgba must hold at least width*height*4 bytes in row
     * order.
     */
    void upload(byte[] rgba) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id);
        GLES20.glTexSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, width, height,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(rgba));
    }
}
