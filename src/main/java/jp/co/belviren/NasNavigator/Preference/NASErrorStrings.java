/*
 * Builds lists of NAS error and information codes with display messages in the device language.
 * reloadEIStrings compares a version read from the app's private nasPreference directory with the
 * built-in one. It then opens the language's strings XML from that directory or from the bundled
 * assets, and loadStringsAtPath parses it into a key-to-text map. sepalateCodeAndMessage splits
 * that map into the public id and message lists, replacing them on each reload, so they stay empty
 * until reloadEIStrings has run.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.belviren.NasNavigator.PreferenceUpdate.NASPreferenceVersion;
import jp.co.belviren.NasNavigator.PreferenceUpdate.PreferenceVersion;
import jp.co.belviren.NasNavigator.R;

import org.xmlpull.v1.XmlPullParser;

/**
 * NASのエラー・インフォメーションコードから、文字列を得るためのクラス
 *
 */
public class NASErrorStrings {
	
	/**
	 * Path relative to the private nasPreference directory; only its first line, the version, is
	 * read.
	 */
	private final String EI_STRINGS_FILE_NAME = "EIStrings/versionEI.txt";
	
	/** EIの一覧文字列 */
	public List<String> errorMessageList;
	/** エラーID一覧コード */
	public List<Integer> errorIdList;
	/** 情報ID一覧コード */
	public List<Integer> infoIdList;
	/** 情報文字列一覧 */
	public List<String> infoMessageList;
	
	/**
	 * Version of the strings loaded by the last reloadEIStrings; null before the first call.
	 */
	private PreferenceVersion mNASEIVersion;
	
	Context mContext;
	
	
	public NASErrorStrings(Context context) {
		mContext = context;
		
		errorIdList = new ArrayList<Integer>();
		errorMessageList = new ArrayList<String>();
		
		infoIdList = new ArrayList<Integer>();
		infoMessageList = new ArrayList<String>();
	}
	
	/**
	 * Matches entries, ignoring case, against the locale's display language name such as
	 * "English", not its code; a null list gives false.
	 */
	private static boolean isLanguageInList(List<String> lang_list, Locale locale) {
		if (lang_list == null) {
			return false;
		}
		
		for(String l: lang_list){
			if(l.equalsIgnoreCase(locale.getDisplayLanguage())){
				return true;
			}
		}
		return false;
	}

