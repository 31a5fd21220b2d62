/*
 * Serves as both the swipe-to-refresh listener and the login fragment-result listener, keeping one
 * untyped target that each callback casts to the type it needs. The constructor chosen therefore
 * decides which callback may be used: onRefresh needs a controller, onFragmentResult an activity.
 */
package app.refresh;

import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.FragmentResultListener;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import jp.co.belviren.NasNavigator.NasListViewController;
import jp.co.belviren.NasNavigator.NasNavigatorActivity;

/**
 * Two jobs under one name: for the list controller, a pull-to-refresh re-scan; for the activity,
 * the "AuthResult" fragment result that the password dialog sends after a login.
 */
public final class RefreshListener implements SwipeRefreshLayout.OnRefreshListener, FragmentResultListener {
    /**
     * Holds whichever object the constructor got; a callback used with the other kind of target
     * fails with a ClassCastException.
     */
    public final Object target;

    public RefreshListener(NasListViewController controller) {
        this.target = controller;
    }

    public RefreshListener(NasNavigatorActivity activity) {
        this.target = activity;
    }

    @Override
    public final void onRefresh() {
        // A swipe passes true to the controller's reload listener, where a row tap passes false.
        Log.d("NASNavigatorA[ViewController]", "swipe refresh");
        ((NasListViewController) target).reloadListener.onRefreshRequested(true);
    }

    @Override
    public final void onFragmentResult(String requestKey, Bundle result) {
        // The request key is not checked, so every result delivered to this listener is applied as
        // a login result.
        NasNavigatorActivity.applyLoginResult((NasNavigatorActivity) target, result);
    }
}
