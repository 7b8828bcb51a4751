package com.jalnovel.barcode.camera.open;

import android.hardware.Camera;

/**
 * Interface for opening a camera.
 */
public interface OpenCameraInterface {

  /**
   * Opens a camera.
   */
  Camera open();

}
