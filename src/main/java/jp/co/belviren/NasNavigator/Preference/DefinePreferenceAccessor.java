/*
 * Saves and loads preference trees through a listener. outputPrefFile asks a TransDefinePreference
 * for its data with toPreference and writes it as XML under a map root. loadPrefFile passes the
 * Preference read from a path to the listener's fromPreference. xmlItemParamWriter walks a
 * Preference's items and recurses into nested ones, so a whole tree goes out in one pass. Write
 * errors are logged, not thrown, so callers get no signal that a save failed.
 */
package jp.co.belviren.NasNavigator.Preference;

import android.util.Log;
import android.util.Xml;

import java.io.FileOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public class DefinePreferenceAccessor extends jp.co.belviren.NasNavigator.Preference.PreferencesAccessor {
	private static final String TAG = "DefinePrefAccessor";

	
	/** 設定ファイルロード
	 * @param file_path	設定ファイルパス
	 * @param result	設定初期化リスナ
	 */
	public static void loadPrefFile(
			final String file_path,
			final DefinePreferenceAccessor.TransDefinePreference result		//	Listener
		) {
		// Reads with the one-argument loadPrefFile overload and hands its result straight to the
		// listener.
		result.fromPreference(loadPrefFile(file_path));
	}
	
	/** 設定ファイルセーブ
	 * @param file_path	設定ファイルパス
	 * @param trans	設定セーブリスナ
	 */
	public static void outputPrefFile(
			final String file_path,
			final DefinePreferenceAccessor.TransDefinePreference trans		//	Listener
			) {
		FileOutputStream out = null;
		Log.d(TAG, "Save:"+file_path);
		
		final jp.co.belviren.NasNavigator.Preference.PreferencesAccessor.Preference prefData = trans.toPreference();
		
		XmlSerializer serializer = Xml.newSerializer();
		try {
			// Opening the stream truncates any existing file at file_path, so an error partway
			// through leaves only part of a document on disk.
			out = new FileOutputStream(file_path);
			serializer.setOutput(out, "utf-8");
			serializer.startDocument("utf-8", true);
			
			// These newline text nodes only put one element per line in the file; they carry no
			// data.
			serializer.text("\n");
			serializer.startTag("", "map");
			serializer.text("\n");
			
			xmlItemParamWriter(serializer, prefData );
			
			serializer.endTag("", "map");
			serializer.text("\n");
			serializer.endDocument();
			serializer.flush();
		}
		catch(IllegalArgumentException e){
			Log.e(TAG, "savePrefFile : IllegalArgumentException", e);
		}
		catch(IllegalStateException e){
			Log.e(TAG, "savePrefFile : IllegalStateException", e);
		}
		catch(IOException e){
			Log.e(TAG, "savePrefFile : IOException", e);
		}
		finally{
			if(out != null){
				try{
					out.close();
				}
				catch(IOException e){
					Log.e(TAG, "close : IOException", e);
				}
			}
		}
	}
	
	/** XMLセーブ
	 * @param serializer	シリアライザ	
	 * @param prefData	設定データ 
	 * @throws IllegalArgumentException
	 * @throws IllegalStateException
	 * @throws IOException
	 */
	public static void xmlItemParamWriter(
			XmlSerializer serializer, 
			final PreferencesAccessor.Preference prefData
		) throws IllegalArgumentException, IllegalStateException, IOException {
		
		 // Items with a null value are skipped. An item with tabname "string", name "host" and
		 // value "nas1" becomes <string name="host">nas1</string>. A boolean becomes <boolean
		 // name="x" value="true" />, with the value as an attribute. An object becomes <object
		 // name="n" index="0"> wrapping its own items.
		 for (jp.co.belviren.NasNavigator.Preference.PreferencesAccessor.ItemParam item : prefData.items) {
			Log.v(TAG, "item.tabname = " + item.tabname + " item.name = " + item.name );
			if (item.value == null) {
				continue;
			}

			if( item.tabname.equals("object") ){
				serializer.startTag("", item.tabname);
				serializer.attribute("", "name", item.name );
				serializer.attribute("", "index", String.valueOf(item.index));
				serializer.text("\n");
				try{
					// If the value is not a Preference, the cast fails and is logged, and the
					// object element is still closed, so the document stays well formed.
					xmlItemParamWriter(serializer, (jp.co.belviren.NasNavigator.Preference.PreferencesAccessor.Preference)item.value );
				}
				catch(ClassCastException e){
					Log.e(TAG, "xmlItemParamWriter : ClassCastException", e);
				}
				serializer.endTag("", item.tabname);
				serializer.text("\n");
			}
			else if( item.tabname.equals("boolean") ){
				serializer.startTag("", item.tabname);
				serializer.attribute("", "name", item.name );
				serializer.attribute("", "value", String.valueOf(item.value));
				serializer.endTag("", item.tabname);
				serializer.text("\n");
			}
			else{
				serializer.startTag("", item.tabname);
				serializer.attribute("", "name", item.name );
				serializer.text(String.valueOf(item.value));
				serializer.endTag("", item.tabname);
				serializer.text("\n");
			}
		}
	}
	
	/**
	 * Implemented by callers: toPreference supplies the data to save, and fromPreference receives
	 * the data loaded.
	 */
	public interface TransDefinePreference {
		PreferencesAccessor.Preference toPreference();
		void fromPreference(jp.co.belviren.NasNavigator.Preference.PreferencesAccessor.Preference prefItems);

	}
	
}
