/*
 * Static string helpers: null-tolerant comparison and emptiness checks, pattern tests for Chinese
 * characters, integers and IPv4 addresses, percent-encoding of URLs, readable sizes and durations,
 * joining of collections, arrays, iterators and maps, and hex dumps of bytes. The class holds no
 * mutable state. Its only shared data are the precompiled patterns and the hex digit table that
 * encodeURI uses for its output. Many helpers return null, "" or the input unchanged for null or
 * empty arguments.
 */
package com.quatezo.wmfp.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtils {

	private StringUtils() {
		    
    }
	
	/**
	 * Matches one character in the common CJK Unified Ideographs block. Callers use find, so a
	 * single such character anywhere is enough.
	 */
	private static final Pattern sChineseRePattern = Pattern.compile("[\u4e00-\u9fa5]"); 
	/**
	 * An optional run of sign characters followed by digits. It is used with matches, so the whole
	 * string must fit: "-12" and "+-3" pass, while "1.5" and " 7" do not.
	 */
	private static final Pattern sNumberPattern = Pattern.compile("[-+]*[0-9]+"); 
	private static final Pattern sIpRePattern = Pattern.compile(
			"^(?:(?:[01]?\\d{1,2}|2[0-4]\\d|25[0-5])\\.){3}(?:[01]?\\d{1,2}|2[0-4]\\d|25[0-5])\\b");
	/**
	 * Uppercase digits indexed by nibble value, used by encodeURI.
	 */
	private static final char[] sHexDigits = {  
        '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};  
	
	// ==========================================================================
	
	/**
	 * 判断两个字符串是否相等
	 */
	public static boolean equals(String str1, String str2) {
		return (str1 == str2) || ((str1 != null) && (str2 != null) && str1.equals(str2));
	}
	
	/**
	 * 判断字符串是否是空字符串
	 */
	public static boolean isEmpty(String str) {
		return (null == str) || str.isEmpty();
	}
	
	/**
	 * @return 判断是否是空字符串
	 */
	public static boolean isNullString(String str){
		// Unlike isEmpty, whitespace-only text such as "  " also counts as empty.
		return null == str || "".equals(str.trim());
	}
	
	/**
	 * @return 匹配ip地址
	 */
	public static boolean isIp(String str){
		Matcher m = sIpRePattern.matcher(str);
		return m != null && m.find();
	}
	
	/**
	 * @return 将字符串格式转换为boolean类型
	 */
	public static boolean convertToBoolean(String str) {
		// Null, empty and the listed negative words give false, and any other text, such as "abc"
		// or "1", gives true. The English words compare ignoring case, the Chinese ones exactly.
		return !(null == str || str.isEmpty() || str.equals("0") || str.equalsIgnoreCase("f")
				|| str.equalsIgnoreCase("n") || str.equalsIgnoreCase("false")
				|| str.equalsIgnoreCase("no") || str.equals("假") || str.equals("否") || str
				.equals("不是"));
	}
	
	/**
	 * @return 判断是否包中文
	 */
	public static boolean isContainChinese(String str) {
		if(isEmpty(str)) return false;
		Matcher m = sChineseRePattern.matcher(str);
		return m != null && m.find();
	}
	
	public static boolean containSpecURLChar(String str) {
		if(isEmpty(str)) return false;
		return str.contains("(") || str.contains(")") || str.contains(" ");
	}
	
	/**
	 * @return 判断是数字
	 */
	public static boolean isNum(String str) {
		if(isEmpty(str)) return false;
		Matcher m = sNumberPattern.matcher(str);
		return m != null && m.matches();
	}
	
	public static String encodeURI(String s) {
		if(s == null || s.isEmpty()) return s;
		// These characters are left as they are, on top of the always-safe set. Because '%' is
		// among them, already-escaped sequences pass through unchanged, and '?', '&' and '=' keep
		// the query syntax intact.
		return encodeURI(s, ":/-![].,%?&=");
	}
	
	/**
	 * @param spName 额外不编码的符号
	 * @return 通用uri编码
	 */
	public static String encodeURI(String s_url, String spName) {
		// Scans alternating runs. A run of safe characters is copied as is, then a run of unsafe
		// ones is UTF-8 encoded with each byte written as %XX. The builder is created only at the
		// first unsafe character, so a fully safe string comes back as the same instance. Example:
		// "a b" copies "a", encodes " " to "%20" and copies "b", giving "a%20b".
		if(s_url == null || s_url.isEmpty()) return s_url;
		StringBuilder buf = null;
		int nlen=s_url.length();
		int i=0;
		while(i<nlen) {
			int startPos=i;
			for(;i<nlen;i++) {
				char ch=s_url.charAt(i);
				if((ch>='A'&&ch<='Z')||(ch>='a'&&ch<='z')||(ch>='0'&&ch<='9')||"_-!.~\'()*".indexOf(ch)!=-1||spName!=null&&spName.indexOf(ch)!=-1) {
					continue;
				}
				break;
			}
			// This is the end of the input inside a safe run. If no unsafe character was seen, the
			// input is returned; otherwise the safe tail is appended. buf is non-null whenever
			// startPos is above 0, because an earlier pass created it.
			if(i==nlen) {
				if(startPos==0) return s_url;
				return buf.append(s_url, startPos, nlen).toString();
			}
			if(buf==null) {
				buf=new StringBuilder();
			}
			if(i>startPos) {
				buf.append(s_url, startPos, i);
			}
			// The character at i is known to be unsafe, so it starts the unsafe run and the scan
			// resumes after it.
			startPos=i++;
			for(;i<nlen;i++) {
				char ch=s_url.charAt(i);
				if(ch>='A'&&ch<='Z' || ch>='a'&&ch<='z' ||
				ch>='0'&&ch<='9' || "_-!.~\'()*".indexOf(ch)!=-1 || spName!=null&&spName.indexOf(ch)!=-1) {
					break;
				}
			}
			String encoCharStr=s_url.substring(startPos,i);
			try{
			byte[] encodedBytes=encoCharStr.getBytes("UTF-8");
			// The signed byte is promoted to int before masking, and (b & 0xF0) >> 4 still yields
			// 0–15. For example, the UTF-8 byte 0xE4 becomes "%E4".
			for(byte b:encodedBytes){
				buf.append('%');
				buf.append(sHexDigits[(b&0xF0)>>4]);
				buf.append(sHexDigits[b&0xF]);
				}
			}catch(Exception e){
				// If UTF-8 encoding throws, the whole input is returned unencoded.
				return s_url;
			}
		}
		if(buf!=null) {
			return buf.toString();
		}
		return s_url;
	}
	
	/**
	 * Picks the largest binary unit the length reaches and prints two decimals, so 1536 gives
	 * "1.50KB" and 1023 gives "1023B". The thresholds are computed in int, and 1024³ still fits.
	 */
	public static String getFileLenStr(long flen) {
		String flenStr = "";
		if(flen >= 1024*1024*1024) {
			flenStr = String.format("%.2fGB",(double)flen/(1024*1024*1024));
		} else if(flen >= 1024*1024) {
			flenStr = String.format("%.2fMB",(double)flen/(1024*1024));
		} else if(flen >= 1024) {
			flenStr = String.format("%.2fKB",(double)flen/1024);
		} else {
			flenStr = String.format("%dB", flen);
		}
		return flenStr;
	}
	
	/**
	 * 时间长度
	 */
	public static String getTimeLenStr(long timeLenSecond) {
		if (timeLenSecond < 0)
			return "";

		// Splits the seconds into days, hours, minutes and the seconds left over, by subtraction.
		long days = timeLenSecond / 3600 / 24;
		if (days != 0) {
			timeLenSecond -= 3600 * 24 * days;
		}
		long hours = timeLenSecond / 3600;
		if (hours != 0) {
			timeLenSecond -= 3600 * hours;
		}
		long minutes = timeLenSecond / 60;
		if (minutes != 0) {
			timeLenSecond -= 60 * minutes;
		}

		StringBuffer sb = new StringBuffer();
		// Once a larger unit is printed, every smaller one follows even when it is zero: 3661
		// gives "1时1分1秒", 86400 gives "1天0时0分0秒", and 0 gives "".
		if (days > 0) {
			sb.append(days);
			sb.append("天");
		}
		if (sb.length() > 0 || hours > 0) {
			sb.append(hours);
			sb.append("时");
		}
		if (sb.length() > 0 || minutes > 0) {
			sb.append(minutes);
			sb.append("分");
		}
		if (sb.length() > 0 || timeLenSecond > 0) {
			sb.append(timeLenSecond);
			sb.append("秒");
		}
		return sb.toString();
	}
	
	// ==========================================================================
	
	/**
	 * 判断两个字符串是否相等
	 */
	public static boolean equalsByStrVal(String str1, String str2) {
		// Same result as equals above, written as early returns.
		if (str1 == str2) {
			return true;
		}
		
		if ((null == str1) || (null == str2)) {
			return false;
		}
		
		return str1.equals(str2);
	}
	
	public static boolean equalsByStrValEx(String str1, String str2) {
		// Empty strings become null first, so "" and null compare equal here.
		if ((null != str1) && str1.isEmpty()) {
			str1 = null;
		}
		if ((null != str2) && str2.isEmpty()) {
			str2 = null;
		}
		return equalsByStrVal(str1, str2);
	}
	
	// ===== join start ========================

	/**
	 * join
	 */
	public static String join(String separator, Collection<?> collection) {
		// Null elements are skipped and get no separator. A collection holding only nulls gives "".
		if ((null == separator) || (null == collection) || collection.isEmpty()) {
			// A null separator, or a null or empty collection, gives null. A collection holding
			// only nulls gives "" instead.
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		// An empty separator skips the first-element bookkeeping, since nothing is ever inserted
		// between elements.
		boolean isEmptySep = separator.isEmpty();
		for (Object obj : collection) {
			if (null != obj) {
				if (!isEmptySep) {
					if (first == true) {
						first = false;
					} else {
						sb.append(separator);
					}
				}
				sb.append(obj.toString());
			}
		}
		
		return sb.toString();
	}
	
	public static <T> String join(String separator, T[] array) {
		// Same rules as the collection form. For example, separator "," and {"a", null, "b"} give
		// "a,b".
		if ((null == separator) || (null == array) || (0 >= array.length)) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		boolean isEmptySep = separator.isEmpty();
		boolean first = true;
		for (T obj : array) {
			if (null != obj) {
				if (!isEmptySep) {
					if (first == true) {
						first = false;
					} else {
						sb.append(separator);
					}
				}
				sb.append(String.valueOf(obj));
			}
		}
		
		return sb.toString();
	}
	
	public static String join(String separator, Iterator<?> iterator) {
		// The iterator is consumed. One with no elements left gives null, and one holding only
		// nulls gives "".
		if ((null == separator) || (null == iterator) || !iterator.hasNext()) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		boolean isEmptySep = separator.isEmpty();
		boolean first = true;
		while (iterator.hasNext()) {
			Object obj = iterator.next();
			if (null != obj) {
				if (!isEmptySep) {
					if (first == true) {
						first = false;
					} else {
						sb.append(separator);
					}
				}
				sb.append(String.valueOf(obj));
			}
		}
		
		return sb.toString();
	}
	
	public static String join(
			String keyValueSeparator, String entrySeparator, Map<?, ?> map) {
		// Both separators must be non-empty and the map must be non-empty, or the result is null.
		if ((null == keyValueSeparator) || keyValueSeparator.isEmpty()) {
			return null;
		}
		if ((null == entrySeparator) || entrySeparator.isEmpty()) {
			return null;
		}
		if ((null == map) || map.isEmpty()) {
			return null;
		}
		
		StringBuffer sb = new StringBuffer();
		boolean first = true;
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object key = entry.getKey();
			// Entries with a null key are dropped entirely. A null value keeps its key with
			// nothing after the separator, so {a=null} with "=" gives "a=".
			if (null == key) {
				continue;
			}
			
			Object value = entry.getValue();
			if (first == true) {
				first = false;
			} else {
				sb.append(entrySeparator);
			}
			
			sb.append(key.toString());
			sb.append(keyValueSeparator);
			if (null != value) {
				sb.append(value.toString());
			}
		}
		
		return sb.toString();
	}
	
	// ===== join end ==========================
	
	public static String toHexString(byte[] array) {
		if ((null == array) || (0 >= array.length)) {
			return "";
		}
		
		StringBuffer sbuf = new StringBuffer();
		final int total = array.length;
		int i = 0;
		int r = 0;
		
		// 每次处理 16 个字节数据
		final int _USING_BYTE_LEN = 16;
		// Formats 16 bytes per call, then at most one 8-byte group and one 4-byte group, then
		// single bytes. r keeps total minus i from the last loop test, so the 8-byte check needs
		// no recomputation. Example with 27 bytes: one 16-byte group leaves r = 11, an 8-byte
		// group follows, then 3 single bytes.
		while ((r = (total - i)) >= _USING_BYTE_LEN) {
			// & 0xFF maps negative bytes to 0–255, so %02X prints two digits rather than a
			// sign-extended value.
			sbuf.append(String.format("%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X%02X",
					(array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), 
					(array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), 
					(array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), 
					(array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF)));
		}
		
		if (r >= 8) {
			sbuf.append(String.format("%02X%02X%02X%02X%02X%02X%02X%02X",
					(array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), 
					(array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF)));
		}
		
		if ((r = (total - i)) >= 4) {
			sbuf.append(String.format("%02X%02X%02X%02X",
					(array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF), (array[i++] & 0xFF)));
		}
		
		while (i < total) {
			sbuf.append(String.format("%02X", (array[i++] & 0xFF)));
		}
		
		return sbuf.toString();
	}
	
	public static String toHexString(Byte[] array) {
		if ((null == array) || (0 >= array.length)) {
			return "";
		}
		
		StringBuffer sbuf = new StringBuffer();
		for (byte b : array) {
			// Each element is unboxed, and %02X prints a byte in its two-digit unsigned form.
			sbuf.append(String.format("%02X", b));
		}
		
		return sbuf.toString();
	}
	
	public static String truncation(String s, int maxLen) {
		// Null input or a non-positive limit returns the input unchanged.
		if ((null == s) || (0 >= maxLen)) {
			return s;
		}
		
		// Longer text keeps maxLen - 1 characters plus an ellipsis, so the result is exactly
		// maxLen long. With maxLen 1 only the ellipsis remains.
		if (s.length() > maxLen) {
			StringBuffer buffer = new StringBuffer(maxLen);
			if ((maxLen - 1) > 0) {
				buffer.append(s.substring(0, maxLen - 1));
			}
			buffer.append("…");
			s = buffer.toString();
		}
		
		return s;
	}
	
	public static String encodingFileName(String url_name){
        String url_name_encoder="";
        try {
               // URLEncoder writes spaces as '+', and the next line turns them into %20 for use in
               // a path.
               url_name_encoder=java.net.URLEncoder.encode(url_name,"UTF-8");
               url_name_encoder=url_name_encoder.replace("+", "%20");
               if(url_name_encoder.length()>300){// 编码结果过长时改用 GB2312 字节按 ISO8859-1 转换
                    url_name_encoder=new String(url_name.getBytes("GB2312"),"ISO8859-1");
                    // Only spaces are escaped in this branch; every other character stays as a raw
                    // byte value.
                    url_name_encoder=url_name_encoder.replace(" ", "%20");
               }
        } catch (UnsupportedEncodingException e) {
               // The value reached so far is returned: "" if UTF-8 is unsupported, or the UTF-8
               // result if GB2312 is.
               e.printStackTrace();
        }      
        return url_name_encoder;
	}
	
}
