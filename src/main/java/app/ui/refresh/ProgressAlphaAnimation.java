/*
 * Animates the alpha of the refresh layout's D member from startAlpha to endAlpha, with the value
 * following the animation's interpolated time from 0 to 1.
 */
package app.ui.refresh;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

public final class ProgressAlphaAnimation extends Animation {
  public final SwipeRefreshLayout layout;
  public final int startAlpha;
  public final int endAlpha;

  public ProgressAlphaAnimation(SwipeRefreshLayout layout, int startAlpha, int endAlpha) {
    super();
    this.layout = layout;
    this.startAlpha = startAlpha;
    this.endAlpha = endAlpha;
  }

  @Override
  public final void applyTransformation(float interpolatedTime, Transformation t) {
    // The alpha moves in a straight line and is truncated to an int. For example, start 76, end
    // 255 and time 0.5 give 76 + 179 * 0.5 = 165.5, which is set as 165.
    layout.D.setAlpha((int)(startAlpha + ((endAlpha - startAlpha) * interpolatedTime)));
  }
}
