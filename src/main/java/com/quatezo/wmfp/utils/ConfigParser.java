/*
 * Turns INI-style or XML configuration text into a flat map of string keys to string values, and
 * exposes it through the Map interface plus typed getters. The File, URL and InputStream
 * constructors first read the whole source into one String, picking a charset name from
 * BytesEncodingDetect, then hand it to the String constructor. That constructor uses the given
 * type, or sniffs one from the content, and fills mConfigs. Read and parse errors are logged, not
 * thrown, so the map may end up empty or partly filled. Most accessors lock on the instance;
 * isEmpty and toString read the map without locking.
 */
package com.quatezo.wmfp.utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

@SuppressWarnings({"unused", "manual-suppress:unchecked"})
public final class ConfigParser implements Map<String, String> {

	private static final String TAG = "ConfigParser";

	// Formats the String constructor can parse; a null type means the format is detected from the
	// content.
	public static enum  Type {
		ini,	//[category] key=value
		xml		//<element>value</element>
	}

	// INI keys are "category.key", or just "key" before any header; XML keys are bare element
	// names.
	private final Map<String, String> mConfigs;

	public ConfigParser(final File file, final Type type) {
		this(readContentFrom(file), type);
	}

	// Suffixes other than xml or ini give a null type, so the content is sniffed instead.
	public ConfigParser(final File file) {
		this(readContentFrom(file), getTypeByFileSuffix(file));
	}

	public ConfigParser(final URL url, final Type type) {
		this(readContentFrom(url), type);
	}

	// No suffix check is made for URLs, so the format is always sniffed from the content.
	public ConfigParser(final URL url) {
		this(readContentFrom(url), null);
	}

	public ConfigParser(final InputStream stream, final Type type) {
		this(readContentFrom(stream), type);
	}

	public ConfigParser(final InputStream stream) {
		this(readContentFrom(stream), null);
	}

	public ConfigParser(final String content) {
		this(content, null);
	}

