/*
 * Keeps the list of overlays, draws each with its current matrix over the image, and turns touch
 * events into matrix changes on the active overlay. Every event stores the finger count, centre,
 * spread and angle, and the next move with the same count applies the difference. Layout and
 * adding an overlay refresh every overlay's margin matrix from the rectangle the picture covers.
 */
package com.sp999.sticker.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.sp999.sticker.model.DraggableBitmap;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the picture with text overlays over it. A finger on an overlay makes it the active one;
 * one finger drags it, two fingers scale and rotate it.
 */
public class StickerImageView extends ImageView {
	/**
	 * List order is draw order: later entries are drawn over earlier ones, and the hit test
	 * searches from the end so the topmost wins.
	 */
	private final List<DraggableBitmap> overlays = new ArrayList<DraggableBitmap>();
	/**
	 * Null when the last touch-down hit no overlay; moves then change nothing.
	 */
	private DraggableBitmap active;
	private int lastCount;
	private float lastX, lastY, lastDist, lastAngle;

	public StickerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** The rectangle the shown picture covers, in the view's coordinates. */
	public RectF getInnerBitmapSize() {
		Drawable d = getDrawable();
		// With no drawable the rectangle is empty at the origin plus padding. The image matrix
		// maps drawable pixels into the padded content area, so the padding is added afterwards.
		RectF rect = d == null ? new RectF() : new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		getImageMatrix().mapRect(rect);
		rect.offset(getPaddingLeft(), getPaddingTop());
		return rect;
	}

	public List<DraggableBitmap> getOverlayList() {
		return overlays;
	}

	/** Puts the overlay at the given scale in the middle of the shown picture, as the active one. */
	public void addOverlayBitmap(DraggableBitmap overlay, float scale) {
		RectF rect = getInnerBitmapSize();
		Matrix matrix = overlay.getCurrentMatrix();
		matrix.setScale(scale, scale);
		// For a 400x300 rectangle at the origin and a 100x40 bitmap at scale 1, the overlay starts
		// at (150, 130).
		matrix.postTranslate(rect.centerX() - overlay.mBitmap.getWidth() * scale / 2,
				rect.centerY() - overlay.mBitmap.getHeight() * scale / 2);
		overlays.add(overlay);
		active = overlay;
		updateMargins();
		invalidate();
	}

	/** Mirrors the active overlay left to right about its own middle. */
	public void flipActiveBitmap() {
		if (active != null) {
			// Scaling by -1 about x = width/2 in the bitmap's own space keeps it in place: at
			// scale 1 the translation grows by the width.
			active.getCurrentMatrix().preScale(-1, 1, active.mBitmap.getWidth() / 2f, 0);
		}
	}

	// The shown picture moves when it is fitted, cropped or changed; each overlay's margin follows it.
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateMargins();
	}

	private void updateMargins() {
		RectF rect = getInnerBitmapSize();
		for (DraggableBitmap overlay : overlays) {
			// Left or top is negative when the picture is cropped past the view.
			overlay.getMarginMatrix().setTranslate(rect.left, rect.top);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (DraggableBitmap overlay : overlays) {
			canvas.drawBitmap(overlay.mBitmap, overlay.getCurrentMatrix(), null);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			// A new gesture picks the overlay under the first finger, or none.
			active = overlayAt(event.getX(), event.getY());
		}
		int count = Math.min(event.getPointerCount(), 2);
		float x = event.getX(0), y = event.getY(0), dist = 0, angle = 0;
		if (count == 2) {
			float dx = event.getX(1) - x, dy = event.getY(1) - y;
			dist = (float) Math.hypot(dx, dy);
			angle = (float) Math.toDegrees(Math.atan2(dy, dx));
			// With two fingers, the tracked point is their midpoint.
			x += dx / 2;
			y += dy / 2;
		}
		// A change in finger count only records the new state, so adding or lifting a finger does
		// not make the overlay jump.
		if (action == MotionEvent.ACTION_MOVE && active != null && count == lastCount) {
			Matrix matrix = active.getCurrentMatrix();
			matrix.postTranslate(x - lastX, y - lastY);
			// lastDist > 0 avoids dividing by a zero spread when the two fingers coincide.
			if (count == 2 && lastDist > 0) {
				// Scale and rotation pivot on the midpoint; fingers 10 apart side by side that
				// move to 20 apart one above the other give scale 2 and a 90-degree turn.
				matrix.postScale(dist / lastDist, dist / lastDist, x, y);
				matrix.postRotate(angle - lastAngle, x, y);
			}
			invalidate();
		}
		// Lifting a finger changes the pair that the next move is measured against.
		lastCount = action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP ? 0 : count;
		lastX = x;
		lastY = y;
		lastDist = dist;
		lastAngle = angle;
		// Consuming every event keeps the rest of the gesture coming to this view.
		return true;
	}

	private DraggableBitmap overlayAt(float x, float y) {
		Matrix inverse = new Matrix();
		for (int i = overlays.size() - 1; i >= 0; i--) {
			DraggableBitmap overlay = overlays.get(i);
			float[] point = {x, y};
			overlay.getCurrentMatrix().invert(inverse);
			inverse.mapPoints(point);
			// The touch is mapped back into bitmap pixels, so scaled and turned overlays are
			// hit-tested by their true shape; edges count as inside.
			if (point[0] >= 0 && point[1] >= 0 && point[0] <= overlay.mBitmap.getWidth() && point[1] <= overlay.mBitmap.getHeight()) {
				return overlay;
			}
		}
		return null;
	}
}
