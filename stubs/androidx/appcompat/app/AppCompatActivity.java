// Stand-in for androidx.appcompat.app.AppCompatActivity. Like AppCompat, the app bar stays when the
// code asks the framework window for FEATURE_NO_TITLE while the theme has an action bar: the
// activity then puts its own Toolbar above the content and uses it as the action bar.
package androidx.appcompat.app;

import android.content.res.TypedArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toolbar;

import androidx.fragment.app.FragmentActivity;

public class AppCompatActivity extends FragmentActivity {

    private ActionBar supportActionBar;
    private ViewGroup contentFrame;
    private boolean subDecorChecked = false;

    /**
     * Reads the framework windowNoTitle and windowActionBar attributes, where AppCompat reads its
     * own theme attributes of the same names.
     */
    private boolean themeHasActionBar() {
        // attributes in ascending id order
        TypedArray a = obtainStyledAttributes(new int[] {android.R.attr.windowNoTitle, android.R.attr.windowActionBar});
        // A theme that sets neither attribute gives a bar here, while AppCompat throws
        // IllegalStateException when the theme lacks its windowActionBar attribute.
        boolean hasBar = !a.getBoolean(0, false) && a.getBoolean(1, true);
        a.recycle();
        return hasBar;
    }

    private void ensureSubDecor() {
        if (subDecorChecked) {
            return;
        }
        subDecorChecked = true;
        Window window = getWindow();
        // The window takes its features from the theme when its decor is made, so make it first.
        window.getDecorView();
        if (window.hasFeature(Window.FEATURE_ACTION_BAR) || !themeHasActionBar()) {
            return;
        }
        ViewGroup windowContent = (ViewGroup) window.findViewById(android.R.id.content);
        LinearLayout subDecor = new LinearLayout(this);
        subDecor.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        TypedValue value = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            toolbar.setMinimumHeight(TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics()));
        }
        if (getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)) {
            toolbar.setBackgroundColor(value.data);
        }
        subDecor.addView(toolbar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        FrameLayout content = new FrameLayout(this);
        subDecor.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        while (windowContent.getChildCount() > 0) {
            View child = windowContent.getChildAt(0);
            windowContent.removeViewAt(0);
            content.addView(child);
        }
        // The content id moves to the frame under the bar, so fragments put into android.R.id.content land there.
        windowContent.setId(View.NO_ID);
        content.setId(android.R.id.content);
        windowContent.addView(subDecor, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        contentFrame = content;
        // The framework Toolbar becomes the bar through Activity.setActionBar, not through
        // AppCompat's setSupportActionBar and its own Toolbar action bar.
        setActionBar(toolbar);
    }

    public ActionBar getSupportActionBar() {
        ensureSubDecor();
        android.app.ActionBar bar = getActionBar();
        if (bar == null) {
            return null;
        }
        if (supportActionBar == null || supportActionBar.bar != bar) {
            supportActionBar = new ActionBar(bar);
        }
        return supportActionBar;
    }

    @Override
    protected void onFragmentContainerNeeded() {
        ensureSubDecor();
    }

    @Override
    public void setContentView(int layoutResID) {
        ensureSubDecor();
        if (contentFrame == null) {
            super.setContentView(layoutResID);
            return;
        }
        contentFrame.removeAllViews();
        getLayoutInflater().inflate(layoutResID, contentFrame);
        onContentChanged();
    }

    @Override
    public void setContentView(View view) {
        setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        ensureSubDecor();
        if (contentFrame == null) {
            super.setContentView(view, params);
            return;
        }
        contentFrame.removeAllViews();
        contentFrame.addView(view, params);
        onContentChanged();
    }

    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        ensureSubDecor();
        if (contentFrame == null) {
            super.addContentView(view, params);
            return;
        }
        contentFrame.addView(view, params);
        onContentChanged();
    }

    @Override
    protected void onPostCreate(android.os.Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ensureSubDecor();
    }

    /** Called when the user picks Up in the action bar; navigates to the declared parent activity. */
    public boolean onSupportNavigateUp() {
        // Uses the framework Activity.onNavigateUp, while AppCompat builds the parent intent
        // itself and either rebuilds the task with TaskStackBuilder or calls supportNavigateUpTo.
        return super.onNavigateUp();
    }

    @Override
    public boolean onNavigateUp() {
        return onSupportNavigateUp();
    }
}
