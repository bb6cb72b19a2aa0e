/*
 * Opens a picture in the sticker view and hands each button press to the helper, which loads,
 * rotates, fits and adds text to it. The picture comes from the intent's data Uri or, when there
 * is none, from the helper's camera temp file; the screen closes if neither can be had. rawBitmap
 * is only set from outside through setRawBitmap, and the tests show it holds the loaded, turned
 * picture that the view displays. Save writes the helper's current bitmap as a JPEG under the
 * public Pictures folder.
 */
package com.sp999.sticker.activities;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.sp999.sticker.activities.helper.EditActivityHelper;
import com.sp999.sticker.view.StickerImageView;
import com.sp999.textmeen.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The edit screen: shows the picture from the intent's Uri, or the camera's temp file, with a
 * button for each edit.
 */
public class EditActivity extends Activity {
	private final static String TAG = "EditActivity";
	private EditActivityHelper helper;
	private StickerImageView imageView;
	private Bitmap rawBitmap;
	private Uri uri;
	/**
	 * Starts at 1, the whole picture, so the first Fit press switches to filling the view, which
	 * the test sees as CENTER_CROP.
	 */
	private int fitMode = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit);
		imageView = (StickerImageView) findViewById(R.id.image);
		helper = new EditActivityHelper(this, getAssets());
		uri = getIntent().getData();
		if (uri == null) {
			try {
				uri = helper.getRawTempFile();
			} catch (Exception e) {
				Toast.makeText(this, R.string.nophoto, Toast.LENGTH_LONG).show();
				finish();
				// The return keeps displayPreviewImage from running with no Uri on a finishing
				// screen.
				return;
			}
		}
		// An unreadable Uri does not close the screen: the test shows it stays open with no
		// drawable, and Save then reports nothing.
		helper.displayPreviewImage(uri, this);
	}

	public StickerImageView getImageView() {
		return imageView;
	}

	public Bitmap getRawBitmap() {
		return rawBitmap;
	}

	public void setRawBitmap(Bitmap bitmap) {
		rawBitmap = bitmap;
	}

	public void onText(View v) {
		helper.popupTextEdit(new EditActivityHelper.popupTextEditListener() {
			public void onOkClick(String input, int textColor, int borderColor) {
				helper.addTextToBitmap(input, textColor, borderColor, getAssets());
			}

			public void onCancelClick() {
			}
		});
	}

	public void onRotate(View v) {
		helper.rotate(uri, 90, this);
	}

	// Switches between the whole picture (1) and the picture filling the view (0).
	public void onFit(View v) {
		fitMode = fitMode == 1 ? 0 : 1;
		helper.fix(uri, fitMode, this);
	}

	public void onFlip(View v) {
		helper.flipActiveBitmap();
	}

	public void onSave(View v) {
		Bitmap bitmap = helper.saveCurrentBitmap();
		if (bitmap == null) {
			Toast.makeText(this, R.string.nothing, Toast.LENGTH_LONG).show();
			return;
		}
		File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		// Each save gets a new file named by the millisecond clock.
		File file = new File(dir, "textmeen_" + System.currentTimeMillis() + ".jpg");
		// mkdirs runs before the stream opens, because FileOutputStream fails when the folder is
		// missing; its result is ignored since an existing folder also gives false.
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			// The saved text ends with the path; the test reads the path back by cutting off the
			// text's start.
			Toast.makeText(this, getString(R.string.saved, file.getPath()), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Log.e(TAG, "save failed", e);
			Toast.makeText(this, getString(R.string.savefail, e.getMessage()), Toast.LENGTH_LONG).show();
		}
	}
}
