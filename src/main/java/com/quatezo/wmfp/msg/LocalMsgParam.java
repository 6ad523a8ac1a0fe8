/*
 * Holds decoded message parameters as an ordered list of positional strings and a map of keyed
 * strings, each created lazily on first add, and carries them as a Parcelable or Serializable.
 * writeToParcel writes a count and then each positional string, then a count and then each key and
 * value. The Parcel constructor reads them back in that same order, so the two must change
 * together. Nulls cross the parcel as a private sentinel that is distinct from
 * LocalMsgBuilder.NullStr.
 */
package com.quatezo.wmfp.msg;

import android.os.Parcel;
import android.os.Parcelable;

import com.quatezo.wmfp.utils.JsonUtils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.codehaus.jackson.annotate.JsonIgnore;

public class LocalMsgParam implements Serializable, Parcelable {

	private static final long serialVersionUID = -4686241742263774734L;
	
	/**
	 * Stands in for null keys, values and list items in the parcel and is turned back into null on
	 * read.
	 */
	private static final String NullStr = "__<NullStrRpl--4686241742263774734>__";
	
	public static final Parcelable.Creator<LocalMsgParam> CREATOR = new Parcelable.Creator<LocalMsgParam>() {
		public LocalMsgParam createFromParcel(Parcel in) {
			return new LocalMsgParam(in);
		}
		public LocalMsgParam[] newArray(int size) {
			return new LocalMsgParam[size];
		}
	};
	
	private Vector<String> arrayVals = null;
	private Map<String, String> mapVals = null;
	
	public LocalMsgParam() {
	}
	
	/**
	 * A count of zero leaves the field null, matching a fresh instance, so getters may still
	 * return null after a round trip.
	 */
	private LocalMsgParam(Parcel in) {
		int len = 0;
		String str = null;
		
		len = in.readInt();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				str = in.readString();
				if (str!=null && str.equals(NullStr)) {
					str = null;
				}
				if (arrayVals==null) {
					arrayVals = new Vector<String>();
				}
				arrayVals.add(str);
			}
		}
		
		len = in.readInt();
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				String key = in.readString();
				if (key!=null && key.equals(NullStr)) {
					key = null;
				}
				String val = in.readString();
				if (val!=null && val.equals(NullStr)) {
					val = null;
				}
				if (mapVals==null) {
					mapVals = new HashMap<String, String>();
				}
				mapVals.put(key, val);
			}
		}
	}
	
	public Vector<String> getArrayVals() {
		return arrayVals;
	}

	public void setArrayVals(Vector<String> arrayVals) {
		this.arrayVals = arrayVals;
	}

	public Map<String, String> getMapVals() {
		return mapVals;
	}

	public void setMapVals(Map<String, String> mapVals) {
		this.mapVals = mapVals;
	}

	/**
	 * Counts positional and keyed entries together, treating an absent collection as empty.
	 */
	public int size() {
		return (arrayVals==null?0:arrayVals.size())+(mapVals==null?0:mapVals.size());
	}
	public boolean isEmpty() {
		return ( (arrayVals==null||arrayVals.isEmpty()) && (mapVals==null||mapVals.isEmpty()) );
	}
	/**
	 * Returns "" when empty, and falls back to toString() if JSON conversion throws.
	 */
	public String toDbgString() {
		if (isEmpty()) {
			return "";
		}
		try {
			return JsonUtils.bean2Json(this);
		} catch (Exception e) {
			return toString();
		}
	}
	
	public void add(String v) {
		if (arrayVals==null) {
			arrayVals = new Vector<String>();
		}
		arrayVals.add(v);
	}
	/**
	 * Null or empty keys are ignored; a repeated key overwrites its earlier value.
	 */
	public void add(String k, String v) {
		if (k==null || k.isEmpty()) {
			return;
		}
		if (mapVals==null) {
			mapVals = new HashMap<String, String>();
		}
		mapVals.put(k, v);
	}
	
	/**
	 * An out-of-range index is caught and gives null, the same as a stored null.
	 */
	public @JsonIgnore String get(int idx) {
		if (arrayVals!=null) {
			try{
				return arrayVals.get(idx);
			}catch(Exception e){
				return null;
			}
		} else {
			return null;
		}
	}
	/**
	 * Any failed lookup returns dftVal, but a stored null is still returned as null.
	 */
	public @JsonIgnore String get(int idx, String dftVal) {
		if (arrayVals!=null) {
			try{
				return arrayVals.get(idx);
			}catch(Exception e){
				return dftVal;
			}
		} else {
			return dftVal;
		}
	}
	public @JsonIgnore String get(String key) {
		if (key==null || key.isEmpty()) {
			return null;
		}
		if (mapVals!=null) {
			return mapVals.get(key);
		} else {
			return null;
		}
	}
	/**
	 * Because of containsKey, a key stored with a null value returns null rather than dftVal; only
	 * absent keys fall back.
	 */
	public @JsonIgnore String get(String key, String dftVal) {
		if (key==null || key.isEmpty()) {
			return dftVal;
		}
		if (mapVals!=null && mapVals.containsKey(key)) {
			return mapVals.get(key);
		} else {
			return dftVal;
		}
	}

	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		String str = null;
		int len = arrayVals==null?0:arrayVals.size();
		dest.writeInt(len);
		if (len > 0) {
			for (int i = 0; i < len; i++) {
				str = arrayVals.get(i);
				if (str==null) {
					str = NullStr;
				}
				dest.writeString(str);
			}
		}
		len = mapVals==null?0:mapVals.size();
		dest.writeInt(len);
		if (len > 0) {
			for (Map.Entry<String, String> mapVal:mapVals.entrySet()) {
				String key = mapVal.getKey();
				String val = mapVal.getValue();
				if (key==null) {
					key = NullStr;
				}
				dest.writeString(key);
				if (val==null) {
					val = NullStr;
				}
				dest.writeString(val);
			}
		}
	}
	
}
