/*
 * Loads the list of NAS drive definitions, each a NasDriveInfo filled from a product element.
 * reloadPreference reads the version element of an XML file in the app's private nasPreference
 * directory and compares it with the built-in version. Only a strictly newer external file is
 * used; otherwise the bundled nas_drive_preference resource is parsed with LoadXml. The chosen
 * list and version are kept for getmNASPreference and getPreferenceVersion, so reloadPreference
 * must run first for the list to be non-null.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.belviren.NasNavigator.NasDriveInfo;
import jp.co.belviren.NasNavigator.PreferenceUpdate.NASPreferenceVersion;
import jp.co.belviren.NasNavigator.PreferenceUpdate.PreferenceVersion;
import jp.co.belviren.NasNavigator.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NasDrivePreference {
	private static final String TAG				= "NASNavigatorA[NasDrive]";

	/** 初期定義XMLファイル名	*/
	private static final String NAS_PREF_XML_NAME = "NASDrivePreference.xml";
	/** エンコード文字列	*/
    public static final String NASICON_PREF_XML_ENCODE_NAME = "UTF-8";
	private static final String PREFERENCE_UPDATE_DIR_NAME = "nasPreference";
    

	Context mContext;
    private List<NasDriveInfo> mNASPreference;
    private PreferenceVersion mNASPreferenceVersion;

	public NasDrivePreference(Context context) {
		mContext = context;
	}
	
	
	public List<NasDriveInfo> reloadPreference() {
		// A missing file or a null context gives a null parser here, which leaves extraVersion
		// null and selects the bundled data.
		XmlPullParser ex_xml =  parsePreferenceXML(getExternalPrefXMLFile(mContext));
		PreferenceVersion defaultVersion = new PreferenceVersion(NASPreferenceVersion.InternalPreferenceVersion.getPreferenceVersion());
		//バージョンをテキストから取得
		PreferenceVersion extraVersion = null;
		if (ex_xml != null) {
			extraVersion = new PreferenceVersion( loadVersion(ex_xml) );
		}
		
		//比較して、新しいほうを選ぶ
		if (extraVersion == null) {
			//内部データ
			XmlResourceParser xml = mContext.getResources().getXml(R.xml.nas_drive_preference);
			mNASPreferenceVersion = defaultVersion;
			mNASPreference = LoadXml(xml);
		} else if (extraVersion.compareTo(defaultVersion) > 0) {
			//外部データ
			XmlPullParser pullParser =  parsePreferenceXML(getExternalPrefXMLFile(mContext));
			mNASPreferenceVersion = extraVersion;
			mNASPreference = LoadXml(pullParser);
		} else {
			//内部データ
			XmlResourceParser xml = mContext.getResources().getXml(R.xml.nas_drive_preference);
			mNASPreferenceVersion = defaultVersion;
			mNASPreference = LoadXml(xml);
		}

		return mNASPreference;
	}
	
    /**
     * Builds one NasDriveInfo per product tag. Each start tag's attributes go in through
     * setAttribute under that tag's name, and each text event goes in through setValue under the
     * current tag name. On a parse or read error, the list built so far is returned.
     */
    public List<NasDriveInfo> LoadXml(XmlPullParser xmlPullParser){
    	//戻り値
    	List<NasDriveInfo> nasDriveList = new ArrayList<NasDriveInfo>();

		Boolean nodeFlg = false;
		String tagName = "";
    	
		// Attributes or text seen before the first product tag land in this initial object, which
		// is never added to the list.
		NasDriveInfo rawNasData = new NasDriveInfo();

        try 
        { 
        	int eventType = xmlPullParser.getEventType();
        	//XML文章の終わりまで処理を繰り返す。
        	while(eventType != XmlPullParser.END_DOCUMENT)
        	{
        		if(eventType == XmlPullParser.START_TAG)
	            {
        			// タグ名の登録
        			tagName = xmlPullParser.getName();
        			if(xmlPullParser.getName().equals("product")){
            			nodeFlg = true;
            			rawNasData = new NasDriveInfo();
            		}
        			//HashMap形式にして格納
            		if(xmlPullParser.getAttributeCount() > 0){
	        			HashMap<String, String> atrrTmp = new HashMap<String, String>();
	            		for(int i = 0; i < xmlPullParser.getAttributeCount(); i++){
	            			atrrTmp.put(xmlPullParser.getAttributeName(i), xmlPullParser.getAttributeValue(i));
	            		}
	            		// 属性値をDriveInfoに格納する。
	            		rawNasData.setAttribute(tagName, atrrTmp);
            		}
            		
            	} else if(eventType == XmlPullParser.TEXT) {
            		// Textを取り出す。（セットする。）
            		rawNasData.setValue(tagName, xmlPullParser.getText());
            	} else if(eventType == XmlPullParser.END_TAG) {
            		// Node終了する場合はDriveInfoを追加(nodeFlgで判定。)
        			if ( nodeFlg ){
            			// A product is added at the first end tag after it starts, which may be a
            			// child's. Later children still reach it, because the list holds the same
            			// object until the next product tag replaces rawNasData.
            			nasDriveList.add(rawNasData);
            			nodeFlg = false;
            		}
            		// With the tag name cleared, text between elements is passed to setValue under
            		// the empty name.
            		tagName = "";
				}
                // nextToken also reports tokens such as comments, which match none of the branches
                // and are passed over.
                eventType = xmlPullParser.nextToken();
            }
        }
        catch (XmlPullParserException e)
            {
            	// 予期しない例外を含むデバッグ用メッセージを生成する。
				Log.d(TAG, e.getClass().getName() + ": " + e.getMessage());
				for (StackTraceElement stackTrace : e.getStackTrace()) {
					Log.d(TAG, stackTrace.toString());
				}
            }
        catch (IOException e)
            {
        	// 予期しない例外を含むデバッグ用メッセージを生成する。
        	Log.d(TAG, e.getClass().getName() + ": " + e.getMessage());
            } 
    	
    	return nasDriveList;
    }
    
    
    /*
     * ファイルオブジェクトから、XmlPullParserを作成する
     */
    private static XmlPullParser parsePreferenceXML(File file){
    	// Returns null for a null file, a missing file or a parser setup error, so the caller
    	// treats each case as no external preference.
    	if(file == null){
    		return null;
    	}
    	FileInputStream in_xml;
    	try {
			in_xml = new FileInputStream(file);
		} catch (FileNotFoundException e1) {
			Log.d(TAG, "external " + NAS_PREF_XML_NAME + " not found");
			return null;
		}
    	
    	try {
			XmlPullParser pullParser = Xml.newPullParser();
			pullParser.setInput(in_xml, NASICON_PREF_XML_ENCODE_NAME);
			return pullParser;
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /*
     * XmlPullParserからバージョン文字列をロードする
     */
    private String loadVersion(XmlPullParser parser){
		// Returns the text last seen before the end tag that follows a version start tag, e.g.
		// "2.0" from <version>2.0</version>. With no version element the result is an empty
		// string, and the parser is left at the end of the document.
		Boolean nodeFlg = false;
		String retVal = new String();
		String strTmp = new String();
		try 
        { 
        	int eventType = parser.getEventType();
        	//XML文章の終わりまで処理を繰り返す。
        	while(eventType != XmlPullParser.END_DOCUMENT)
        	{
        		if(eventType == XmlPullParser.TEXT) {
        			strTmp = parser.getText();
        		}else if(eventType == XmlPullParser.START_TAG)
	            {
        			parser.getName();
        			if(parser.getName().equals("version")){
            			nodeFlg = true;
            			strTmp = new String();
            		}
            		
            	} else if(eventType == XmlPullParser.END_TAG) {
        			if ( nodeFlg ){
        				retVal = strTmp;
            			nodeFlg = false;
            		}
				}
                eventType = parser.nextToken();
            }
        }
        catch (XmlPullParserException e)
            {
            	// 予期しない例外を含むデバッグ用メッセージを生成する。
            	Log.d(TAG, e.getClass().getName() + ": " + e.getMessage());
            	for (StackTraceElement stackTrace : e.getStackTrace()) {
            		Log.d(TAG, stackTrace.toString());
            	}
            }
        catch (IOException e)
            {
        	// 予期しない例外を含むデバッグ用メッセージを生成する。
        	Log.d(TAG, e.getClass().getName() + ": " + e.getMessage());
            } 
    	
    	return retVal;
    }
    
    
    /*
     * 
     * 保持したデータを提供する
     * 
     */
    public List<NasDriveInfo> getmNASPreference() {
    	// Null until reloadPreference has run.
    	return mNASPreference;
    }
    
    //バージョンを返す
    public PreferenceVersion getPreferenceVersion() {
    	// Before reloadPreference has run, this falls back to the built-in version.
    	if (mNASPreferenceVersion == null) 
    		return new PreferenceVersion(NASPreferenceVersion.InternalPreferenceVersion.getPreferenceVersion());
    	else 
    		return mNASPreferenceVersion;
    }
    
    
    /**
    * @return	更新される設定ファイル
    */
	private File getExternalPrefXMLFile(final Context context) {
		// A null context gives null, which parsePreferenceXML turns into a null parser.
		if (context == null)
			return null;
		
		final File prefBaseFile = new File(prefUpdateBasePath(context));

		// The external file is NASDrivePreference/NASDrivePreference.xml inside the private
		// directory.
		return new File(prefBaseFile, "NASDrivePreference/" + NAS_PREF_XML_NAME);
	}

	public static String prefUpdateBasePath(final Context context) {
		final File prefBase = context.getDir(PREFERENCE_UPDATE_DIR_NAME, Context.MODE_PRIVATE);

		return prefBase.getAbsolutePath();
	}

}
