/*
 * Shows the settings-update screen: installed settings and data versions, an auto-update switch
 * and an update-now button, all backed by the shared update controller from MyApplication. The
 * activity adds itself to the controller's listeners in onCreate and removes itself in
 * onBackPressed and onDestroy. Each observer callback posts its view work to a main-looper
 * Handler. The switch saves its state to an XML file and then schedules or stops updates, while
 * the button forces an update.
 */
package jp.co.belviren.NasNavigator;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import util.DelayedViewAction;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import app.dialog.UpdateCheckUiRunnable;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.update.PreferenceUpdateController;
import app.update.Version;

/**
 * One instance acts as the switch listener, the click listener and the update observer.
 */
public class SettingPreferenceActivity extends AppCompatActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, app.update.PreferenceObserver {
    /**
     * Shared controller whose listener list, timer, tasks and version data this screen reads and
     * changes directly.
     */
    public PreferenceUpdateController updateManager;
    public Button updateNowButton;
    public TextView resultView;
    public ProgressBar progressIndicator;

    public TextView versionView, dataVersionView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_preference);

        // ActionBarにButtonを表示させる
        ActionBar actionBar = getSupportActionBar();
        //actionBarにbackボタンを表示する
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true);
        updateManager = MyApplication.updateController;
        // onDestroy removes this listener again.
        updateManager.listeners.add(this);

        versionView = findViewById(R.id.tablePreferenceVersion);
        dataVersionView = findViewById(R.id.tableEIStringsVersion);
        showVersions();

        // The switch is set before its listener is attached, so the initial value triggers no file
        // write or rescheduling.
        SwitchCompat autoUpdateSwitch = findViewById(R.id.autoUpdateSwitch);
        autoUpdateSwitch.setChecked(updateManager.isAutoUpdateEnabled());
        autoUpdateSwitch.setOnCheckedChangeListener(this);

        updateNowButton = findViewById(R.id.updateNowButton);
        updateNowButton.setOnClickListener(this);

        progressIndicator = findViewById(R.id.update_progress_indicator);
        // Hidden progress and empty result text form the idle state; the check below may replace
        // it with the checking state.
        progressIndicator.setVisibility(View.GONE);
        resultView = findViewById(R.id.update_result_textview);
        resultView.setText("");
        // If an update is already running or queued, the screen starts in the same state that a
        // check start from the manager shows.
        if (updateManager.downloadTask != null || updateManager.checkTask != null) {
            onDetectStateChanged();
        }
    }

    /**
     * Unregisters before finishing, without calling super.onBackPressed; onDestroy calls remove
     * again.
     */
    @Override
    public void onBackPressed() {
        // unregister from update manager
        updateManager.listeners.remove(this);
        finish();
    }

    @Override
    protected void onDestroy() {
        // unregister from update manager
        updateManager.listeners.remove(this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (android.R.id.home == item.getItemId()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes an XML document whose only element, autoUpdateValue, holds "true" or "false", into
     * my_settings.xml in the app-private autoUpdateSetting directory. A parse, transform or IO
     * failure is only printed, and the scheduling step after the try still runs.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, final boolean b) {
        Log.d("SettingPrefActivity", b ? "preference update on" : "preference update off");
        final String settingName = "autoUpdateSetting";
        final String settingValueName = "autoUpdateValue";
        final String settingFileName = "my_settings.xml";

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder build = factory.newDocumentBuilder();

            // create xml
            Document document = build.newDocument();
            Element ele = document.createElement(settingValueName);
            ele.appendChild(document.createTextNode(String.valueOf(b)));
            document.appendChild(ele);

            // create file
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            String path = updateManager.context.getDir(settingName, Context.MODE_PRIVATE).getAbsolutePath();
            File filePath = new File(path);
            if (!filePath.exists()) {
                filePath.mkdir();
            }
            // If the file is absent, it is first created empty; the transform then writes the
            // document into it, e.g. an autoUpdateValue element containing true.
            File file = new File(path + "/" + settingFileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // write to settings
            transformer.transform(new DOMSource(document), new StreamResult(file));
        } catch (ParserConfigurationException | TransformerConfigurationException e) {
            e.printStackTrace();
        } catch (TransformerException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Turning on calls scheduleUpdate(false, false), unlike the (true, true) used by the
        // update-now button; turning off cancels the timer and nulls it.
        if (b) {
            updateManager.scheduleUpdate(false, false);
        } else {
            if (updateManager.timer != null) {
                updateManager.timer.cancel();
                updateManager.timer = null;
            }
        }
    }

    /**
     * Either view may be null if it is not in the layout. A missing settings version is shown as
     * 1.0.28. The data line expects cache.currentVersion to be set.
     */
    public void showVersions() {
        if (versionView != null) {
            // fetch item
            Version preferenceVersion = (updateManager.settings.currentVersion != null ? updateManager.settings.currentVersion : new Version("1.0.28"));
            // show
            versionView.setText(preferenceVersion.versionString);
        }
        if (dataVersionView != null) {
            // fetch item
            Version dataVersion = updateManager.cache.currentVersion;
            // show
            dataVersionView.setText(dataVersion.versionString);
        }
    }

    /**
     * Posts UpdateCheckUiRunnable with this activity, the failed flag and the new preferences to
     * the main thread.
     */
    @Override
    public void onNasDataUpdated(final nas.settings.NasDriveConfigReader preferences, final nas.settings.EIStringsLoader eiStrings, final boolean failed, final boolean forced) {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new UpdateCheckUiRunnable(this, failed, preferences));
    }

    /**
     * A fresh main-looper Handler is built per call; onCreate also calls this directly when a task
     * is already pending.
     */
    @Override
    public void onDetectStateChanged() {
        Handler mHandler = new Handler(Looper.getMainLooper());
        mHandler.post(new CheckStartedRunnable());
    }

    /**
     * Shows the check running: progress bar visible, "checking" text, update button disabled.
     */
    public final class CheckStartedRunnable implements Runnable {
        @Override
        public final void run() {
            SettingPreferenceActivity activity2 = SettingPreferenceActivity.this;
            // 0 is View.VISIBLE.
            activity2.progressIndicator.setVisibility(0);
            activity2.resultView.setText(R.string.preference_update_message_checking);
            activity2.updateNowButton.setEnabled(false);
        }
    }

    /**
     * Any clicked view is disabled at once, and a DelayedViewAction with code 3 is posted for it
     * to run after 1000 ms; only the update-now button then forces an update.
     */
    @Override
    public void onClick(View view) {
        view.setEnabled(false);
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new DelayedViewAction(this, 3, view), 1000);

        if (view == updateNowButton) {
            Log.d("SettingPrefActivity", "update now");
            updateNowButton.setTextColor(getColor(R.color.textButton_enable));
            updateManager.scheduleUpdate(true, true);
        }
    }
}
