// Stand-in for com.google.android.gms.oss.licenses.OssLicensesMenuActivity: lists the libraries named
// in res/raw/third_party_license_metadata ("offset:length name" per line, byte ranges of
// res/raw/third_party_licenses); a tap shows that library's licence text.
package com.google.android.gms.oss.licenses;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public final class OssLicensesMenuActivity extends AppCompatActivity {

    private static String activityTitle;

    private final ArrayList<String> names = new ArrayList<>();
    private final ArrayList<String> texts = new ArrayList<>();

    public static void setActivityTitle(String title) {
        activityTitle = title;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (activityTitle != null) {
            setTitle(activityTitle);
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        loadLicenses();
        ListView listView = new ListView(this);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The licence text shows in a dialog here; the library opens a separate activity
                // for it.
                new AlertDialog.Builder(OssLicensesMenuActivity.this)
                        .setTitle(names.get(position))
                        .setMessage(texts.get(position))
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
        setContentView(listView);
    }

    private void loadLicenses() {
        int metadataId = getResources().getIdentifier("third_party_license_metadata", "raw", getPackageName());
        int licensesId = getResources().getIdentifier("third_party_licenses", "raw", getPackageName());
        if (metadataId == 0 || licensesId == 0) {
            return;
        }
        try (InputStream in = getResources().openRawResource(licensesId);
                BufferedReader metadata = new BufferedReader(new InputStreamReader(
                        getResources().openRawResource(metadataId), StandardCharsets.UTF_8))) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            byte[] all = bytes.toByteArray();
            String line;
            while ((line = metadata.readLine()) != null) {
                int space = line.indexOf(' ');
                int colon = line.indexOf(':');
                if (space < 0 || colon < 0 || colon > space) {
                    continue;
                }
                int offset = Integer.parseInt(line.substring(0, colon));
                int length = Integer.parseInt(line.substring(colon + 1, space));
                names.add(line.substring(space + 1));
                texts.add(new String(all, offset, Math.min(length, all.length - offset), StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            android.util.Log.e("OssLicensesMenuActivity", "licence list unreadable", e);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
