/*
 * Handles a swipe-dismiss request for a view. When behavior.s accepts the view, it is moved one
 * full width sideways and made fully transparent.
 */
package app.ui.swipe;

import android.view.View;

import com.google.android.material.behavior.SwipeDismissBehavior;

import n1.b0_2;

import o1.j_2;

/**
 * スワイプで閉じる操作を実行し、対象ビューを横方向へずらして透明にする処理です。
 */
public final class SwipeDismissAction implements j_2 {
  public final SwipeDismissBehavior behavior;

  public SwipeDismissAction(SwipeDismissBehavior behavior) {
    this.behavior = behavior;
  }

  @Override
  public final boolean a(View dismiss) {
    boolean isDismissTarget = behavior.s(dismiss);
    if (isDismissTarget) {
      // The layout direction is checked because behavior.d alone does not fix which way counts as
      // left.
      boolean isRTL = b0_2.e_2.d(dismiss) == View.LAYOUT_DIRECTION_RTL;
      // スワイプ方向とレイアウト方向から、左へずらすかどうかを決める
      boolean dismissToLeft = ((behavior.d == 0
          && isRTL)
          || (behavior.d == 1 && !isRTL));
      // A 300 px wide view moves by -300 when dismissed to the left and by +300 otherwise, so it
      // ends up completely outside its old bounds.
      int offset = dismissToLeft ? -dismiss.getWidth() : dismiss.getWidth();

      dismiss.offsetLeftAndRight(offset);
      dismiss.setAlpha(0);
    }
    // If behavior.s rejects the view, nothing is moved and false is returned.
    return isDismissTarget;
  }
}
