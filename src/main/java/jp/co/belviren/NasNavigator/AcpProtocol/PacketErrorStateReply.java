package jp.co.belviren.NasNavigator.AcpProtocol;

import android.content.Context;
import android.util.Log;
import android.util.Pair;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.belviren.NasNavigator.R;

public class PacketErrorStateReply {

	private static int OLD_VERSION = 101;
	private static String TAG = "AcpProtocol.PacketErrorStateReply";

	private int pcb_version;	//各種メッセージをリストする時に使う

	public PacketHeaderReply header;
	public PacketControleBlock pcb;
	public List<BuffaloErrorStruct> err_st;
	public List<BuffaloErrorStructDetail> error;
	public List<BuffaloErrorStructDetail> info;

	PacketErrorStateReply(){
		header = new PacketHeaderReply();
		pcb = new PacketControleBlock();
		err_st = new ArrayList<BuffaloErrorStruct>();
		error = new ArrayList<BuffaloErrorStructDetail>();
		info = new ArrayList<BuffaloErrorStructDetail>();
	}
	
	public boolean setReply(byte[] recvBuffer) {
		// Body layout is an 8-byte control block, 3 legacy 46-byte error records, then 10 error
		// and 10 info 22-byte details: 8 + 138 = 146 bytes for the legacy part, plus 440 for the
		// details, 586 in all.
		if(recvBuffer.length < PacketControleBlock.SIZE_OF + (BuffaloErrorStruct.SIZE_OF * BuffaloErrorStruct.COUNT)){
			return false;
		}
		byte[] wk = new byte[PacketControleBlock.SIZE_OF];
		System.arraycopy(recvBuffer, 0, wk, 0, wk.length);
		// Parsing the control block also sets pcb_version, which getMessage uses to pick the
		// legacy or detail messages.
		pcb.setByte(wk);
		for(int i = 0; i < BuffaloErrorStruct.COUNT; i++){
			BuffaloErrorStruct errSt = new BuffaloErrorStruct();
			wk = new byte[BuffaloErrorStruct.SIZE_OF];
			System.arraycopy(recvBuffer, PacketControleBlock.SIZE_OF + (i * BuffaloErrorStruct.SIZE_OF), wk, 0, wk.length);
			errSt.setByte(wk);
			err_st.add(errSt);
		}
		//ver1では、AlarmInfoは無い
		if(recvBuffer.length < PacketControleBlock.SIZE_OF + (BuffaloErrorStruct.SIZE_OF * BuffaloErrorStruct.COUNT) + 
				(BuffaloErrorStructDetail.SIZE_OF * BuffaloErrorStructDetail.COUNT * 2)){
			return false;
		}
		// Error details start right after the legacy records, at offset 146; info details follow
		// 220 bytes later, at 366.
		for(int i = 0; i < BuffaloErrorStructDetail.COUNT; i++){
			BuffaloErrorStructDetail errDetail = new BuffaloErrorStructDetail();
			wk = new byte[BuffaloErrorStructDetail.SIZE_OF];
			System.arraycopy(recvBuffer, PacketControleBlock.SIZE_OF + 
					(BuffaloErrorStruct.SIZE_OF * BuffaloErrorStruct.COUNT) +
					(BuffaloErrorStructDetail.SIZE_OF * i), wk, 0, wk.length);
			errDetail.setByte(wk);
			error.add(errDetail);
		}
		for(int i = 0; i < BuffaloErrorStructDetail.COUNT; i++){
			BuffaloErrorStructDetail infoDetail = new BuffaloErrorStructDetail();
			wk = new byte[BuffaloErrorStructDetail.SIZE_OF];
			System.arraycopy(recvBuffer, PacketControleBlock.SIZE_OF + 
					(BuffaloErrorStruct.SIZE_OF * BuffaloErrorStruct.COUNT) + 
					(BuffaloErrorStructDetail.SIZE_OF * BuffaloErrorStructDetail.COUNT) +
					(BuffaloErrorStructDetail.SIZE_OF * i), wk, 0, wk.length);
			infoDetail.setByte(wk);
			info.add(infoDetail);
		}
		
		return true;
	}

