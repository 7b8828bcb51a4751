/*
 * Opens the camera in onResume and releases it in onPause, and attaches the preview to the
 * SurfaceView in whichever of onResume and surfaceCreated runs second, tracked by hasSurface. Each
 * preview frame goes to onPreviewFrame, which starts at most one AsyncTask decode at a time and
 * drops the frames that arrive meanwhile. The first decoded code, or the manual button, ends the
 * activity through finishWith with RESULT_OK.
 */
package com.jalnovel.barcode;

import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.jalnovel.barcode.camera.open.OpenCameraManager;
import com.jalnovel.charger.R;

import java.io.IOException;

/**
 * Shows the camera preview and decodes its frames with ZXing, one at a time in the background.
 * A code returns RESULT_OK with its text under "barcode"; the manual button returns "manual" true.
 */
public class CaptureActivity extends AppCompatActivity
    implements SurfaceHolder.Callback, Camera.PreviewCallback {

  /**
   * Shared by every decode task; the decoding flag keeps the tasks from overlapping, and each
   * attempt resets the reader afterwards.
   */
  private final MultiFormatReader reader = new MultiFormatReader();
  private SurfaceHolder holder;
  private boolean hasSurface;
  private Camera camera;
  /**
   * Set when a frame is handed to a decode task and cleared only when that task finds no code;
   * while it is set, new frames are ignored.
   */
  private boolean decoding;

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    setContentView(R.layout.activity_capture);
    holder = ((SurfaceView) findViewById(R.id.previewView)).getHolder();
    holder.addCallback(this);
    findViewById(R.id.btnManual).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finishWith(new Intent().putExtra("manual", true));
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();
    try {
      camera = OpenCameraManager.build().open();
      // Turns only the on-screen preview by 90 degrees; the frame bytes passed to onPreviewFrame
      // keep the sensor's orientation.
      camera.setDisplayOrientation(90);
      if (hasSurface) {
        camera.setPreviewDisplay(holder);
      }
      camera.setPreviewCallback(this);
      // Without a surface yet, surfaceCreated sets it once the preview runs.
      camera.startPreview();
    } catch (Exception e) {
      // Releases a camera that opened but failed later in the setup; after a failed open, camera
      // is still null and this does nothing.
      closeCamera();
      Toast.makeText(this, R.string.capture_camera_error, Toast.LENGTH_LONG).show();
    }
  }

  @Override
  protected void onPause() {
    closeCamera();
    super.onPause();
  }

  /**
   * The preview callback is cleared before stopping so no frame arrives for a camera that is about
   * to be released, and nulling the field keeps surfaceCreated from touching a released camera.
   */
  private void closeCamera() {
    if (camera != null) {
      camera.setPreviewCallback(null);
      camera.stopPreview();
      camera.release();
      camera = null;
    }
  }

  @Override
  public void surfaceCreated(SurfaceHolder surfaceHolder) {
    hasSurface = true;
    if (camera != null) {
      try {
        camera.setPreviewDisplay(surfaceHolder);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
  }

  @Override
  public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    // The display is not detached here; the next surfaceCreated attaches it again if the camera is
    // open by then.
    hasSurface = false;
  }

  @Override
  public void onPreviewFrame(byte[] data, Camera cam) {
    if (decoding) {
      return;
    }
    decoding = true;
    // The preview size is read here and captured as finals because the background task receives
    // only the byte array.
    Camera.Size size = cam.getParameters().getPreviewSize();
    final int width = size.width;
    final int height = size.height;
    new AsyncTask<byte[], Void, Result>() {
      @Override
      protected Result doInBackground(byte[]... frame) {
        // Reads the first width*height bytes as luminance, which is the Y plane at the start of a
        // planar YUV preview frame, over the full frame without mirroring.
        PlanarYUVLuminanceSource source =
            new PlanarYUVLuminanceSource(frame[0], width, height, 0, 0, width, height, false);
        try {
          return reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (NotFoundException e) {
          // No code in this frame; returning null lets onPostExecute reopen decoding for a later
          // frame.
          return null;
        } finally {
          reader.reset();
        }
      }

      @Override
      protected void onPostExecute(Result result) {
        if (result != null) {
          // The first code found ends the screen, and decoding stays true so no later frame starts
          // another task.
          finishWith(new Intent().putExtra("barcode", result.getText()));
        } else {
          decoding = false;
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
  }

  private void finishWith(Intent data) {
    setResult(RESULT_OK, data);
    finish();
  }

}
