/*
 * A ViewPager whose page-change scroll animations can be slowed down or sped up by a factor. Both
 * constructors swap the pager's private scroller for a DurationScroller through reflection, and
 * setScrollDurationFactor then updates that scroller's factor.
 */
package edu.evralix.android.apps.traveler.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

public class MediaSlideshowPager extends ViewPager
{
	private DurationScroller mScroller = null;
	
	
	public MediaSlideshowPager(Context context)
	{
		super(context);
		postInitViewPager();
	}
	
	public MediaSlideshowPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		postInitViewPager();
	}
	
	
	private void postInitViewPager()
	{
		try
		{
			// Replace the pager's scroller through reflection so that the scroll duration can be scaled
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			
			// sInterpolator is static, so it is read with a null receiver; reusing it keeps the
			// pager's easing curve and changes only the duration.
			mScroller = new DurationScroller(getContext(), (Interpolator)interpolator.get(null));
			scroller.set(this, mScroller);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	
	public void setScrollDurationFactor(double scrollFactor) {
		mScroller.setDurationFactor(scrollFactor);
	}
	
	
	public class DurationScroller extends Scroller
	{
		private double durationFactor = 1;
		
		
		public DurationScroller(Context context, Interpolator interpolator)
		{
			super(context, interpolator);
		}
		
		public void setDurationFactor(double scrollFactor)
		{
			durationFactor = scrollFactor;
		}
		
		/**
		 * Scales every requested duration, so 250 ms with a factor of 2.0 becomes 500 ms; the int
		 * cast drops any fraction.
		 */
		@Override public void startScroll(int startX, int startY, int dx, int dy, int duration)
		{
			super.startScroll(startX, startY, dx, dy, (int)(duration * durationFactor));
		}
		
	}
}
