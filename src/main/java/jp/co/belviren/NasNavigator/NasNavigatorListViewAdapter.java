/*
 * Supplies the rows of the NAS list: one row per NasInfo in its own list, with an icon, host name
 * and address text, and new, info and error badges. init must run before the first getView,
 * because it sets the inflater and the image manager that row binding uses. Each row's icon key
 * comes from the NasDriveInfo entry whose product id matches, is written back into the NasInfo,
 * and is fetched from the image manager, which also gets this adapter as an observer for that key.
 * Tapping the info or error badge opens a preference activity with the row's NasInfo as an extra.
 */
package jp.co.belviren.NasNavigator;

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

import jp.co.belviren.NasNavigator.NASImage.NASImageManager;
import jp.co.belviren.NasNavigator.NASImage.NasImageObserver;

public class NasNavigatorListViewAdapter extends BaseAdapter implements NasImageObserver {
    /** Layout Inflater */
	private LayoutInflater mLayoutInflater;
	private NASImageManager mImageManager;
	private List<NasDriveInfo> mNasDriveInfo;
    private Context mContext;
    private String TAG = "NASNavigatorA[NasListViewAdapter]";
    
    /**
     * setNasInfo copies references into this list, and getNasInfo hands out this same list, so
     * callers see later changes.
     */
    private final List<NasInfo> mNasInfoList = new ArrayList<NasInfo>();
	
    /**
     * コンストラクタ
     * @param context
     */
    public NasNavigatorListViewAdapter(Context context) 
    {
    	mContext = context;
    } 
    
    /**
     * The drive list is kept by reference, so later changes to it show up on the next getView.
     */
    public void init(List<NasDriveInfo> list, final NASImageManager imageManager) {
    	mNasDriveInfo = list;
    	mImageManager = imageManager;
    	mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
	/**
	 * @see android.widget.ListAdapter#getCount()
	 */
	@Override
	public int getCount() {
		return mNasInfoList.size();
	}

	/**
	 * @see android.widget.Adapter#getItem(int)
	 */
	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * @see android.widget.Adapter#getItemId(int)
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// Positions past the end of the list get no view.
		if(position >= mNasInfoList.size())
			return null;
		
		if (view == null) {
			// レイアウトを設定
			view = mLayoutInflater.inflate(R.layout.nas_list, null);
			
			TextView textView = new TextView(mContext);
		}
		
    	try {
			// アイコンを設定
			String keyStr = "anyone";
			for (int i = 0; i < mNasDriveInfo.size(); i++) {
			    if (mNasDriveInfo.get(i).mProductId == mNasInfoList.get(position).product_id) {
					keyStr = mNasDriveInfo.get(i).mIcon;
				}
			}

			// Stored on the NasInfo so the chosen key goes with it into other screens.
			mNasInfoList.get(position).iconname = keyStr;
			Drawable icon = mImageManager.getNASIconImageWithKey(mContext, keyStr);

			ImageView ImageView = (ImageView) view.findViewWithTag("image");
			ImageView.setImageDrawable(icon);
	    	if(mImageManager != null) {
	    		mImageManager.removeObserver(this, keyStr);
	    		mImageManager.addObserver(this, keyStr);
	    		MyApplication.setmNasImageManager(mImageManager);
	    	}
	    	
	        TextView tmpTextView = (TextView)view.findViewWithTag("text");
	        if(mNasInfoList.get(position) != null) {
	        	tmpTextView.setText(
	        			mNasInfoList.get(position).host_name_char 
	        			+ "\n  " + mNasInfoList.get(position).ip_char);
	        } else {
	        	Log.w(TAG, "Nas Data Not Found. position = " + position);
	        	tmpTextView.setText(mContext.getString(R.string.nas_data_not_found));
	        }
	        
	        ImageView newImageView = (ImageView)view.findViewWithTag("image_new");
	        if (mNasInfoList.get(position).isNew) {
	        	newImageView.setVisibility(View.VISIBLE);
	        } else {
	        	newImageView.setVisibility(View.GONE);
	        }

	        ImageView infoImageView = (ImageView)view.findViewWithTag("image_info");
	        if (mNasInfoList.get(position).info_mes.size() > 0) {
	        	infoImageView.setVisibility(View.VISIBLE);
	        } else {
	        	infoImageView.setVisibility(View.GONE);
	        }

	        // When both message lists are non-empty only the error badge shows.
	        ImageView errorImageView = (ImageView)view.findViewWithTag("image_error");
	        if (mNasInfoList.get(position).error_mes.size() > 0) {
	        	errorImageView.setVisibility(View.VISIBLE);
	        	infoImageView.setVisibility(View.GONE);
	        } else {
	        	errorImageView.setVisibility(View.GONE);
	        }
	        
        	// A new listener is set on each bind, so a recycled row always opens the entry for its
        	// current position.
        	errorImageView.setOnClickListener(new onErrorIconClickListenerImple(position));
	        infoImageView.setOnClickListener(new onErrorIconClickListenerImple(position));
        } catch (IllegalStateException e) {
        	Log.d(TAG, "IllegalStateException : " + e.toString());
        }
        
		return view;
	}

	/**
	 * Set nasInfoList
	 * @param list
	 */
	public void setNasInfo(List<NasInfo> list)
	{
	    // Passing the list returned by getNasInfo empties it, since clear runs before addAll.
	    mNasInfoList.clear();
	    mNasInfoList.addAll(list);
	}
	
	/**
	 * Does not notify the list view; the controller calls notifyDataSetChanged after it.
	 */
	public void clearNasInfo()
	{
	    mNasInfoList.clear();
	}
	
	public List<NasInfo> getNasInfo()
	{
		return mNasInfoList;
	}
	
	public void setNasDriveInfo(List<NasDriveInfo> nasDriveInfo) {
		mNasDriveInfo = nasDriveInfo;
	}

	@Override
	public void imageManagerDidReceiveImage(NASImageManager imageManger, String Key) {
	    
	}
	
    /**
     * error state icon click listener
     * 
     */
    private class onErrorIconClickListenerImple implements View.OnClickListener 
    {
    	private int mIndex;

		public onErrorIconClickListenerImple(int index)
		{
			mIndex = index;
		}
    	
    	@Override
    	public void onClick(View v) 
    	{
    		// The entry is looked up at click time by the index saved at bind time.
    		Log.d(TAG, "error state icon click : " 
    				       + mNasInfoList.get(mIndex).error_mes);
    		Intent intent = new Intent();
    		intent.setClassName(
    				mContext.getPackageName(), 
    				mContext.getPackageName() + ".NasErrorStatePreferenceActivity"
    				);
    		intent.putExtra("NAS_INFO", (Serializable) mNasInfoList.get(mIndex));
    		mContext.startActivity(intent);
    	}
    	
    }
}
