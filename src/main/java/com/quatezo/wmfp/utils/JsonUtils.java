/*
 * Converts beans to and from JSON text with Jackson's ObjectMapper, using the date pattern
 * yyyy-MM-dd HH:mm:ss in both directions. It also checks, through org.json, whether a single JSON
 * field equals an expected value. Each conversion builds a fresh mapper, so no configuration
 * carries over between calls.
 */
package com.quatezo.wmfp.utils;

import java.io.IOException;
import java.io.StringWriter;
import java.text.SimpleDateFormat;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.SerializationConfig;
import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtils {

	/**
	 * A null obj throws IllegalArgumentException, and serialization errors propagate as
	 * IOException. Output goes through a generator on a StringWriter, and both are closed in
	 * finally even when writeValue throws.
	 */
	public static String bean2Json(final Object obj) throws IllegalArgumentException, IOException{
		if(obj == null) throw new IllegalArgumentException("invalid obj");

		ObjectMapper tmpMapper = new ObjectMapper();

		SerializationConfig scf = tmpMapper.getSerializationConfig();
		scf.setDateFormat( new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
		tmpMapper = tmpMapper.setSerializationConfig(scf);

		String str = "";

		StringWriter sw = null;
		JsonGenerator jg = null;

		try {
			sw = new StringWriter();
			jg = new JsonFactory().createJsonGenerator(sw);
			tmpMapper.writeValue(jg, obj);
			str = sw.toString();
		} finally{
			if(jg != null){
				try {	jg.close(); } catch (Exception e) {}
				jg = null;
			}

			if(sw != null){
				try { sw.close(); } catch (Exception e) {}
				sw = null;
			}
		}

		return str;
	}

	/**
	 * Null or empty text and a null class are rejected up front. Parse and mapping errors
	 * propagate to the caller.
	 */
	public static <T> T json2Bean(final String jsonStr, final Class<T> objClass) throws IllegalArgumentException,
		JsonParseException, JsonMappingException, IOException{
		if(jsonStr == null || jsonStr.isEmpty()) throw new IllegalArgumentException("invalid jsonStr");
		if(objClass == null) throw new IllegalArgumentException("invalid objClass");

		ObjectMapper tmpMapper = new ObjectMapper();

		DeserializationConfig dcf = tmpMapper.getDeserializationConfig();
		dcf.setDateFormat( new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));
		// JSON properties with no matching bean field are ignored instead of failing the read.
		dcf.set(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		tmpMapper = tmpMapper.setDeserializationConfig(dcf);

		return tmpMapper.readValue(jsonStr, objClass);
	}

	/**
	 * Parses jsonStr and delegates to the JSONObject overload. Text that cannot be parsed yields
	 * false.
	 */
	public static <T> boolean chkBeanField(final String jsonStr, final String key, final T val) {
		if(jsonStr == null || jsonStr.isEmpty() || key==null || key.isEmpty()) return false;

		try {
			JSONObject obj = new JSONObject(jsonStr);
			return chkBeanField(obj, key, val );
		} catch (Exception e2) {
		}

		return false;
	}

	/**
	 * Compares by the runtime type of val. Numeric, string and boolean types read the field with
	 * the matching getter, and other types use equals. A missing or JSON-null key matches only
	 * when val is null. A present key with a null val yields false, as does any getter exception
	 * such as a type mismatch.
	 */
	public static <T> boolean chkBeanField(final JSONObject obj, final String key, final T val){
		if(obj==null || key==null || key.isEmpty()) return false;

		try {
			if(obj.has(key) && !obj.isNull(key)){
				if(val instanceof Integer){
					return ((Integer)val).intValue() == obj.getInt(key);
				} else if(val instanceof String){
					return ((String)val).equals(obj.getString(key));
				} else if(val instanceof Long){
					return ((Long)val).longValue() == obj.getLong(key);
				} else if(val instanceof Boolean){
					return ((Boolean)val).booleanValue() == obj.getBoolean(key);
				} else if(val instanceof Float){
					return ((Float)val).floatValue() == obj.getDouble(key);
				} else if(val instanceof Double){
					return ((Double)val).doubleValue() == obj.getDouble(key);
				} else if(val instanceof JSONObject){
					JSONObject tmp = obj.getJSONObject(key);
					return (tmp!=null && val.equals(tmp));
				} else if(val instanceof JSONArray){
					JSONArray tmp = obj.getJSONArray(key);
					return (tmp!=null && val.equals(tmp));
				} else {//other type
					Object tmp = obj.get(key);
					return (tmp!=null && tmp.equals(val));
				}
			} else {//key is not in json?
				return val==null;
			}
		} catch (Exception e2) {
		}

		return false;
	}

}
