/*
 * A Toolbar that stretches its action menu across the full toolbar width.
 */
package edu.evralix.android.apps.traveler.ui.view;

import android.content.Context;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class SplitToolbar extends Toolbar
{
	public SplitToolbar(Context context)
	{
		super(context);
	}
	
	public SplitToolbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public SplitToolbar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override public void addView(View view, ViewGroup.LayoutParams params)
	{
		// Only the ActionMenuView is widened, and the width is set before the parent stores the
		// params; other children keep the params they were added with.
		if (view instanceof ActionMenuView)
		{
			params.width = LayoutParams.MATCH_PARENT;
		}
		super.addView(view, params);
	}
}
