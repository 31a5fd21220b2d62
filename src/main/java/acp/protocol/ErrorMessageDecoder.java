/*
 * Decodes the body of an error-state reply into a control block, three legacy code records and two
 * lists of ten one-byte detail records, then turns them into localized message and time pairs.
 * setReply must run first: it cuts the buffer into ControlBlock, ErrorEntry and ErrorDetail
 * objects, and parsing the control block stores pcbVersion in the decoder. getMessage then uses
 * that version to choose between two builders. buildListByName prefix-matches the code strings as
 * regular expressions, while buildListByCode compares the detail bytes exactly. Both fill number
 * placeholders through messageReplace. The inner classes are non-static, so they share pcbVersion
 * and TAG with their decoder.
 */
package acp.protocol;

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
import util.ByteReader;

public class ErrorMessageDecoder {

	private static int OLD_VERSION = 101;
	private static String TAG = "AcpProtocol.PacketErrorStateReply";

	/**
	 * Written only by ControlBlock.setByte. Until setReply runs it stays 0, so getMessage takes
	 * the code-string path over an empty entries list and returns two empty lists.
	 */
	public int pcbVersion;	//各種メッセージをリストする時に使う

	public ReplyHeader reply;
	public ControlBlock counter;
	/**
	 * setReply appends to these lists and nothing clears them, so parsing a second buffer with the
	 * same decoder keeps the first buffer's records in front.
	 */
	public List<ErrorEntry> entries;
	/** The ten error details (+146). */
	public List<ErrorDetail> details;
	/** The ten information details (+366). */
	public List<ErrorDetail> errors;

	public ErrorMessageDecoder(){
		reply = new ReplyHeader();
		counter = new ControlBlock();
		entries = new ArrayList<ErrorEntry>();
		details = new ArrayList<ErrorDetail>();
		errors = new ArrayList<ErrorDetail>();
	}
	
