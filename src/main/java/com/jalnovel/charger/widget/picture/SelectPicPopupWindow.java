/*
 * The camera and gallery buttons each start another activity for a result; cancel just closes.
 * onActivityResult turns the returned data into a Bitmap, either from the camera's "data" extra or
 * by decoding the picked content URI and cropping it to PICTURE_SIZE. It sets RESULT_OK only when
 * a bitmap exists and finishes in every case, so a failure or cancel leaves the default cancelled
 * result.
 */
package com.jalnovel.charger.widget.picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.jalnovel.charger.R;

import java.io.IOException;
import java.io.InputStream;

/**
 * Takes a photo or picks one from the gallery and returns it as a Bitmap under "bitmap".
 */
public class SelectPicPopupWindow extends Activity implements View.OnClickListener {
	private static final int TAKE_PHOTO = 1;
	private static final int PICK_PHOTO = 2;
	// Gallery pictures are cut down to this square so the result Intent stays small.
	private static final int PICTURE_SIZE = 300;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_pic);
		findViewById(R.id.btnTakePhoto).setOnClickListener(this);
		findViewById(R.id.btnPickPhoto).setOnClickListener(this);
		findViewById(R.id.btnCancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btnTakePhoto) {
			startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PHOTO);
		} else if (v.getId() == R.id.btnPickPhoto) {
			Intent i = new Intent(Intent.ACTION_PICK);
			i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			startActivityForResult(i, PICK_PHOTO);
		} else {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bitmap = null;
		if (resultCode == RESULT_OK && data != null) {
			if (requestCode == TAKE_PHOTO) {
				// Without an output URI, ACTION_IMAGE_CAPTURE returns only a small thumbnail in
				// the "data" extra.
				bitmap = data.getParcelableExtra("data");
			} else if (data.getData() != null) {
				// try-with-resources closes the stream even when decoding fails.
				try (InputStream in = getContentResolver().openInputStream(data.getData())) {
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (bitmap != null) {
					// extractThumbnail scales and centre-crops the picture to the square.
					bitmap = ThumbnailUtils.extractThumbnail(bitmap, PICTURE_SIZE, PICTURE_SIZE);
				}
			}
		}
		if (bitmap != null) {
			setResult(RESULT_OK, new Intent().putExtra("bitmap", bitmap));
		}
		finish();
	}
}
