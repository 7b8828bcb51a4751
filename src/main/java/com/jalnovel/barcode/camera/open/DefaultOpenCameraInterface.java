package com.jalnovel.barcode.camera.open;

import android.hardware.Camera;

/**
 * The default way of getting a camera through the open camera interface.
 */
final class DefaultOpenCameraInterface implements OpenCameraInterface {

  @Override
  public Camera open() {
    return Camera.open();
  }

}
