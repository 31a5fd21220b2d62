/*
 * Launches the WebAccess app with connection details for a NAS and shows the dialogs around that.
 * launchWebAccessOnPort checks that the app is installed and new enough, then builds a
 * custom-scheme URL carrying the NAS name, address, icon and login, and starts it as a view intent
 * bound to the WebAccess package; launchWebAccess supplies the port from resources.
 * showWebAccessUpdateDialog asks to install or update the app using caller-supplied handlers, and
 * openGooglePlay opens the store page and finishes the calling activity.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import jp.co.belviren.NasNavigator.util.OutgoingAccessUtil;
import app.nas.task.UrlEncodeUtil;
import jp.co.belviren.NasNavigator.R;

/**
 * WebAccess起動処理
 */
public abstract class WebAccessLauncher {
    public static boolean launchWebAccessOnPort(
            Context context,
            String nodeName,
            String hostname,
            String icon,
            String dnsname,
            String userName,
            String password,
            String port
    ) {
        final List<String> skinPattern = new ArrayList<>();
        final List<String> skinCodePattern = new ArrayList<>();

        Resources res = context.getResources();
        boolean hasPackage = false;
        boolean findAppropriateVersion = false;

        Log.d("WebAccessExport", "open webAccess");

        //指定バージョン以上かチェック
        String packageName = res.getString(R.string.webaccess_packeage);
        String activity = res.getString(R.string.webaccess_activity);

        // Both checks use the package and activity names from resources; the version counts only
        // when the app is present, and a version below webaxs_customURLschemes_supported_version
        // makes the method return false without launching.
        hasPackage = OutgoingAccessUtil.isAppAvailable(context,packageName,activity);
        long version = OutgoingAccessUtil.checkAppVersion(context, packageName, activity);

        if (hasPackage) {
            if (version >= res.getInteger(R.integer.webaxs_customURLschemes_supported_version)) {
                findAppropriateVersion = true;
            }
            else {
                Log.d("WebAccessExport", "unused version webaccess! : " +
                        packageName + " [act] " + activity);
                findAppropriateVersion = false;
            }
        } else {
            Log.d("WebAccessExport", "not found webaccess! : "
                    + packageName + " [act] " + activity);
            findAppropriateVersion = false;
        }

        if (findAppropriateVersion) {


            //スマホからdnsアドレスとポートを設定し直して外部からアクセス
            res = context.getResources();
            String pUrl = "";
            // A null dnsname is treated as empty, which selects the LAN form that uses hostname.
            if (dnsname == null) {
                dnsname = "";
            }
            if (dnsname.length() != 0) {
                // Appending a colon and the port guarantees the colon that the cut below looks
                // for, so the substring call cannot fail; the port text itself is dropped again,
                // and the URL carries 9000.
                dnsname = dnsname + ":" + port;
            }
            boolean useDNS = false;
            if (dnsname.length() != 0) {
                useDNS = true;
                String targetString = res.getString(R.string.preference_useDNS_nas_name);
                // With a DNS name, the shown name becomes the preference_useDNS_nas_name string
                // instead of the nodeName passed in.
                nodeName = targetString;
            } else {
                useDNS = false;
                pUrl = hostname;
            }
            int web_mPort = 0;
            if (useDNS) {
                String nUrl = dnsname;
                int urlIndex = nUrl.indexOf(":");
                // The host is the text before the first colon: dnsname "host" with port "9000"
                // becomes "host:9000", then "host", and pUrl becomes the http scheme prefix plus
                // "host"; a dnsname already holding its own port is cut the same way.
                nUrl = nUrl.substring(0, urlIndex);
                pUrl = "http://" + nUrl;

                web_mPort = 9000;
            }

            // This is true exactly when a DNS name was given, since web_mPort is set, to 9000,
            // only in that branch.
            if (web_mPort != 0 && web_mPort == 9000) {
                boolean autoLogin = true;

                String openUrl = "spnavigator://webaxs.example/";
                openUrl += "?name=" + UrlEncodeUtil.encode(nodeName);
                // In this DNS form, host_name and nas_icon go in without URL encoding, while name,
                // user and password are encoded.
                openUrl += "&host_name=" + pUrl;
                openUrl += "&port_no=" + web_mPort;
                openUrl += "&nas_icon=" + icon;
                openUrl += "&user=" + UrlEncodeUtil.encode(userName);
                openUrl += "&password=" + UrlEncodeUtil.encode(password);
                if (autoLogin) {
                    openUrl += "&auto_login=1";
                }

                final Intent launcher = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                // Binding the intent to the WebAccess package limits delivery of the login details
                // to that app, even if others handle the same scheme.
                launcher.setPackage(packageName);

                // NEW_TASK allows starting from a context that is not an activity; any exception
                // from startActivity is not caught here and reaches the caller.
                launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launcher);
            } else {
                boolean autoLogin = true;

                String openUrl = "spnavigator://webaxs.example/";
                openUrl += "?name=" + UrlEncodeUtil.encode(nodeName);
                // The LAN form passes the encoded hostname as nas_name and sends no port.
                openUrl += "&nas_name=" + UrlEncodeUtil.encode(pUrl);
                openUrl += "&nas_icon=" + icon;
                openUrl += "&user=" + UrlEncodeUtil.encode(userName);
                openUrl += "&password=" + UrlEncodeUtil.encode(password);
                if (autoLogin) {
                    openUrl += "&auto_login=1";
                }

                final Intent launcher = new Intent(Intent.ACTION_VIEW, Uri.parse(openUrl));
                launcher.setPackage(packageName);

                launcher.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launcher);

            }
            // true means a launch was started; false means the app is missing or too old.
            return true;
        }

        return false;
    }

    public static boolean launchWebAccess(
            Context context,
            String nodeName,
            String hostname,
            String icon,
            String dnsname,
            String userName,
            String password
    ) {
        // The port comes from the preference_useDNS_port_number string resource.
        final String port = context.getString(R.string.preference_useDNS_port_number);
        return launchWebAccessOnPort(context, nodeName, hostname, icon,
                dnsname, userName, password, port);
    }

    public static void showWebAccessUpdateDialog(
        Context context,
        DialogInterface.OnClickListener installClick,
        DialogInterface.OnClickListener cancelClick,
        CancelListener3 cancelListener
    ) {
        final boolean hasWebAxs;
        hasWebAxs = OutgoingAccessUtil.isAppAvailable(
            context,
            context.getString(R.string.webaccess_packeage),
            context.getString(R.string.webaccess_activity)
        );
        final MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        // When the app is installed, the dialog carries only the update message; otherwise it gets
        // the export title and message. Both cases use the same button labels and the caller's
        // handlers.
        if(hasWebAxs) {
            builder.setMessage(context.getString(
                R.string.dialog_message_need_webaxs_update
            ));
        }
        else {
            builder.setTitle(context.getString(R.string.text_export_dialog_title));
            builder.setMessage(context.getString(R.string.text_export_dialog_webaxs));
        }
        builder.setPositiveButton(context.getString(R.string.dialog_positive_button_need_webaxs_update), installClick);
        builder.setNegativeButton(
            context.getString(R.string.dialog_negative_button_need_webaxs_update),
            cancelClick
        );
        builder.setOnCancelListener(cancelListener);
        builder.create();
        builder.show();
    }

    public static void openGooglePlay(Activity activity) {
        Log.d("WebAccessExport", "go to GooglePlay");

        Uri marketUrl =
                Uri.parse(activity.getResources().getString(R.string.android_market_url));

        final Intent launcher = new Intent(Intent.ACTION_VIEW, marketUrl);

        try {
            activity.startActivity(launcher);
            // The store activity started, so result 111 is set and this activity closes; when
            // startActivity throws, the activity stays open behind the error dialog instead.
            activity.setResult(111);
            activity.finish();
        } catch (Exception e) {
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
            String title = activity.getResources()
                    .getString(R.string.dialog_title_need_app);
            builder.setTitle(title);
            builder.setMessage(activity.getResources()
                    .getString(R.string.dialog_message_googleplay_not_found));
            builder.setPositiveButton(
                    activity.getResources()
                            .getString(R.string.dialog_positive_button_googleplay_not_found),
                    null
            );
            builder.create().show();
        }
    }
}
