/*
 * Renders the text once into its own ARGB bitmap sized to the measured text, and keeps only that
 * bitmap for dragging.
 */
package com.sp999.sticker.model;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/** An overlay holding text drawn in a font asset and a colour, with a border of another colour. */
public class DraggableText extends DraggableBitmap {
	private final static float TEXT_SIZE = 64;
	private final static float BORDER = 4;

	public DraggableText(Bitmap bitmap, String text, int color, int borderColor, AssetManager mgr, String font) {
		// The bitmap passed in is only held until the text bitmap below replaces it.
		super(bitmap);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTypeface(Typeface.createFromAsset(mgr, font));
		paint.setTextSize(TEXT_SIZE);
		paint.setStrokeWidth(BORDER);
		Paint.FontMetrics fm = paint.getFontMetrics();
		// The border reaches BORDER beyond the glyphs on each side, so an empty text is still a
		// small bitmap.
		mBitmap = Bitmap.createBitmap((int) Math.ceil(paint.measureText(text) + 2 * BORDER),
				(int) Math.ceil(fm.descent - fm.ascent + 2 * BORDER), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mBitmap);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(borderColor);
		// Stroke is drawn first and fill over it, so the fill covers the stroke's inner half and
		// only the outer border shows; the baseline sits BORDER plus the ascent's depth down, e.g.
		// 4 + 60 = 64 for an ascent of -60.
		canvas.drawText(text, BORDER, BORDER - fm.ascent, paint);
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		canvas.drawText(text, BORDER, BORDER - fm.ascent, paint);
	}
}