    /**
     * The map key true holds error messages and false holds information messages; both keys are
     * always present, even when their lists are empty.
     */
    public HashMap<Boolean, List<Pair<String, String>>> getMessage(Context con,
    		String[] codeList_e, int[] codeNumList_e, String[] messageList_e,
    		String[] codeList_i, int[] codeNumList_i, String[] messageList_i){

    	HashMap<Boolean, List<Pair<String, String>>> result = new HashMap<Boolean, List<Pair<String, String>>>();

    	//Errorのメッセージ
    	result.put(true, new ArrayList<Pair<String, String>>());
    	//Informationlのメッセージ（ver1では無い）
    	result.put(false, new ArrayList<Pair<String, String>>());

    	// Versions below 101 only have the legacy records; 101 and above use the one-byte detail
    	// codes.
    	if(pcb_version < OLD_VERSION){
    		//ＮＡＳ本体のバージョンが低い時(errst)
    		Log.d(TAG, "pcb version : " + pcb_version + " use old");
    		//Errorのメッセージ
        	result.put(true, getMessaageVer1(con, codeList_e, messageList_e));
    		//Informationlのメッセージ（ver1では無い）
        	result.put(false, getMessaageVer1(con, codeList_i, messageList_i));
    	}
    	else{
    		//ＮＡＳ本体のバージョンが高い時(error,info)
    		Log.d(TAG, "pcb version : " + pcb_version + " use new");
    		//Errorのメッセージ
        	result.put(true, getMessaageVer101(con, codeNumList_e, messageList_e, true));
    		//Informationlのメッセージ（ver1では無い）
        	result.put(false, getMessaageVer101(con, codeNumList_i, messageList_i, false));
    	}

    	return result;
    }
    
	//Ver1
	private List<Pair<String, String>> getMessaageVer1(Context con, String[] codeList, String[] messageList){
		List<String> ocurredCodeList = new ArrayList<String>();	//33バイトのエラーコード
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

		// The code and message arrays are paired by index, so a length mismatch gives an empty
		// list.
		if(codeList.length != messageList.length){
			Log.d(TAG, "codeList.length != messageList.length");
			return result;
		}

		for(int i = 0; i < err_st.size(); i++){
			ocurredCodeList.addAll(err_st.get(i).gerErrorMessage());
		}
		
		for(int i = 0; i < ocurredCodeList.size(); i++){
			for(int j = 0; j < codeList.length; j++){
				Pattern p = Pattern.compile(codeList[j] + ".*");
				Matcher m = p.matcher(ocurredCodeList.get(i));
				//codeListが空文字の時は、".*" となるので比較しない
				if(codeList[j].length() > 0 && m.matches()){
					// Index i counts collected strings and is used to pick the record; each record
					// adds exactly one string, so the two stay in step.
					String emesz = messageReplace(con, messageList[j], new String(err_st.get(i).code));
					result.add(new Pair<String, String>(emesz, err_st.get(i).OcurredTime.getTime()));
					break;	//内のLoop抜ける
				}
			}
		}

		return result;
	}

