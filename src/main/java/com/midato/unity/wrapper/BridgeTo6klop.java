/*
 * Exposes static entry points to a native marker-detection library. Each public method forwards to
 * a private native method. initMarkerDetector moves cameraHeight to the last argument and passes
 * the image encoding as its enum ordinal.
 */
package com.midato.unity.wrapper;

import android.content.res.AssetManager;

public class BridgeTo6klop {

  static {
    // Runs once when the class initializes; if the library cannot be loaded, the first use of the
    // class fails with UnsatisfiedLinkError.
    System.loadLibrary("unity_android_camera_sdk");
  }

  public static void initMarkerDetector(
      final AssetManager assetManager,
      int model,
      final int cameraHeight,
      final String midatoAssetName,
      int spinType,
      final boolean minnie100,
      final int minnie100_cam_hfov,
      final int minnie100_cam_vfov,
      final ImageEncoding encoding,
      final long maxAddedLagMs) {
    markerDetectorInit(
        assetManager,
        model,
        midatoAssetName,
        spinType,
        minnie100,
        minnie100_cam_hfov,
        minnie100_cam_vfov,
        encoding.ordinal(),
        maxAddedLagMs,
        cameraHeight);
  }

  public static void selectModel(int model) {
    setModel(model);
  }

  public static void reset() {
    resetDetectors();
  }

  /**
   * Native code receives these constants as ordinals, so inserting or reordering them changes the
   * value it gets, for example YUV is sent as 3.
   */
  public enum ImageEncoding {
    BGR,
    RGB,
    Lab,
    YUV,
    YCbCr_full_NV21,
    YCbCr_full_NV12,
    YCbCr_NV21,
    YCbCr_NV12,
    GRAY;
  }

  private static native void setModel(int id);

  private static native void resetDetectors();

  private static native void markerDetectorInit(
      final AssetManager assetManager,
      int model,
      final String midatoAssetName,
      int spinType,
      final boolean minnie100,
      final int minnie100_cam_hfov,
      final int minnie100_cam_vfov,
      final int encoding,
      final long maxAddedLagMs,
      final int cameraHeight);
}
