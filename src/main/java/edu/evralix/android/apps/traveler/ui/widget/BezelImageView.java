/*
 * Rebuilds a circular clip path each time the view's size changes, and draw wraps all of the
 * view's drawing in that clip.
 */
package edu.evralix.android.apps.traveler.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that draws its image (and background) clipped to the largest circle centred in
 * the view: round thumbnails in lists.
 */
public class BezelImageView extends ImageView {

	private final Path clipPath = new Path();

	public BezelImageView(Context context) {
		super(context);
	}

	public BezelImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BezelImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Reset first so the old circle is removed; a zero width or height leaves the path empty,
		// and draw then skips clipping.
		clipPath.reset();
		if (w > 0 && h > 0) {
			// For example, a 120×80 view gets a circle centred at (60, 40) with radius 40.
			clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
		}
	}

	@Override
	public void draw(Canvas canvas) {
		if (clipPath.isEmpty()) {
			super.draw(canvas);
			return;
		}
		// Saving and restoring to the saved count limits the clip to this view's drawing.
		int saved = canvas.save();
		canvas.clipPath(clipPath);
		super.draw(canvas);
		canvas.restoreToCount(saved);
	}
}
