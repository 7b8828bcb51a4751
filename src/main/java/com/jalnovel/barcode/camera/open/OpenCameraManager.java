package com.jalnovel.barcode.camera.open;

/**
 * Hands out the package's DefaultOpenCameraInterface to callers outside this package.
 */
public final class OpenCameraManager {

  private OpenCameraManager() {
  }

  public static OpenCameraInterface build() {
    return new DefaultOpenCameraInterface();
  }

}