	public ConfigParser(final String content, final Type type) {
		mConfigs = new HashMap<>();

		// Null or empty content leaves the map empty.
		if (content == null || content.isEmpty()) {
			return;
		}

		Type _type = type;
		if (_type == null) {
			// Each non-empty line adds at most one point to each score, and a decisive line sets a
			// score straight to 10.
			int parserScoreXml = 0;
			int parserScoreIni = 0;

			final int length = content.length();
			int  mark  = -1;
			int  mark1 =  0;
			// Scanning stops once either score reaches 10 or every line has been seen.
			while (parserScoreXml < 10 && parserScoreIni < 10 && mark < length) {
				mark1 = mark + 1;
				mark  = content.indexOf('\n', mark1);

				String _str = null;
				// The last line has no trailing newline; setting mark to length ends the loop
				// after this pass.
				if (mark < 0) {
					mark = length;
					if (mark1 <= 0) {
						_str = content;
					} else {
						_str = content.substring(mark1);
					}
				} else if (mark > mark1) {
					_str = content.substring(mark1, mark);
				}

				if (_str == null) {
					continue;
				}
				_str = _str.trim();
				if (_str.isEmpty()) {
					continue;
				}
				if (mark1 == 0) {	//only the first line may start with a byte order mark
					if ((_str.charAt(0) == 0xFEFF || _str.charAt(0) == 0xFFFE)) {
						_str = _str.substring(1).trim();
					}
					if (_str.isEmpty()) {
						continue;
					}
				}

				// An XML declaration settles the format as xml.
				if (_str.matches("\\s*<\\?xml.*\\?>.*")) {	//<?xml version="1.0" encoding="utf-8" ?>
					parserScoreXml = 10;
					continue;
				}
				// A section header settles the format as ini.
				if (_str.matches("\\s*\\[[^\\[\\]]+\\]\\s*")) {		//[General]
					parserScoreIni = 10;
					continue;
				}
				// One line can count for both formats; for example "a=<b>" raises both scores.
				if (_str.matches(".*<[^<>]+>.*")) {	//<tag>...</tag>, <tag>...</tag ...
					++parserScoreXml;
				}
				if (_str.matches("\\s*\\S+\\s*[=:].*")) {		//key=value or key:value
					++parserScoreIni;
				}
			}

			// With no signal at all the map stays empty.
			if (parserScoreXml <= 0 && parserScoreIni <= 0) {
				Log.e(TAG, "ConfigParser(), can not detect type by content. content=\"" + (length > 64 ? (content.substring(0, 64) + "...").replaceAll("[\r\n]", "") : content.replaceAll("[\r\n]", "")) + "\"");
				return;	//unknown
			}
			// Ties go to xml; for example two tag lines and two key=value lines select xml.
			_type = (parserScoreXml >= parserScoreIni ? Type.xml : Type.ini);
		}

		if (_type == Type.xml) {
			InputStream in = null;
			try {
				in = new ByteArrayInputStream(content.getBytes("UTF-8"));
				// Holds the currently open element names, so the innermost one names any text that
				// arrives.
				final Stack<String> tags = new Stack<String>();
				// Text since the last tag; the parser may deliver it in several pieces.
				final StringBuilder text = new StringBuilder();
				final SAXParserFactory factory = SAXParserFactory.newInstance();
				try {
					// Rejecting external entities stops the parser from fetching outside content;
					// a factory that lacks these features just skips them.
					factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
					factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception fex) {}
				SAXParser saxParser = factory.newSAXParser();
				saxParser.parse(in, new DefaultHandler() {
					@Override
					public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
						tags.push(qName);
						text.setLength(0);
					}

					@Override
					public void endElement(String uri, String localName, String qName) throws SAXException {
						// Resetting here means text after a child closes starts fresh under the
						// parent.
						tags.pop();
						text.setLength(0);
					}

					@Override
					public void characters(char[] ch, int start, int length) throws SAXException {
						// Each chunk re-stores the whole trimmed text so far, so split text ends
						// up complete. For example, "<a>x<b>y</b>z</a>" gives a=z and b=y, because
						// the later text of a overwrites "x".
						final String tag = tags.peek();
						final String val = text.append(ch, start, length).toString().trim();
						if (!val.isEmpty()) {
							// Elements with the same name in different places share one key, and
							// the last text wins.
							mConfigs.put(tag, val);
						}
					}
				});
			} catch (Exception e) {
				// Entries stored before the failure stay in the map.
				Log.e(TAG, "ConfigParser(), parser xml with exception. content=\"" + (content.length() > 64 ? (content.substring(0, 64) + "...").replaceAll("[\r\n]", "") : content.replaceAll("[\r\n]", "")) + "\", e=" + e.getMessage());
			} finally {
				if (in != null) {
					try {in.close();} catch (Exception ioex) {}
				}
			}
			return;
		}
		if (_type == Type.ini) {
			ByteArrayInputStream in = null;
			BufferedReader   reader = null;
			try {
				in = new ByteArrayInputStream(content.getBytes("UTF-8"));
				reader = new BufferedReader(new InputStreamReader(in));
				String _line;
				boolean firstLine;

				String   category    = null;
				int idx;

				_line = null;
				firstLine = true;
				while ((_line = reader.readLine()) != null) {
					_line = _line.trim();
					if (_line.isEmpty()) {
						continue;
					}
					// Only the first non-empty line is checked for a byte order mark.
					if (firstLine) {   //strip a leading byte order mark
						if ((_line.charAt(0) == 0xFEFF || _line.charAt(0) == 0xFFFE)) {
							_line = _line.substring(1);
						}
						firstLine = false;
					}
					// The isEmpty check covers a first line that held nothing but a byte order
					// mark.
					if (_line.startsWith("#") || _line.isEmpty()) {
						continue;
					}

					// The category applies to every following line until the next header.
					if (_line.matches("\\s*\\[[^\\[\\]]+\\]\\s*")) {		//[General]
						idx = _line.indexOf('[');
						category = _line.substring(idx + 1, _line.indexOf(']', idx));
						continue;
					}

					// Splits at the first '=', so "a=b=c" gives key "a" and value "b=c"; ':' is
					// used only when the line has no '='.
					int mark  = _line.indexOf('=');
					if (mark < 0) {
						mark =  _line.indexOf(':');
						if (mark < 0) {
							continue;
						}
					}

					final String key = _line.substring(0, mark).trim();
					// Lines such as "=value" are dropped.
					if (key.isEmpty()) {
						continue;
					}
					// A '#' after the value start cuts off a trailing comment: "k=v # note" gives
					// "v". A '#' at or before the first value character, as in "k=#x" or "a#b=c",
					// gives an empty value.
					int mark1 = _line.lastIndexOf('#');
					String val = "";
					if (mark1 < 0) {
						val = _line.substring(mark + 1).trim();
					} else if (mark1 > (mark + 1)) {
						val = _line.substring(mark + 1, mark1).trim();
					}

					final String name;
					if (category == null || category.isEmpty()) {
						name = key;
					} else {
						// For example "[General]" followed by "port=80" stores "General.port" =
						// "80".
						name = category + "." + key;
					}
					// A repeated key keeps the value from its last line.
					mConfigs.put(name, val);
				}
			} catch (Exception e) {
				Log.e(TAG, "ConfigParser(), parser ini with exception. content=\"" + (content.length() > 64 ? (content.substring(0, 64) + "...").replaceAll("[\r\n]", "") : content.replaceAll("[\r\n]", "")) + "\", e=" + e.getMessage());
			} finally {
				if (in != null) {
					try {in.close();} catch (Exception ioex) {}
				}
				if (reader != null) {
					try {reader.close();} catch (Exception ioex) {}
				}
			}
		}
	}

	private static Type getTypeByFileSuffix(final File file) {
		if (file == null) {
			return null;
		}
		final String name = file.getName();
		// The (?i) makes only the suffix case-insensitive, so "app.XML" also matches.
		if (name.matches(".*\\.(?i)xml")) {
			return Type.xml;
		}
		if (name.matches(".*\\.(?i)ini")) {
			return Type.ini;
		}
		return null;
	}

	// Returns null for a missing, non-regular or unreadable file, and "" for an empty one.
	private static String readContentFrom(final File file) {
		if (file == null) {
			return null;
		}
		if (!file.exists() || !file.isFile() || !file.canRead()) {
			return null;
		}
		if (file.length() <= 0) {
			return "";
		}

		final String encoding = BytesEncodingDetect.Encoding.javaname[(new BytesEncodingDetect()).detectEncoding(file)];

		FileInputStream    in = null;
		InputStreamReader sir = null;
		BufferedReader     br = null;
		try {
			in = new FileInputStream(file);
			sir = new InputStreamReader(in, (encoding == null || encoding.isEmpty()) ? "UTF-8" : encoding);
			br  = new BufferedReader(sir);

			final StringBuffer sb  = new StringBuffer();
			String       _str;
			// Every line is trimmed, blank lines are dropped, and each kept line ends with '\n'.
			while ((_str = br.readLine()) != null) {
				_str = _str.trim();
				if (!_str.isEmpty()) {
					sb.append(_str);
					sb.append('\n');
				}
			}
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "readContentFrom(), read file content with exception! file=" + file.getAbsolutePath() + ", e=" + e.getMessage());
		} finally {
			if (in  != null) {try {in.close();} catch (Exception ioex) {}}
			if (sir != null) {try {sir.close();} catch (Exception ioex) {}}
			if (br  != null) {try {br.close();} catch (Exception ioex) {}}
		}
		return null;
	}

	// Reads the stream to its end into 4096-byte chunks, where tempindex is the fill of the last
	// chunk, then joins the chunks and decodes them.
	private static String readContentFrom(final InputStream is) {
		if (is == null) {
			return null;
		}
		String content = null;
		try {
			final List<byte[]> list = new LinkedList<byte[]>();
			byte[] temp = new byte[4096];
			int tempindex = 0;
			int bytereadsize;
			list.add(temp);
			// A read of 0 bytes is retried; only -1 ends the loop.
			while ((bytereadsize = is.read(temp, tempindex, 4096 - tempindex)) >= 0) {
				if (bytereadsize == 0) {
					continue;
				}
				tempindex += bytereadsize;
				// A full chunk immediately gets an empty successor, so the last chunk can hold 0
				// bytes.
				if (tempindex >= 4096) {
					temp = new byte[4096];
					tempindex = 0;
					list.add(temp);
				}
			}
			int listSize = list.size();

			byte[] bytes;
			// A stream with no bytes at all returns null.
			if (listSize == 1) {	//when only one node
				if (tempindex <= 0) {
					return null;
				}
				bytes = new byte[tempindex];
				temp  = list.get(0);
				for (int i = 0; i < tempindex; ++i) {
					bytes[i] = temp[i];
				}
			} else {
				// The total is 4096 for each full chunk plus tempindex; 5000 bytes give two
				// chunks, 4096 + 904 = 5000.
				bytereadsize  = tempindex;
				for (int i = 0, j = listSize - 1; i < j; ++i) {
					bytereadsize += 4096;
				}
				bytes = new byte[bytereadsize];

				int index = 0;
				for (int i = 0; i < listSize; ++i) {
					final int offset = (	//read size of current node, and the last node should be `tempindex`
							i < (listSize - 1)
							? 4096
							: tempindex
							);
					// This skips the empty last chunk, as when exactly 4096 bytes were read.
					if (offset == 0) {
						continue;
					}
					temp = list.get(i);
					for (int j = 0; j < offset; ++j) {
						bytes[index++] = temp[j];
					}
				}
			}

			// The charset is detected from at most the first 10000 bytes, but the whole buffer is
			// decoded with it.
			if (bytes.length > 10000) {
				temp = new byte[10000];
				for (int i = 0; i < 10000; ++i) {
					temp[i] = bytes[i];
				}
			} else {
				temp = bytes;
			}
			final String encoding = BytesEncodingDetect.Encoding.javaname[(new BytesEncodingDetect()).detectEncoding(temp)];
			content = (new String(bytes, (encoding == null || encoding.isEmpty() ? "UTF-8" : encoding)));
		} catch (Exception e) {
			Log.e(TAG, "readContentFrom(), read url content with exception! is=" + is.toString() + ", e=" + e.getMessage());
		}
		return content;
	}

	private static String readContentFrom(final URL url) {
		if (url == null) {
			return null;
		}
		String content = null;
		InputStream is = null;
		try {
			is = url.openStream();
			content = readContentFrom(is);		//`is` will be closed when return;
		} catch (Exception e) {
			Log.e(TAG, "readContentFrom(), read url content with exception! url=" + url.toString() + ", e=" + e.getMessage());
		} finally {
			if (is != null) {
				try {is.close();} catch (Exception ioex) {}
			}
		}
		return content;
	}

	@SuppressWarnings({"SpellCheckingInspection", "StringConcatenationInLoop"})
	@Override
	public String toString() {
		// Produces {"k"="v", ...} in the map's iteration order; a null value prints as "null".
		final StringBuffer sb = new StringBuffer("{");
		if (!mConfigs.isEmpty()) {
			boolean firstItem = true;
			for (final Entry<String, String> entry : mConfigs.entrySet()) {
				if (firstItem) {
					firstItem  = false;
				} else {
					sb.append(", ");
				}
				sb.append('"');
				sb.append(entry.getKey());
				sb.append('"');
				sb.append('=');
				sb.append('"');
				sb.append(entry.getValue());
				sb.append('"');
			}
		}
		return sb.append("}").toString();
	}

	@Override
	public synchronized int size() {
		return mConfigs.size();
	}

	@Override
	public boolean isEmpty() {
		return mConfigs.isEmpty();
	}

	@Override
	public synchronized boolean containsKey(Object key) {
		return mConfigs.containsKey(key);
	}

	@Override
	public synchronized boolean containsValue(Object value) {
		return mConfigs.containsValue(value);
	}

	public synchronized String getAsString(final String key, final String def) {
		final String value = mConfigs.get(key);
		// def is used only when the key is absent or maps to null; a stored empty string is
		// returned as is.
		return (value == null && def != null) ? def : value;
	}

	public String getAsString(final String key) {
		return getAsString(key, null);
	}

	@Override
	public String get(Object key) {
		// Any non-String key is looked up by its toString text.
		return getAsString(key != null ? key.toString() : null, null);
	}

	// A missing or unparsable value gives def. For example "ff" with radix 16 gives 255, while
	// "0x10" fails to parse and gives def.
	public synchronized Integer getAsInteger(final String key, final int radix, final Integer def) {
		final String value = mConfigs.get(key);
		Integer obj = null;
		if (value != null) {
			try {
				obj = Integer.valueOf(value, radix);
			} catch (NumberFormatException nfex) {}
		}
		return (obj == null && def != null) ? def : obj;
	}

	public Integer getAsInteger(final String key, final Integer def) {
		return getAsInteger(key, 10, def);
	}

	public Integer getAsInteger(final String key, final int radix) {
		return getAsInteger(key, radix, null);
	}

	public Integer getAsInteger(final String key) {
		return getAsInteger(key, 10, null);
	}

	public synchronized Boolean getAsBoolean(final String key, final Boolean def) {
		final String value = mConfigs.get(key);
		Boolean obj;
		if (value == null || value.isEmpty()) {
			obj = def;
		} else {
			// Only "true", "yes" or "y" in any case give TRUE; any other non-empty value, such as
			// "1", gives FALSE.
			obj = (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("y")) ? Boolean.TRUE : Boolean.FALSE;
		}
		return obj;
	}

	public Boolean getAsBoolean(final String key) {
		return getAsBoolean(key, null);
	}

	@Override
	public synchronized String put(String key, String value) {
		// Returns the previous value, or null if the key was absent.
		final String oldvalue = mConfigs.get(key);
		mConfigs.put(key, value);
		return oldvalue;
	}

	@Override
	public synchronized void putAll(Map<? extends String, ? extends String> map) {
		mConfigs.putAll(map);
	}

	@Override
	public synchronized String remove(Object key) {
		return mConfigs.remove(key);
	}

	@Override
	public synchronized void clear() {
		mConfigs.clear();
	}

	@Override
	public synchronized Set<String> keySet() {
		// These three views are copies, so changing them, or calling setValue on an entry, does
		// not touch the parsed map.
		return new HashSet<String>(mConfigs.keySet());
	}

	@Override
	public synchronized Collection<String> values() {
		return new LinkedList<String>(mConfigs.values());
	}

	@Override
	public synchronized Set<Entry<String, String>> entrySet() {
		return new HashMap<String, String>(mConfigs).entrySet();
	}
}
