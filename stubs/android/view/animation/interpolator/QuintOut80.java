// Stand-in for Samsung's framework interpolator QuintOut80 (not in the Android SDK): a quintic
// ease-out curve, 1 - (1 - t)^5.
package android.view.animation.interpolator;

import android.view.animation.Interpolator;

public class QuintOut80 implements Interpolator {
    @Override
    public float getInterpolation(float t) {
        float u = 1f - t;
        return 1f - u * u * u * u * u;
    }
}
