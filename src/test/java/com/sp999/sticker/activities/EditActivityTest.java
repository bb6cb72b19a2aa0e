/*
 * Robolectric tests that drive the edit screen through intents, button clicks, the add-text dialog
 * and made-up touch events, then check the raw bitmap, the view's scale type, overlay matrices and
 * the saved file. Helpers write JPEG files with a chosen EXIF orientation and idle the main looper
 * after each action, so work the screen posted has run before the asserts.
 */
package com.sp999.sticker.activities;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sp999.sticker.model.DraggableBitmap;
import com.sp999.textmeen.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {

	/**
	 * ImageIO writes an all-black RGB JPEG; ExifInterface then rewrites the file with the
	 * orientation tag.
	 */
	private static File picture(File file, int width, int height, int orientation) throws Exception {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		ExifInterface exif = new ExifInterface(file.getPath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
		exif.saveAttributes();
		return file;
	}

	private static EditActivity start(File file) {
		// A null file leaves the intent without data, which sends the screen down the camera
		// temp-file path.
		Intent intent = new Intent().setData(file == null ? null : Uri.fromFile(file));
		EditActivity act = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
		// Idling runs whatever the activity posted to the main looper while setting up.
		shadowOf(Looper.getMainLooper()).idle();
		return act;
	}

	private static EditActivity startOnPicture() throws Exception {
		return start(picture(File.createTempFile("pic", ".jpg"), 400, 300, ExifInterface.ORIENTATION_NORMAL));
	}

	private static void click(EditActivity act, int id) {
		act.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the text into the add-text dialog and presses the given button: Add or Cancel. */
	private static DraggableBitmap addText(EditActivity act, String text, int button) {
		click(act, R.id.text);
		// The dialog's view is taken as a LinearLayout whose second child is the text field, so a
		// change to that layout breaks this helper.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).setText(text);
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<DraggableBitmap> list = act.getImageView().getOverlayList();
		// The newest overlay, or null when none was ever added.
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	private static float value(Matrix matrix, int index) {
		float[] values = new float[9];
		matrix.getValues(values);
		// index is one of Matrix's positions such as MSCALE_X or MTRANS_X in the nine values.
		return values[index];
	}

	private static void touch(EditActivity act, int action, float... xy) {
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < coords.length; i++) {
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Pointer ids 0 and 1 cover one or two coordinates; the trailing arguments set meta state
		// 0, precision 1 and 1, and zero device, edge flags, source and flags.
		act.getImageView().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, coords.length, new int[] {0, 1}, coords, 0, 1, 1, 0, 0, 0, 0));
	}

	@Test
	public void opensPictureSampledAndUpright() throws Exception {
		// On the test screen 3000x1000 is sampled by 4 to 750x250, then turned 90 degrees to
		// 250x750.
		EditActivity act = start(picture(File.createTempFile("pic", ".jpg"), 3000, 1000, ExifInterface.ORIENTATION_ROTATE_90));
		Bitmap raw = act.getRawBitmap();
		assertEquals(250, raw.getWidth());
		assertEquals(750, raw.getHeight());
		assertSame(raw, ((BitmapDrawable) act.getImageView().getDrawable()).getBitmap());
	}

	@Test
	public void unreadablePictureLeavesScreenAndNothingToSave() {
		// A path with no file keeps the screen open without a picture.
		EditActivity act = start(new File("/nonexistent.jpg"));
		assertNull(act.getImageView().getDrawable());
		click(act, R.id.save);
		assertEquals(act.getString(R.string.nothing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void opensCameraPhotoOrClosesWithoutIt() throws Exception {
		EditActivity act = start(null);
		assertTrue(act.isFinishing());
		assertEquals(act.getString(R.string.nophoto), ShadowToast.getTextOfLatestToast());
		// After the first start closes for lack of a temp file, writing tmp_file.jpg lets the next
		// start open it.
		picture(new File(Environment.getExternalStorageDirectory(), "tmp_file.jpg"), 200, 100, ExifInterface.ORIENTATION_NORMAL);
		assertEquals(200, start(null).getRawBitmap().getWidth());
	}

	@Test
	public void fitSwitchesBetweenCropAndWhole() throws Exception {
		EditActivity act = startOnPicture();
		// The first press flips fitMode from 1 to 0, which shows as CENTER_CROP.
		click(act, R.id.fit);
		assertEquals(ImageView.ScaleType.CENTER_CROP, act.getImageView().getScaleType());
		click(act, R.id.fit);
		assertEquals(ImageView.ScaleType.CENTER_INSIDE, act.getImageView().getScaleType());
	}

	@Test
	public void rotateTurnsRawPicture() throws Exception {
		EditActivity act = startOnPicture();
		click(act, R.id.rotate);
		// 400x300 turned 90 degrees is 300 wide.
		assertEquals(300, act.getRawBitmap().getWidth());
		assertSame(act.getRawBitmap(), ((BitmapDrawable) act.getImageView().getDrawable()).getBitmap());
	}

	@Test
	public void addTextAddsOverlayAndCancelAddsNothing() throws Exception {
		EditActivity act = startOnPicture();
		// Cancel adds no overlay, so the list is still empty and addText returns null.
		assertNull(addText(act, "ignored", AlertDialog.BUTTON_NEGATIVE));
		assertTrue(addText(act, "Hello", AlertDialog.BUTTON_POSITIVE).mBitmap.getWidth() > 5);
		// Empty text still gets a bitmap the size of its border; the count is 2 because Cancel
		// added none.
		assertNotNull(addText(act, "", AlertDialog.BUTTON_POSITIVE).mBitmap);
		assertEquals(2, act.getImageView().getOverlayList().size());
	}

	@Test
	public void touchDragsScalesAndRotatesTheOverlayUnderTheFinger() throws Exception {
		EditActivity act = startOnPicture();
		DraggableBitmap first = addText(act, "one", AlertDialog.BUTTON_POSITIVE);
		addText(act, "two", AlertDialog.BUTTON_POSITIVE);
		// Both overlays start centred on the same spot; moving the first 100 down puts it clear of
		// the second, which is drawn on top and would win the hit test.
		first.getCurrentMatrix().postTranslate(0, 100);
		// The touch point lies 2 pixels right of and below the first overlay's top-left corner.
		float x = value(first.getCurrentMatrix(), Matrix.MTRANS_X), y = value(first.getCurrentMatrix(), Matrix.MTRANS_Y) + 2;
		touch(act, MotionEvent.ACTION_DOWN, x + 2, y);
		touch(act, MotionEvent.ACTION_MOVE, x + 32, y);
		// One finger moving 30 to the right adds 30 to the overlay's translation.
		assertEquals(x + 30, value(first.getCurrentMatrix(), Matrix.MTRANS_X), 0.01);
		// The second finger's down only records the pair: midpoint x+37, spread 10, angle 0.
		touch(act, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x + 32, y, x + 42, y);
		// Fingers 20 apart straight down double the spread and add 90 degrees, so cos 90 times 2
		// leaves MSCALE_X at 0 and sin 90 times 2 puts MSKEW_Y at 2.
		touch(act, MotionEvent.ACTION_MOVE, x + 32, y, x + 32, y + 20);
		assertEquals(0, value(first.getCurrentMatrix(), Matrix.MSCALE_X), 0.01);
		assertEquals(2, value(first.getCurrentMatrix(), Matrix.MSKEW_Y), 0.01);
	}

	@Test
	public void flipMirrorsActiveOverlayInPlace() throws Exception {
		EditActivity act = startOnPicture();
		DraggableBitmap text = addText(act, "Hello", AlertDialog.BUTTON_POSITIVE);
		float x = value(text.getCurrentMatrix(), Matrix.MTRANS_X);
		click(act, R.id.flip);
		assertEquals(-1, value(text.getCurrentMatrix(), Matrix.MSCALE_X), 0.01);
		// Mirroring about the middle moves the origin to the right edge, one width along.
		assertEquals(x + text.mBitmap.getWidth(), value(text.getCurrentMatrix(), Matrix.MTRANS_X), 0.01);
	}

	@Test
	public void saveWritesFullSizeJpegWithMarginFollowingCrop() throws Exception {
		EditActivity act = startOnPicture();
		DraggableBitmap text = addText(act, "Hello", AlertDialog.BUTTON_POSITIVE);
		// Crop makes the picture fill the view, pushing its left edge off screen.
		click(act, R.id.fit);
		float left = act.getImageView().getInnerBitmapSize().left;
		assertTrue(left < 0);
		// onLayout carried the new left edge into the overlay's margin.
		assertEquals(left, value(text.getMarginMatrix(), Matrix.MTRANS_X), 0.01);
		click(act, R.id.save);
		// The path is whatever follows the start of the saved text.
		String path = ShadowToast.getTextOfLatestToast().substring(act.getString(R.string.saved, "").length());
		assertTrue(path.startsWith(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getPath()));
		// The file holds the 400-pixel raw picture, not the size shown in the view.
		assertEquals(400, BitmapFactory.decodeFile(path).getWidth());
	}
}