	//Ver1.01 以降
	private List<Pair<String, String>> getMessaageVer101(Context con, int[] codeNumList, String[] messageList, boolean isError){
		List<Byte> ocurredCodeList = new ArrayList<Byte>();	//1バイトのエラーコード
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

		if(codeNumList.length != messageList.length){
			Log.d(TAG, "codeList.length != messageList.length");
			return result;
		}

		if(isError){
			for(int i = 0; i < error.size(); i++){
				ocurredCodeList.add(error.get(i).code);
			}
		}
		else{
			for(int i = 0; i < info.size(); i++){
				ocurredCodeList.add(info.get(i).code);
			}
		}

		for(int i = 0; i < ocurredCodeList.size(); i++){
			//0x00の時は表示しない
			if(ocurredCodeList.get(i) == 0x00){
				continue;
			}

			boolean flg = false;
			for(int j = 0; j < codeNumList.length; j++){
				// The byte is widened with its sign, so a code of 0x80 or above becomes negative
				// and only matches a negative entry in codeNumList.
				if(ocurredCodeList.get(i) != codeNumList[j]){
					continue;
				}
				flg = true;
				// Index i lines up with the error and info lists because every detail adds exactly
				// one code, including zero codes.
				String time = isError ? error.get(i).OcurredTime.getTime() : info.get(i).OcurredTime.getTime();
				String code = isError ? new String(error.get(i).target) : new String(info.get(i).target);
				String emesz = messageReplace(con, messageList[j], code);
				result.add(new Pair<String, String>(emesz, time));
				Log.d(TAG, "ermes - " + emesz + " * " + ocurredCodeList.get(i) + " * " + codeNumList[j]);
				break;
			}
			//発生したエラーコードの項目がない場合
			if(!flg){
				String time = isError ? error.get(i).OcurredTime.getTime() : info.get(i).OcurredTime.getTime();
				String emesz = String.format(Locale.US, messageList[0], ocurredCodeList.get(i));
				result.add(new Pair<String, String>(emesz, time));
				Log.d(TAG, "ermes - " + emesz + " * " + ocurredCodeList.get(i));
			}
		}

		return result;
	}
	
	/**
	 * Replaces a %d or %N$d placeholder in mes with the single digit taken from tg; for example
	 * "drive2x" gives 2.
	 */
	private String messageReplace(Context con, String mes, String tg){
		String replacestr = mes;

		//[I18S:drive] はいろんなドライブで出てくる最初に分岐
		if(mes.startsWith("I18：") && tg.startsWith("drive")){
			String emes = con.getResources().getString(R.string.naserror_i18s);
			return emes;
		}
		
    	Pattern p = Pattern.compile("\\%\\d\\$d|%d");
    	Matcher m = p.matcher(mes);

    	if(m.find()){
    		// The pattern needs at least one character on each side of the digit, and the greedy
    		// match keeps the last such digit: "disk12x" gives 2.
    		Pattern tgp = Pattern.compile(".+(\\d).+");
    		Matcher tgm = tgp.matcher(tg);
    		//%判定した以上、数字を取得できるはず
    		if(tgm.find()){
    			try{
	    			int intnum = Integer.parseInt(tgm.group(1));
	    			Log.d(TAG, "error message replace : " + intnum + "(" + tg + ")");
	    			replacestr = String.format(mes, intnum);
    			}
    			catch(Exception e){
    				Log.d(TAG, "error message replace : " + tgm.group(1) + "(" + tg + ")");
    				replacestr = m.replaceAll(tgm.group(1));
    			}
			}
    		else{
    			replacestr = m.replaceAll("");
    		}
        }
	
		// The result goes through String.format again, so a leftover % in it can throw.
		return String.format(replacestr);
	}

	/**
	 * Four little-parts of 8 bytes, read as unsigned shorts; only version is used.
	 */
	private class PacketControleBlock{
		
		static final int SIZE_OF = 8;
		
		public int version;
		public int reserved0;
		public int reserved1;
		public int reserved2;
		
		public boolean setByte(byte[] buf){
			
			if(buf.length < SIZE_OF){
				return false;
			}

			version = ConvertByte.toUnsignedShort(buf, 0);
			reserved0 = ConvertByte.toUnsignedShort(buf, 2);
			reserved1 = ConvertByte.toUnsignedShort(buf, 4);
			reserved2 = ConvertByte.toUnsignedShort(buf, 6);
			
			pcb_version = version;
			
			return true;
		}
	}

	/**
	 * Legacy record of 46 bytes: a 33-byte code, then a 12-byte time at offset 34; byte 33 is
	 * skipped.
	 */
	private class BuffaloErrorStruct {
		
		static final int SIZE_OF = 46;
		static final int COUNT = 3;

		public byte[] code;
		public BuffaloTimeStruct OcurredTime;
		
		/**
		 * setByte adds one entry to this list on every call, so each record is expected to be
		 * parsed only once.
		 */
		private List<String> errorMessage;

		BuffaloErrorStruct(){
			code = new byte[33];
			OcurredTime = new BuffaloTimeStruct();

			errorMessage = new ArrayList<String>();
		}

