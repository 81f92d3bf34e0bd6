// Stand-in for the Samsung S Pen SDK (not on these machines; written from its callers): the
// surface a note page is drawn and written on; here a plain SurfaceView.
package com.samsung.android.sdk.pen.engine;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SpenSurfaceView extends SurfaceView {
    public SpenSurfaceView(Context context) {
        super(context);
    }

    public SpenSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
