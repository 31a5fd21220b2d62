/*
 * Supplies the rows of a device list, one per NasSettings entry in nasList, each showing the host
 * name, IP address, a model icon and new, info and error markers. The icon name comes from
 * matching the entry's productId against hostNames and is written back onto the entry. It is then
 * loaded through the optional ImageManager, which also gets a refresh request for that name.
 * Tapping the info or error marker opens the error-state screen with the entry attached.
 */
package app.dialog;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import nas.image.ImageListener;
import nas.image.ImageManager;
import jp.co.belviren.NasNavigator.MyApplication;
import jp.co.belviren.NasNavigator.R;

/**
 * デバイスリストのアダプタ
 *
 */
public final class NasListAdapter extends BaseAdapter implements ImageListener {
    public final String LOG_TAG = "NASNavigatorA[NasListViewAdapter]";

    public final Context context;
    /**
     * Raw list whose elements are cast to NasSettings whenever a row is built or clicked, so only
     * NasSettings objects may be added.
     */
    public final ArrayList nasList = new ArrayList();   // デバイス一覧
    public ImageManager iconProvider;
    /**
     * inflater and hostNames must be set before the first getView: the inflater is used whenever
     * no row view is recycled, and hostNames is iterated for every row.
     */
    public LayoutInflater inflater;
    public List<DeviceInfo> hostNames;//Host名リスト

    public NasListAdapter(Context context) {
        super();
        this.context = context;
    }

    @Override
    public int getCount() {
        return nasList.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        String nasHostName;

        // A position past the end yields no row instead of an index exception.
        if (position >= nasList.size()) {
            return null;
        }

        View view = convertView;
        if (view == null) {
            view = inflater.inflate(R.layout.nas_list, null);
            TextView test = new TextView(context);
        }

        try {
            nasHostName = "anyone";//デフォルトのHost名

            // Every entry is checked and the last match wins. With no match the name stays
            // "anyone": for example, productId 7 checked against entries with 3 and 5 keeps
            // "anyone".
            for (int i = 0; i < hostNames.size(); i++) { //機種IDに一致するHost名を取り出す
                if(hostNames.get(i).productId == ((NasSettings)nasList.get(position)).productId)
                    nasHostName = hostNames.get(i).icon;
            }

            ((NasSettings)nasList.get(position)).iconName = nasHostName;

            //それぞれのNASの機種に適した画像をセット
            Drawable image = iconProvider != null ? iconProvider.loadDrawable(context, nasHostName) : null;
            ImageView imageView = (ImageView)view.findViewWithTag("image");
            imageView.setImageDrawable(image);

            //サムネイル更新のリクエストを登録し直す
            if (iconProvider != null) {
                // The old request for this name is removed before a new one is added with this
                // adapter as the listener, and the manager is then published to MyApplication.
                iconProvider.removeRequest(nasHostName);
                iconProvider.addRequest(this, nasHostName);
                MyApplication.imageManager = iconProvider;
            }

            TextView host_name_textview = (TextView) view.findViewById(R.id.host_name_textview);
            TextView ip_address_textview = (TextView) view.findViewById(R.id.ip_address_textview);

            if (nasList.get(position) != null) {
                host_name_textview.setText(((NasSettings)nasList.get(position)).hostName);
                ip_address_textview.setText(((NasSettings)nasList.get(position)).ipAddress);
            } else {
                Log.w(LOG_TAG, "Nas Data Not Found. position = " + position);
                host_name_textview.setText(context.getString(R.string.nas_data_not_found));
            }

            ImageView image_new = (ImageView) view.findViewWithTag("image_new");
            if (((NasSettings)nasList.get(position)).isNew) {
                image_new.setVisibility(View.VISIBLE);
            } else {
                image_new.setVisibility(View.GONE);
            }

            ImageView image_info = (ImageView) view.findViewWithTag("image_info");
            if (((NasSettings)nasList.get(position)).infoMessages.size() > 0) {
                image_info.setVisibility(View.VISIBLE);
            } else {
                image_info.setVisibility(View.GONE);
            }

            //エラーがある場合、Infoアイコンを非表示にしてerrorアイコンを表示する
            ImageView image_error = (ImageView) view.findViewWithTag("image_error");
            // Errors take priority: when both lists are non-empty, the info icon made visible just
            // above is hidden again.
            if (((NasSettings)nasList.get(position)).errorMessages.size() > 0) {
                image_error.setVisibility(View.VISIBLE);
                image_info.setVisibility(View.GONE);
            } else {
                image_error.setVisibility(View.GONE);
            }

            //メッセージを表示可能なアイコンにリスナ登録
            image_error.setOnClickListener(new ErrorIconClickListener(position));
            image_info.setOnClickListener(new ErrorIconClickListener(position));

        } catch (IllegalStateException e) {
            Log.d(LOG_TAG, "IllegalStateException : " + e.toString());
        }

        return view;
    }

    /*
     * 画像取得後の処理
     */
    @Override
    public void onImagesChanged() {
    }

    /*
     * エラーアイコンクリック時のリスナ
     */
    public final class ErrorIconClickListener implements View.OnClickListener {
        public final int position;

        public ErrorIconClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            Log.d(LOG_TAG, "error state icon click : " + ((NasSettings)nasList.get(position)).errorMessages);
            Intent intent = new Intent();
            // The target class name is formed from the package name; for example, package p gives
            // p.NasErrorStatePreferenceActivity.
            intent.setClassName(context.getPackageName(), context.getPackageName() + ".NasErrorStatePreferenceActivity");
            // The entry must be Serializable for this cast to succeed.
            intent.putExtra("NAS_INFO", (Serializable) nasList.get(position));
            context.startActivity(intent);
        }
    }
}
