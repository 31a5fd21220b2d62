// Stand-in for androidx.fragment.app.FragmentActivity: an activity with one support FragmentManager.
package androidx.fragment.app;

import androidx.activity.ComponentActivity;

public class FragmentActivity extends ComponentActivity {

    private FragmentManager supportFragmentManager;

    public FragmentManager getSupportFragmentManager() {
        if (supportFragmentManager == null) {
            supportFragmentManager = new FragmentManager(this);
        }
        return supportFragmentManager;
    }

    /** Called before a fragment goes into a container view; a subclass may set up its content first. */
    protected void onFragmentContainerNeeded() {
    }
}
