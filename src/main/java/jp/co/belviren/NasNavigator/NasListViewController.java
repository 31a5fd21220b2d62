/*
 * Keeps the NAS list on screen: fills the adapter, adjusts padding while busy, and turns a tapped
 * row into either the NAS menu or the password dialog. A tap first goes through the host's
 * ReloadListener; the dialog is then shown on the weakly held activity. After a login,
 * updateNasInfo swaps the matching row and opens the menu through the activity's resultLauncher.
 * The static methods reach the activity only through the static context, so a NasNavigatorActivity
 * must have built a controller before they run.
 */
package jp.co.belviren.NasNavigator;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.dialog.NasListAdapter;
import app.dialog.NasSettings;
import app.dialog.PasswordAuthDialog;

import app.update.PreferenceUpdateController;

/**
 * Drives the NAS list. context is static and is overwritten by each new instance.
 * startPreferenceActivity casts it to NasNavigatorActivity, so that activity must be the context
 * passed in.
 */
public final class NasListViewController {
    /**
     * Shared by all instances; before any controller is built it is null, and the static methods
     * then throw a NullPointerException.
     */
    public static Context context = null;

    /**
     * A RefreshListener calls this with true on a swipe. A row tap casts it to
     * NasNavigatorActivity.ReloadListener, so it must be that type.
     */
    public ReloadRequestListener reloadListener;

    public PreferenceUpdateController updateController;

    public interface ReloadRequestListener {
        void onRefreshRequested(boolean reload);
    }

    /**
     * On each tap, the host's onRefreshRequested gets false first. The row's object is then taken
     * from nasList by position, so position must lie inside the list.
     */
    public final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((NasNavigatorActivity.ReloadListener) reloadListener).onRefreshRequested(false);

            // NAS item select
            NasSettings nasInfo = (NasSettings) adapter.nasList.get(position);
            NasNavigatorActivity.ReloadListener activHost = (NasNavigatorActivity.ReloadListener) reloadListener;
            NasNavigatorActivity activ = (NasNavigatorActivity) context;
            // Debug-mode entries open the preference screen with enabled cleared. Others open the
            // password dialog with the MAC, NAS info and layout id.
            if (nasInfo.isDifferentIPSegment) {
                // show preference setting
                nasInfo.enabled = false;
                // enabled is cleared on the very object the adapter holds, so the row keeps that
                // change after the menu opens.
                NasListViewController.startPreferenceActivity(nasInfo);
            } else {
                AppCompatActivity activity = activHost.activityRef.get();
                // The reference is weak. If the activity is gone, no dialog is shown, but the list
                // is still disabled below.
                if (activity != null) {
                    // The activity's own macAddress goes under MAC; the NAS's address travels
                    // inside NAS_INFO.
                    String mac = activ.macAddress;
                    PasswordAuthDialog dialog = new PasswordAuthDialog();
                    Bundle args = new Bundle();
                    args.putString("MAC", mac);
                    args.putSerializable("NAS_INFO", nasInfo);
                    args.putInt("View_ID", R.layout.main);
                    dialog.setArguments(args);
                    dialog.show(((NasNavigatorActivity) context).getSupportFragmentManager(), "NasNavigatorActivity");
                }
            }
            // block repeated taps for a second
            listView.setEnabled(false);
            // Runs on the main thread after 1000 ms; if the view is never detached, the list
            // always comes back enabled.
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setEnabled(true);
                }
            }, 1000L);
        }
    }

    public SwipeRefreshLayout swipeRefreshLayout;
    public ListView listView;
    public NasListAdapter adapter;
    public nas.image.ImageManager imageManager;

    public NasListViewController(Context context) {
        NasListViewController.context = context;
    }

    /**
     * With settings on, the list gets 200 px top padding. With clipToPadding off, items can scroll
     * into that padding. Turning settings off also stops the refresh indicator.
     */
    public void setBusy(boolean settings) {
        // Both branches turn clipToPadding off; only the top padding and the refresh indicator
        // differ.
        if (settings) {
            this.listView.setPadding(0, 200, 0, 0);
            this.listView.setClipToPadding(false);
        } else {
            this.listView.setPadding(0, 0, 0, 0);
            this.listView.setClipToPadding(false);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Replaces the whole list and redraws. An empty list clears it.
     */
    public void setNasInfoList(ArrayList<NasSettings> nasSettingItems) {
        // The argument must not be adapter.nasList itself, or clear would empty it before addAll
        // copies it.
        this.adapter.nasList.clear();
        this.adapter.nasList.addAll(nasSettingItems);
        this.adapter.notifyDataSetChanged();
    }

    /**
     * The result comes back through resultLauncher on NasNavigatorActivity.
     */
    public static void startPreferenceActivity(NasSettings nasInfo) {
        // Uses whichever context the last constructed controller stored.
        Log.d("NASNavigatorA[ViewController]", "onNasCommanderFinish : " + NasListViewController.context.getPackageName());
        final Intent intent = new Intent(NasListViewController.context.getApplicationContext(), NasNavigatorPreferenceActivity.class);
        // Under the NAS_INFO key the launched screen finds the entry, as LoginJobTest reads it
        // back.
        intent.putExtra("NAS_INFO", nasInfo);
        ((NasNavigatorActivity) NasListViewController.context).resultLauncher.launch(intent);
    }

    /**
     * After a login the row with the same MAC address takes the logged-in entry,
     * then the NAS menu opens for it.
     */
    public static void updateNasInfo(NasSettings nasInfo) {
        // Static, so it works on the activity's current viewController's adapter, not on any
        // particular instance.
        NasListAdapter adapter = ((NasNavigatorActivity) NasListViewController.context).viewController.adapter;
        for (int i = 0; i < adapter.nasList.size(); i++) {
            // Every row with an equal MAC is replaced, not just the first. A row with a null
            // macAddress throws here. If no row matches, the list is unchanged but the menu still
            // opens.
            if (((NasSettings) adapter.nasList.get(i)).macAddress.equals(nasInfo.macAddress)) {
                adapter.nasList.set(i, nasInfo);
            }
        }
        adapter.notifyDataSetChanged();
        startPreferenceActivity(nasInfo);
    }
}