	/**
	 * recvBuffer is indexed from 0 as the body. A buffer of 146 to 585 bytes fills counter and
	 * entries but returns false with both detail lists empty; below 146 bytes nothing is touched.
	 */
	public boolean setReply(byte[] recvBuffer) {
		// Body layout is an 8-byte control block, 3 legacy 46-byte error records, then 10 error
		// and 10 info 22-byte details: 8 + 138 = 146 bytes for the legacy part, plus 440 for the
		// details, 586 in all.
		if(recvBuffer.length < ControlBlock.SIZE_OF + (ErrorEntry.SIZE_OF * ErrorEntry.COUNT)){
			return false;
		}
		byte[] wk = new byte[ControlBlock.SIZE_OF];
		System.arraycopy(recvBuffer, 0, wk, 0, wk.length);
		// Parsing the control block also sets pcbVersion, which getMessage uses to pick the
		// legacy or detail messages.
		counter.setByte(wk);
		for(int i = 0; i < ErrorEntry.COUNT; i++){
			ErrorEntry errSt = new ErrorEntry();
			wk = new byte[ErrorEntry.SIZE_OF];
			System.arraycopy(recvBuffer, ControlBlock.SIZE_OF + (i * ErrorEntry.SIZE_OF), wk, 0, wk.length);
			errSt.setByte(wk);
			entries.add(errSt);
		}
		//ver1では、AlarmInfoは無い
		if(recvBuffer.length < ControlBlock.SIZE_OF + (ErrorEntry.SIZE_OF * ErrorEntry.COUNT) + 
				(ErrorDetail.SIZE_OF * ErrorDetail.COUNT * 2)){
			// Returning here leaves counter and entries filled, so getMessage can still build the
			// code-string messages; with a version of 101 or more it gives two empty lists
			// instead.
			return false;
		}
		// Error details start right after the legacy records, at offset 146; info details follow
		// 220 bytes later, at 366.
		for(int i = 0; i < ErrorDetail.COUNT; i++){
			ErrorDetail errDetail = new ErrorDetail();
			wk = new byte[ErrorDetail.SIZE_OF];
			System.arraycopy(recvBuffer, ControlBlock.SIZE_OF + 
					(ErrorEntry.SIZE_OF * ErrorEntry.COUNT) +
					(ErrorDetail.SIZE_OF * i), wk, 0, wk.length);
			errDetail.parse(wk);
			details.add(errDetail);
		}
		// Each info detail sits at 366 + 22 * i, so the tenth one ends exactly at byte 586.
		for(int i = 0; i < ErrorDetail.COUNT; i++){
			ErrorDetail infoDetail = new ErrorDetail();
			wk = new byte[ErrorDetail.SIZE_OF];
			System.arraycopy(recvBuffer, ControlBlock.SIZE_OF + 
					(ErrorEntry.SIZE_OF * ErrorEntry.COUNT) + 
					(ErrorDetail.SIZE_OF * ErrorDetail.COUNT) +
					(ErrorDetail.SIZE_OF * i), wk, 0, wk.length);
			infoDetail.parse(wk);
			errors.add(infoDetail);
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
    	if(pcbVersion < OLD_VERSION){
    		//ＮＡＳ本体のバージョンが低い時(errst)
    		Log.d(TAG, "pcb version : " + pcbVersion + " use old");
    		//Errorのメッセージ
        	result.put(true, buildListByName(con, codeList_e, messageList_e));
    		//Informationlのメッセージ（ver1では無い）
        	result.put(false, buildListByName(con, codeList_i, messageList_i));
    	}
    	else{
    		//ＮＡＳ本体のバージョンが高い時(error,info)
    		Log.d(TAG, "pcb version : " + pcbVersion + " use new");
    		//Errorのメッセージ
        	result.put(true, buildListByCode(con, codeNumList_e, messageList_e, true));
    		//Informationlのメッセージ（ver1では無い）
        	result.put(false, buildListByCode(con, codeNumList_i, messageList_i, false));
    	}

    	return result;
    }
    
	//Ver1
	public List<Pair<String, String>> buildListByName(Context con, String[] codeList, String[] messageList){
		List<String> ocurredCodeList = new ArrayList<String>();	//33バイトのエラーコード
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

		// The code and message arrays are paired by index, so a length mismatch gives an empty
		// list.
		if(codeList.length != messageList.length){
			Log.d(TAG, "codeList.length != messageList.length");
			return result;
		}

		for(int i = 0; i < entries.size(); i++){
			ocurredCodeList.addAll(entries.get(i).gerErrorMessage());
		}
		
		// For each collected code the patterns are tried in array order and the first match wins,
		// so a shorter prefix listed earlier hides a longer one: with "E1" before "E10", the code
		// "E10 fan" gets the "E1" message. Each entry is used as a regex, so its metacharacters
		// act as regex syntax, and matches() must cover the whole string, NUL padding included.
		for(int i = 0; i < ocurredCodeList.size(); i++){
			for(int j = 0; j < codeList.length; j++){
				Pattern p = Pattern.compile(codeList[j] + ".*");
				Matcher m = p.matcher(ocurredCodeList.get(i));
				//codeListが空文字の時は、".*" となるので比較しない
				if(codeList[j].length() > 0 && m.matches()){
					// Index i counts collected strings and is used to pick the record; each record
					// adds exactly one string, so the two stay in step.
					String emesz = messageReplace(con, messageList[j], new String(entries.get(i).text));
					// The record's raw 33 bytes supply the placeholder digit, and its time is
					// formatted by TimeStruct.getTime in the default locale.
					result.add(new Pair<String, String>(emesz, entries.get(i).time.getTime()));
					break;	//内のLoop抜ける
				}
			}
		}

		return result;
	}

	//Ver1.01 以降
	public List<Pair<String, String>> buildListByCode(Context con, int[] codeNumList, String[] messageList, boolean isError){
		List<Byte> ocurredCodeList = new ArrayList<Byte>();	//1バイトのエラーコード
		List<Pair<String, String>> result = new ArrayList<Pair<String, String>>();

		if(codeNumList.length != messageList.length){
			Log.d(TAG, "codeList.length != messageList.length");
			return result;
		}

		// isError true reads details and false reads errors, and the time and target lookups below
		// make the same choice, so index i always refers to the list the code came from.
		if(isError){
			for(int i = 0; i < details.size(); i++){
				ocurredCodeList.add(details.get(i).code);
			}
		}
		else{
			for(int i = 0; i < errors.size(); i++){
				ocurredCodeList.add(errors.get(i).code);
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
				String time = isError ? details.get(i).time.getTime() : errors.get(i).time.getTime();
				String code = isError ? new String(details.get(i).target) : new String(errors.get(i).target);
				String emesz = messageReplace(con, messageList[j], code);
				result.add(new Pair<String, String>(emesz, time));
				Log.d(TAG, "ermes - " + emesz + " * " + ocurredCodeList.get(i) + " * " + codeNumList[j]);
				break;
			}
			//発生したエラーコードの項目がない場合
			if(!flg){
				String time = isError ? details.get(i).time.getTime() : errors.get(i).time.getTime();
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
			// When the target starts with drive, any message beginning with I18： is replaced whole
			// by the naserror_i18s resource, so its placeholders are never filled.
			String emes = con.getResources().getString(R.string.naserror_i18s);
			return emes;
		}
		
    	Pattern p = Pattern.compile("\\%\\d\\$d|%d");
    	Matcher m = p.matcher(mes);

    	// With a placeholder, "HDD%d fault" and target "disk3a" format to "HDD3 fault". If
    	// String.format throws, for instance because "%d %d" needs two arguments, the catch writes
    	// the digit into every placeholder instead, giving "3 3".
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
	    			return String.format(mes, intnum);
    			}
    			catch(Exception e){
    				Log.d(TAG, "error message replace : " + tgm.group(1) + "(" + tg + ")");
    				replacestr = m.replaceAll(tgm.group(1));
    			}
			}
    		else{
    			// A target without a digit between two other characters, such as "sys", just loses
    			// the placeholders: "HDD%d fault" becomes "HDD fault".
    			replacestr = m.replaceAll("");
    		}
        }
	