	    public boolean setByte(byte[] buf){

			if(buf.length < SIZE_OF){
				return false;
			}
			
	    	{
				StringBuilder sb = new StringBuilder();
				for(int i =0; i < buf.length; i++){
					sb.append(Byte.toString(buf[i]));
					sb.append(" ");
				}
				Log.v(TAG,  "BuffaloErrorStruct setBuffer : " + sb);
	    	}

	    	System.arraycopy(buf, 0, code, 0, 33);
			
			int pos = 34;
			byte[] wk = new byte[BuffaloTimeStruct.SIZE_OF];
			System.arraycopy(buf, pos, wk, 0, BuffaloTimeStruct.SIZE_OF);
			OcurredTime.setByte(wk);
			
			{
				StringBuilder sb = new StringBuilder();
				for(int i =0; i < code.length; i++){
					sb.append(Byte.toString(code[i]));
					sb.append(" ");
				}
				Log.v(TAG,  "code[" + new String(code).replace("\0", "") + "] : " + sb);
			}

			errorMessage.add(new String(code).replaceAll("\n", ""));
			
			return true;
	    }

		public List<String> gerErrorMessage(){
			return errorMessage;
		}
	}
	
	/**
	 * Six unsigned 2-byte fields: year, month, day, hour, minute, second.
	 */
	private class BuffaloTimeStruct {
		
		static final int SIZE_OF = 12;

		public int year;
		public int month;
		public int date;
		public int hour;
		public int min;
		public int sec;

		public boolean setByte(byte[] buf){
			
			if(buf.length < SIZE_OF){
				return false;
			}

			year = ConvertByte.toUnsignedShort(buf, 0);	//2byte
			month = ConvertByte.toUnsignedShort(buf, 2);
			date = ConvertByte.toUnsignedShort(buf, 4);
			hour = ConvertByte.toUnsignedShort(buf, 6);
			min = ConvertByte.toUnsignedShort(buf, 8);
			sec = ConvertByte.toUnsignedShort(buf, 10);
			
			String time = String.format(Locale.US, "%04d/%02d/%02d %02d:%02d:%02d", year, month, date, hour, min, sec);
			if(! (year == 0 && month == 0 && date == 0 && hour == 0 && min == 0 && sec == 0)  ){
				Log.v(TAG, "TimeStruct : " + time);
			}

			return true;
		}

		public String getTime(){
			Calendar cal = Calendar.getInstance();
			// Calendar months start at 0. An all-zero time still formats, because Calendar is
			// lenient by default.
			cal.set(year, month - 1, date, hour, min, sec);
			final DateFormat df = DateFormat.getDateTimeInstance(
					DateFormat.MEDIUM,
					DateFormat.MEDIUM
					);
        	String time = df.format(cal.getTime());
			Log.v(TAG, "Locale Time: " + time);
			return time;
		}
	}

	/**
	 * Detail record of 22 bytes: 1 code byte, an 8-byte target, and a 12-byte time; byte 21 is
	 * unused.
	 */
	private class BuffaloErrorStructDetail {
		
		static final int SIZE_OF = 22;
		static final int COUNT = 10;

		public byte code;
		public byte[] target;
		public BuffaloTimeStruct OcurredTime;

		BuffaloErrorStructDetail(){
			target = new byte[8]; 
			OcurredTime = new BuffaloTimeStruct();
		}

	    public boolean setByte(byte[] buf){
			
			if(buf.length < SIZE_OF){
				return false;
			}

			int pos = 0;
			code =  buf[pos++];
			
			System.arraycopy(buf, pos, target, 0, 8);
			pos += target.length;
			
			if(code != (byte)0x00) {
				Log.v(TAG,  String.format("BuffaloErrorStructDetail [%02x] target : %s", 
						code, new String(target).replace("\0", "")));
			}

	    	byte[] wk = new byte[BuffaloTimeStruct.SIZE_OF];
			System.arraycopy(buf, pos, wk, 0, BuffaloTimeStruct.SIZE_OF);
			OcurredTime.setByte(wk);
			
			return true;
	    }
	}

}
