/*
 * Holds an overlay's bitmap and two matrices; the matrices are final and handed out by reference,
 * so callers change them in place.
 */
package com.sp999.sticker.model;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * An overlay over the picture. The current matrix places it in the view; the margin matrix is the
 * translation to the shown picture's top-left corner in the view.
 */
public class DraggableBitmap {
	/**
	 * Public and replaced by subclasses after construction.
	 */
	public Bitmap mBitmap;
	private final Matrix currentMatrix = new Matrix();
	private final Matrix marginMatrix = new Matrix();

	public DraggableBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
	}

	public Matrix getCurrentMatrix() {
		return currentMatrix;
	}

	public Matrix getMarginMatrix() {
		return marginMatrix;
	}
}
