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
 * Drives the NAS list. appContext is static and is overwritten by each new instance.
 * startPreferenceActivity casts it to NasNavigatorActivity, so that activity must be the context
 * passed in.
 */
public final class NasViewController {
    public static Context appContext = null;

    public ActivityHost host;

    public PreferenceUpdateController autoUpdateManager;

    public interface ActivityHost {
    }

    public final class ItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            ((NasNavigatorActivity.ReloadListener) host).onRefreshRequested(false);

            // NAS item select
            NasSettings nasInfo = (NasSettings) listAdapter.nasList.get(position);
            NasNavigatorActivity.ReloadListener activHost = (NasNavigatorActivity.ReloadListener) host;
            NasNavigatorActivity activ = activHost.outerActivity;
            // Debug-mode entries open the preference screen with enabled cleared. Others open the
            // password dialog with the MAC, NAS info and layout id.
            if (nasInfo.debugMode) {
                // show preference setting
                nasInfo.enabled = false;
                NasViewController.startPreferenceActivity(nasInfo);
            } else {
                AppCompatActivity activity = (AppCompatActivity) activHost.activityRef.get();
                // The reference is weak. If the activity is gone, no dialog is shown, but the list
                // is still disabled below.
                if (activity != null) {
                    String mac = activ.macAddress;
                    PasswordAuthDialog dialog = new PasswordAuthDialog();
                    Bundle args = new Bundle();
                    args.putString("MAC", mac);
                    args.putSerializable("NAS_INFO", nasInfo);
                    args.putInt("View_ID", R.layout.main);
                    dialog.S(args);
                    dialog.Z(((NasNavigatorActivity.ReloadListener) host).outerActivity.E(), "NasNavigatorActivity");
                }
            }
            // block repeated taps for a second
            listView.setEnabled(false);
            listView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    listView.setEnabled(true);
                }
            }, 1000L);
        }
    }

    public SwipeRefreshLayout refreshLayout;
    public ListView listView;
    public NasListAdapter listAdapter;
    public nas.image.ImageManager activityRegistry;

    public NasViewController(Context context) {
        appContext = context;
    }

    /**
     * With settings on, the list gets 200 px top padding. With clipToPadding off, items can scroll
     * into that padding. Turning settings off also stops the refresh indicator.
     */
    public void updateListLayout(boolean settings) {
        if (settings) {
            this.listView.setPadding(0, 200, 0, 0);
            this.listView.setClipToPadding(false);
        } else {
            this.listView.setPadding(0, 0, 0, 0);
            this.listView.setClipToPadding(false);
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Replaces the whole list and redraws. An empty list clears it.
     */
    public void setItems(ArrayList<NasSettings> nasSettingItems) {
        this.listAdapter.nasList.clear();
        this.listAdapter.nasList.addAll(nasSettingItems);
        this.listAdapter.notifyDataSetChanged();
    }

    /**
     * The result comes back through resultLauncher on NasNavigatorActivity.
     */
    public static void startPreferenceActivity(NasSettings nasInfo) {
        Log.d("NASNavigatorA[ViewController]", "onNasCommanderFinish : " + NasViewController.appContext.getPackageName());
        final Intent intent = new Intent(NasViewController.appContext.getApplicationContext(), NasNavigatorPreferenceActivity.class);
        intent.putExtra("NAS_INFO", nasInfo);
        ((NasNavigatorActivity) NasViewController.appContext).resultLauncher.a(intent);
    }
}