	public void reloadEIStrings() {
		AssetManager assetManager = mContext.getAssets();
		FileInputStream ex_xml = null;
		InputStream in_xml = null;
		try {
			// A missing version file is only printed, which leaves ex_xml null so the bundled
			// strings are used.
			ex_xml = new FileInputStream(getExternalPrefXMLFile(EI_STRINGS_FILE_NAME));
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		PreferenceVersion defaultVersion = new PreferenceVersion(NASPreferenceVersion.InternalPreferenceVersion.getEIStringVersion());
		//バージョンをテキストから取得
		PreferenceVersion extraVersion = null;
		if (ex_xml != null) {
			extraVersion = new PreferenceVersion( readVersionAtPath(ex_xml) );
		}
		
		// Chinese is split by country: zh_CN becomes "zh-Hans" and zh_TW "zh-Hant", giving for
		// example "EIStrings/strings-zh-Hans.xml".
		String mAndroidLangCode = Locale.getDefault().getLanguage();
		//中国語の場合は特別
		if (mAndroidLangCode.equals("zh")) {
			String mCN = Locale.getDefault().getCountry();
			if (mCN.equals("CN")) mAndroidLangCode = mAndroidLangCode + "-Hans";
			else if (mCN.equals("TW")) mAndroidLangCode = mAndroidLangCode + "-Hant";
		}
		
		Pattern pattern=Pattern.compile("de|en|es|fi|fr|it|ja|sv|th|zh");
		Matcher m = pattern.matcher(mAndroidLangCode);
		// find keeps any code that contains one of the listed codes, so "zh-Hans" stays as it is;
		// anything else, such as "ko", falls back to "en".
		if (!m.find()) mAndroidLangCode = "en";
		final String filename = "EIStrings/strings-" + mAndroidLangCode + ".xml";
		InputStream strings;
		//比較して、新しいほうを選ぶ
		if (extraVersion == null) {
			mNASEIVersion = defaultVersion;
			//内部データ
			try {
				strings = assetManager.open(filename);
				in_xml = strings;
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadStringsAtPath(in_xml);
		} else if (extraVersion.compareTo(defaultVersion) > 0) {
			mNASEIVersion = extraVersion;
			//外部データ
			try {
				strings = new FileInputStream(getExternalPrefXMLFile(filename));
				in_xml = strings;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			loadStringsAtPath(in_xml);
		} else {
			mNASEIVersion = defaultVersion;
			//内部データ
			try {
				strings = assetManager.open(filename);
				in_xml = strings;
			} catch (IOException e) {
				e.printStackTrace();
			}
			loadStringsAtPath(in_xml);
		}
	}

	//外部バージョンファイルのバージョンを読み込む
	public String readVersionAtPath(InputStream inputStream) {
        String result = "";
        BufferedReader reader = null;
        try {
        	reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            result = reader.readLine();
            // Only the first line is used, with a leading byte order mark dropped; an empty file
            // yields null from readLine, and a read error yields an empty string.
            if (result != null && result.startsWith ("\ufeff")) {
        		result = result.substring (1);
            }
        }
        catch (Exception e) {
            // 読み込みに失敗した場合は空文字列を返す
            result = "";
        }
        finally {
            try {
            	if (inputStream != null) {
            		inputStream.close();
            	}
            	reader.close();
            }
            catch (Exception ex) {
            }
        }
        return result;
	}

	
    /*
    * xmlファイルの読込み
    */
    private void loadStringsAtPath(InputStream inputStream){
    	String flg = "";
    	// Each key is the last attribute value of the enclosing start tag and each value is that
    	// tag's text. For example, <string name="e12">Disk full</string> stores "e12" with "Disk
    	// full". The key is cleared at every end tag.
    	HashMap rawErrStrings = new HashMap<String, String>();
    	try {
    		XmlPullParser xmlParser = Xml.newPullParser();
    		xmlParser.setInput(inputStream, "UTF-8");//順番に読み込みを行う

    		int intParserEvt = xmlParser.getEventType();
    		while(intParserEvt != XmlPullParser.END_DOCUMENT){
    			switch(intParserEvt){
    				case XmlPullParser.START_DOCUMENT://XMLファイルの読込み開始
    					System.out.println("ドキュメント開始");
    					break;
    				case XmlPullParser.START_TAG://タグの開始
    					// 属性の数
    					int attr_count = xmlParser.getAttributeCount();
    					for( int i = 0; i < attr_count; i++ ) {
    					    // 属性の名前値
    						flg = xmlParser.getAttributeValue(i);
    					}
    					break;
    				case XmlPullParser.TEXT://内容
    					if (flg != "") {
    	    				rawErrStrings.put (flg, xmlParser.getText());
    					}
    					break;
    				case XmlPullParser.END_TAG://タグの終了
    					flg = "";
    					break;
    			}
    			intParserEvt = xmlParser.next();
    		}
    	}catch(Exception e){
    		// A parse error stops reading, but whatever was collected so far is still split into
    		// lists.
    		System.out.println(e.getStackTrace());
    	}
    	
    	sepalateCodeAndMessage(rawErrStrings);
    }
    
    /*
     * EI文字列バージョンを読み出す
     */
    public PreferenceVersion getEIStringsVersion(){
    	return mNASEIVersion;
    }

    /*
     * 読み込んだデータを振り分ける
     */
    private void sepalateCodeAndMessage(HashMap aRawData){
    	List<Integer> errList = new ArrayList<Integer>();
    	List<String> errStrList = new ArrayList<String>();
    	
    	// The TreeMap orders keys as strings, so "e10" comes before "e2" in the lists.
    	Map treeMap = new TreeMap(aRawData);
    	
    	// Index 0 of each list pair is a fixed 255 entry with a resource message; ids and messages
    	// stay parallel after it.
    	errList.add(255);
    	errStrList.add(this.mContext.getResources().getString(R.string.naserror_ee));
    	Iterator errIter = treeMap.keySet().iterator();
    	while(errIter.hasNext()){
    		String tmpStr = (String)errIter.next();
    		if (tmpStr.contains("e")) {
    			// A key like "e12" gives id 12 and message "E12: " plus its text; a key whose
    			// remainder is not a number makes parseInt throw out of this method.
    			errList.add(Integer.parseInt(tmpStr.replace("e", "")));
    			errStrList.add("E" + tmpStr.replace("e", "") + ": " + (String)treeMap.get(tmpStr));
    		}
    	}
    	errorIdList = errList;
    	errorMessageList = errStrList;

        List<Integer> infList = new ArrayList<Integer>();
        List<String> infStrList = new ArrayList<String>();
        
        infList.add(255);
        infStrList.add(this.mContext.getResources().getString(R.string.naserror_ii));
        Iterator infIter = treeMap.keySet().iterator();
        while(infIter.hasNext()){
    		String tmpStr = (String)infIter.next();
    		// Information keys must contain "i" and no "s", so "i3" gives id 3 and message "I3: "
    		// plus its text.
    		if ((tmpStr.contains("i")) && (!tmpStr.contains("s"))){
    			infList.add(Integer.parseInt(tmpStr.replace("i", "")));
    			infStrList.add("I" + tmpStr.replace("i", "") + ": " + (String)treeMap.get(tmpStr));
    		}
    	}
    	infoIdList = infList;
    	infoMessageList = infStrList;
    }
    
    private File getExternalPrefXMLFile(final String fileName) {
		final File prefBaseFile = new File(prefUpdateBasePath(mContext));

		return new File(prefBaseFile, fileName);
    }
    
	/**
	 * getDir returns a private directory of the app named after its first argument, creating it if
	 * needed.
	 */
	public static String prefUpdateBasePath(final Context context) {
		final File prefBase = context.getDir("nasPreference", Context.MODE_PRIVATE);
	
		return prefBase.getAbsolutePath();
	}
}