		// The other paths go through String.format here, which turns an escaped %% into %.
		return String.format(replacestr);
	}

	/**
	 * Four little-parts of 8 bytes, read as unsigned shorts; only version is used.
	 */
	public class ControlBlock{
		
		static final int SIZE_OF = 8;
		
		public final ErrorMessageDecoder owner = ErrorMessageDecoder.this;
		public int value;
		public int reserved0;
		public int reserved1;
		public int reserved2;
		
		/**
		 * Returns false on a short buffer without touching pcbVersion; setReply always passes
		 * exactly 8 bytes.
		 */
		public boolean setByte(byte[] buf){
			
			if(buf.length < SIZE_OF){
				return false;
			}

			value = ByteReader.readUnsignedShort(buf, 0);
			reserved0 = ByteReader.readUnsignedShort(buf, 2);
			reserved1 = ByteReader.readUnsignedShort(buf, 4);
			reserved2 = ByteReader.readUnsignedShort(buf, 6);
			
			pcbVersion = value;
			
			return true;
		}
	}

	/**
	 * Legacy record of 46 bytes: a 33-byte code, then a 12-byte time at offset 34; byte 33 is
	 * skipped.
	 */
	public class ErrorEntry {
		
		static final int SIZE_OF = 46;
		static final int COUNT = 3;

		/**
		 * Raw code field. buildListByName passes it, NUL padding included, to messageReplace as
		 * the target string.
		 */
		public byte[] text;
		public TimeStruct time;
		
		/**
		 * setByte adds one entry to this list on every call, so each record is expected to be
		 * parsed only once.
		 */
		public List<String> lines;

		public ErrorEntry(){
			text = new byte[33];
			time = new TimeStruct();

			lines = new ArrayList<String>();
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
				Log.v(TAG,  "ErrorEntry setBuffer : " + sb);
	    	}

	    	// Bytes 0 to 32 hold the code and the time is copied from bytes 34 to 45, which is why
	    	// the check above needs all 46 bytes.
	    	System.arraycopy(buf, 0, text, 0, 33);
			
			int pos = 34;
			byte[] wk = new byte[TimeStruct.SIZE_OF];
			System.arraycopy(buf, pos, wk, 0, TimeStruct.SIZE_OF);
			time.parse(wk);
			
			{
				StringBuilder sb = new StringBuilder();
				for(int i =0; i < text.length; i++){
					sb.append(Byte.toString(text[i]));
					sb.append(" ");
				}
				Log.v(TAG,  "code[" + new String(text).replace("\0", "") + "] : " + sb);
			}

			// Newlines are removed because . in buildListByName's patterns does not match a line
			// terminator, so matches() would fail on a code containing one. NUL padding stays in
			// the string.
			lines.add(new String(text).replaceAll("\n", ""));
			
			return true;
	    }

		public List<String> gerErrorMessage(){
			return lines;
		}
	}
	
	/**
	 * Six unsigned 2-byte fields: year, month, day, hour, minute, second.
	 */
	public class TimeStruct {
		
		static final int SIZE_OF = 12;

		public int year;
		public int month;
		public int date;
		public int hour;
		public int min;
		public int sec;

		public boolean parse(byte[] buf){
			
			if(buf.length < SIZE_OF){
				return false;
			}

			year = ByteReader.readUnsignedShort(buf, 0);	//2byte
			month = ByteReader.readUnsignedShort(buf, 2);
			date = ByteReader.readUnsignedShort(buf, 4);
			hour = ByteReader.readUnsignedShort(buf, 6);
			min = ByteReader.readUnsignedShort(buf, 8);
			sec = ByteReader.readUnsignedShort(buf, 10);
			
			// The text is built for every record but logged only when some field is non-zero,
			// which keeps unused all-zero slots out of the log.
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
			// The default locale and time zone are used at MEDIUM length. Milliseconds keep the
			// value from Calendar.getInstance, which this format does not show.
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
	public class ErrorDetail {
		
		static final int SIZE_OF = 22;
		static final int COUNT = 10;

		/**
		 * Zero marks an empty slot: buildListByCode skips it and parse logs only non-zero codes.
		 */
		public byte code;
		public byte[] target;
		public TimeStruct time;

		public ErrorDetail(){
			target = new byte[8]; 
			time = new TimeStruct();
		}

	    public boolean parse(byte[] buf){
			
			if(buf.length < SIZE_OF){
				return false;
			}

			int pos = 0;
			// Byte 0 is the code, bytes 1 to 8 the target and bytes 9 to 20 the time.
			code =  buf[pos++];
			
			System.arraycopy(buf, pos, target, 0, 8);
			pos += target.length;
			
			if(code != (byte)0x00) {
				Log.v(TAG,  String.format("ErrorDetail [%02x] target : %s", 
						code, new String(target).replace("\0", "")));
			}

	    	byte[] wk = new byte[TimeStruct.SIZE_OF];
			System.arraycopy(buf, pos, wk, 0, TimeStruct.SIZE_OF);
			time.parse(wk);
			
			return true;
	    }
	}

}
