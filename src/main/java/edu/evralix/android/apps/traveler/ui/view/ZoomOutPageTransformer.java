/*
 * A page transformer that shrinks and fades pages as they move away from the centre of a
 * ViewPager. Each call first resets the page and cancels the pager's own horizontal offset, then
 * applies the zoom to pages within one page width of the centre.
 */
package edu.evralix.android.apps.traveler.ui.view;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ZoomOutPageTransformer implements ViewPager.PageTransformer
{
	private static final float MIN_SCALE = 0.85f;
	private static final float MIN_ALPHA = 0.5f;


	@Override
	public void transformPage(View view, float position)
	{
		applyBaseTransform(view, position);
		applyZoomEffect(view, position);
	}

	protected void applyZoomEffect(View view, float position)
	{
		int pageHeight = view.getHeight();

		if (position >= -1 && position <= 1)
		{
			// At position 0.1 the scale is 0.9 and the alpha is 0.5 + 0.05 / 0.15 × 0.5 ≈ 0.67;
			// from |position| 0.15 outward, the scale stays at 0.85 and the alpha at 0.5.
			float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
			float vertMargin = pageHeight * (1 - scaleFactor) / 2;
			float horzMargin = view.getWidth() * (1 - scaleFactor) / 2;

			// Center vertically
			view.setPivotY(0.5f * pageHeight);
			view.setPivotX(0.5f * view.getWidth());

			// Pulls the shrunken page back toward the centre. With width 1000, height 1600 and
			// scale 0.85, the margins are 75 and 120, so a page at position 0.5 moves by -75 + 60
			// = -15.
			if (position < 0)
			{
				view.setTranslationX(horzMargin - vertMargin / 2);
			}
			else
			{
				view.setTranslationX(-horzMargin + vertMargin / 2);
			}

			// Scale the page down (between MIN_SCALE and 1)
			view.setScaleX(scaleFactor);
			view.setScaleY(scaleFactor);

			// Fade the page relative to its size.
			view.setAlpha(MIN_ALPHA +
				(scaleFactor - MIN_SCALE) /
					(1 - MIN_SCALE) * (1 - MIN_ALPHA));
		}
	}

	protected boolean isTranslationSuppressed()
	{
		return false;
	}

	protected void applyBaseTransform(View view, float position)
	{
		final float width = view.getWidth();

		view.setRotationX(0);
		view.setRotationY(0);
		view.setRotation(0);
		view.setScaleX(1);
		view.setScaleY(1);
		view.setPivotX(0);
		view.setPivotY(0);
		view.setTranslationY(0);
		// Cancels the pager's own scrolling so the page stays in place; applyZoomEffect replaces
		// this value for positions from -1 to 1.
		view.setTranslationX(isTranslationSuppressed() ? 0 : -width * position);

		if (!shouldDisableOffscreen())
		{
			view.setEnabled(true);
			view.setAlpha(1f);
			return;
		}

		// Hide pages that are fully off-screen
		view.setAlpha((position <= -1f || position >= 1f) ? 0f : 1f);
		view.setEnabled(false);
	}

	private boolean shouldDisableOffscreen()
	{
		return true;
	}
}
