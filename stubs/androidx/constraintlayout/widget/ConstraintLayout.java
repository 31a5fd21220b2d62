// Stand-in for androidx.constraintlayout.widget.ConstraintLayout: a RelativeLayout (layouts place
// its children with RelativeLayout attributes).
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Extends RelativeLayout, so layout_constraint attributes have no effect here; the library class
 * extends ViewGroup and solves those constraints.
 */
public class ConstraintLayout extends RelativeLayout {

    public ConstraintLayout(Context context) {
        super(context);
    }

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
