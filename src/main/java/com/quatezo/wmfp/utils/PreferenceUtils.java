/*
 * Wraps SharedPreferences with key-checked typed getters and setters, plus accessors for terminal
 * and server settings. A default instance uses the file cachedXML, and each named file gets one
 * instance, kept in a map guarded by the class lock. The terminal SN and server IP are also
 * mirrored to files in external storage. Their getters fall back to those files or to Constant
 * defaults, then write what they find back into the preferences. Writes commit synchronously while
 * holding a lock on the instance's SharedPreferences.
 */
package com.quatezo.wmfp.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.quatezo.wmfp.constant.Constant;

import java.util.HashMap;
import java.util.Map;

public class PreferenceUtils {
	
	private static final String TAG = "PreferenceUtils";
	
	/**
	 * getInstance updates this when a different Context is passed, but mPreference is opened once
	 * in the constructor and does not follow the change.
	 */
	private volatile Context mContext = null;
	private SharedPreferences mPreference = null;
	/**
	 * Cached result of getTermModel. Once set, it is kept for the life of the instance, even if
	 * the SN changes later.
	 */
	private String mTermModel = null;
	
	private static volatile PreferenceUtils sInstance;
	
	/**
	 * Holds one instance per non-empty file name; it is read and written only under the
	 * PreferenceUtils class lock.
	 */
	private static final Map<String, PreferenceUtils> sInstances = new HashMap<String, PreferenceUtils>();

	/**
	 * Preference key of the last SN
	 */
	private static final String PREF_KEY_Old_TermSn = "OldTermSn";

	/**
	 * Preference key of the Term SN
	 * 
	 * @see PreferenceUtils#getTermSn()
	 * @see PreferenceUtils#getOldTermSn()
	 * @see PreferenceUtils#setTermSn(String)
	 */
	private static final String PREF_KEY_TermSn = "TermSn";

	/**
	 * preference key of Term ID
	 * 
	 * @see #getTermId()
	 */
	private static final String PREF_KEY_TermId = "TermId";
	
	/**
	 * preference key of Term Type
	 * 
	 * @see #getTermType()
	 */
	private static final String PREF_KEY_TermType = "TermType";
	
	/**
	 * preference key of term name
	 * 
	 * @see #getTermName()
	 */
	private static final String PREF_KEY_TermName = "TermName";
	
	/**
	 * preference key of term pos code
	 * 
	 * @see #getTermPosCode()
	 */
	private static final String PREF_KEY_TermPosCode = "TermPosCode";
	
	/**
	 * preference key of term pos desc
	 * 
	 * @see #getTermPosDesc()
	 */
	private static final String PREF_KEY_TermPosDesc = "TermPosDesc";
	
	/**
	 * preference key of server ip
	 * 
	 * @see #getServerIp()
	 */
	private static final String PREF_KEY_ServerIp = "ServerIp";

	/**
	 * preference key of file server port
	 *
	 * @see #getFileServerPort()
	 */
	private static final String PREF_KEY_FileServerPort = "FileServerPort";

	/**
	 * preference key of server port
	 *
	 * @see #getServerPort()
	 */
	private static final String PREF_KEY_ServerPort = "ServerPort";

	protected PreferenceUtils(Context context, String fileName) {
		super();
		
		mContext = context;
		
		// A null or empty name maps to cachedXML, the same file the default singleton uses.
		if (null == fileName || fileName.isEmpty()) {
			
			fileName = "cachedXML";
		}

		mPreference = context.getSharedPreferences(fileName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Creates the default instance with double-checked locking. A null Context before creation
	 * returns null; afterwards a null Context returns the existing instance.
	 */
	public static PreferenceUtils getInstance(Context context) {
		
		if (sInstance == null) {
			
			if (context == null){
				return null;
			}
			
			synchronized(PreferenceUtils.class) {
				if (sInstance == null){
					sInstance = new PreferenceUtils(context, null);
				}
				return sInstance;
			}
			
		}else{
			if (sInstance != null && context != null){
				if (context != sInstance.mContext){
					// 不同的实例，很可能来自不同的Service/Context,
					// 所以一般来说需要更新context对象
					sInstance.mContext = context;
				}
			}
		}
		
		return sInstance;
	}
	
	/**
	 * A null or empty name goes to the default instance. Otherwise the map lookup, creation and
	 * Context swap all happen in one synchronized block, so two threads asking for the same name
	 * get the same object.
	 */
	public static PreferenceUtils getInstance(Context context, String fileName) {
		
		if (null == fileName || fileName.isEmpty()) {
			
			return getInstance(context);
		}
		
		else {
			
			synchronized(PreferenceUtils.class) {
				
				PreferenceUtils instance = sInstances.get(fileName);
			
				if (instance == null) {

					if (context == null) {
						return null;
					}
					
					sInstances.put(fileName, (instance = new PreferenceUtils(context, fileName)));
				}
			
				else if ( context != null
							&& context != instance.mContext )
				{
					// 不同的实例，很可能来自不同的Service/Context,
					// 所以一般来说需要更新context对象
					instance.mContext = context;
				}
				
				return instance;
			}
		}
	}
	
	public boolean containsKey(String key) {

		// Uses a sentinel default to tell a missing key from a stored value, so it only works for
		// keys that hold a String. A stored value equal to the sentinel reads as missing.
		return key != null
				&& !key.isEmpty()
				&& !"__<Not-Exist>__".equals(mPreference.getString(key, "__<Not-Exist>__"));
	}

	public void remove(String key) {

		if (key != null && !key.isEmpty()) {
			
			synchronized (mPreference) {
				
				Editor editor = mPreference.edit();
				editor.remove(key);
				editor.commit();
			}
		}
	}
	
	/**
	 * Null or empty keys never reach SharedPreferences. The overloads without a default return "",
	 * -1, -1, -1 or false.
	 */
	public String getString(String key) {
		
		return (key != null && !key.isEmpty()) ? mPreference.getString(key, "") : "";
	}
	
	public String getString(String key, String defvalue) {
		
		return (key != null && !key.isEmpty()) ? mPreference.getString(key, defvalue) : defvalue;
	}
	
	public int getInt(String key) {
		
		return (key != null && !key.isEmpty()) ? mPreference.getInt(key, -1) : -1;
	}
	
	public int getInt(String key, int defvalue) {

		int ret = defvalue;

		if (key != null && !key.isEmpty()) {

			try {
				// Unlike the other getters, this one catches errors, such as a key holding a value
				// that is not an int, and returns the default instead.
				ret = mPreference.getInt(key, defvalue);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	public long getLong(String key) {
		
		return (key != null && !key.isEmpty()) ? mPreference.getLong(key, -1) : -1;
	}
	
	public long getLong(String key, long defvalue) {
		
		return (key != null && !key.isEmpty()) ? mPreference.getLong(key, defvalue) : defvalue;
	}
	
	public float getFloat(String key) {
		
		return (key != null && !key.isEmpty()) ? mPreference.getFloat(key, -1) : -1;
	}
	
	public float getFloat(String key, float defvalue) {
		
		return (key != null && !key.isEmpty()) ? mPreference.getFloat(key, defvalue) : defvalue;
	}
	
	public boolean getBoolean(String key) {
		
		return (key != null && !key.isEmpty()) ? mPreference.getBoolean(key, false) : false;
	}
	
	public boolean getBoolean(String key, boolean defvalue) {
		
		return (key != null && !key.isEmpty()) ? mPreference.getBoolean(key, defvalue) : defvalue;
	}
	
	public void putString(String key, String value) {
		
		if (key != null && !key.isEmpty()) {
			
			// commit writes synchronously, and locking on mPreference keeps edits from this
			// instance from interleaving.
			synchronized (mPreference) {
				
				Editor editor = mPreference.edit();
				editor.putString(key, value);
				editor.commit();
			}
		}
	}
	
	public void putInt(String key, int value) {
		
		if (key != null && !key.isEmpty()) {
			
			synchronized (mPreference) {
				
				Editor editor = mPreference.edit();
				editor.putInt(key, value);
				editor.commit();
			}
		}
	}
	
	public void putLong(String key, long value) {
		
		if (key != null && !key.isEmpty()) {
			
			synchronized (mPreference) {
				
				Editor editor = mPreference.edit();
				editor.putLong(key, value);
				editor.commit();
			}
		}
	}
	
	public void putFloat(String key, float value) {
		
		if (key != null && !key.isEmpty()) {
			
			synchronized (mPreference) {
				
				Editor editor = mPreference.edit();
				editor.putFloat(key, value);
				editor.commit();
			}
		}
	}
	
	public void putBoolean(String key, boolean value) {
		
		if (key != null && !key.isEmpty()) {
			
			synchronized (mPreference) {
				
				Editor editor = mPreference.edit();
				editor.putBoolean(key, value);
				editor.commit();
			}
		}
	}

	/**
	 * get Term Model From Term SN
	 *
	 * @return String
	 */
	public String getTermModel() {

		if (mTermModel != null) {
			return mTermModel;
		}

		final String sn = getTermSn();

		if (TextUtils.isEmpty(sn)) {
			return null;
		}

		// The model is the second dash-separated field and needs at least three fields.
		// "AB-X100-0001" gives X100, while "AB-X100" leaves the model null.
		final String[] sa = sn.split("-");

		if (!(sa.length < 3)) {
			mTermModel = sa[1];
		}

		return mTermModel;
	}

	/**
	 * Get the Term SN
	 * 
	 * @see PreferenceUtils#getOldTermSn()
	 * @see PreferenceUtils#setTermSn(String)
	 * @see PreferenceUtils#PREF_KEY_TermSn
	 *
	 * @return Term SN
	 */
	public String getTermSn() {

		/**
		 * Return the cached Term SN if it's valid
		 */
		String cachedSn = getString(PREF_KEY_TermSn);

		// A stored SN of four characters or fewer counts as invalid, so "ABCD" falls through to
		// the TermSN file on external storage.
		if (cachedSn != null && cachedSn.length() > 4) {

			return cachedSn;
		}

		/**
		 * Check the local file to get Term SN
		 *
		 * @see Environment.getExternalStorageDirectory().getPath() + "/TermSN"
		 *
		 * @see PreferenceUtils#setTermSn(String)
		 */
		final String filename =
				Environment.getExternalStorageDirectory().getPath()
				+ "/TermSN";

		final String fileSn = FileUtils.readFromFile(filename);

		// A non-empty file value is saved into preferences, so later calls skip the file read.
		if (!TextUtils.isEmpty(fileSn)) {

			/**
			 * Update the cached Term SN
			 */

			putString(PREF_KEY_TermSn, cachedSn = fileSn);

			return cachedSn;
		}

		/**
		 * Sorry, we don't find any Term SN
		 */

		return null;
	}

	/**
	 * Get the old local term SN
	 *
	 * @see PreferenceUtils#setTermSn(String)
	 * @see PreferenceUtils#PREF_KEY_Old_TermSn
	 *
	 * @return Old Local Term SN
	 */
	public String getOldTermSn() {

		return getString(PREF_KEY_Old_TermSn);
	}

	public int getTermId() {
		
		// An unset ID reads as 0, while getTermType defaults to 100 and getTermPosCode to -1.
		return getInt(PREF_KEY_TermId, 0);
	}
	
	public int getTermType() {
		
		return getInt(PREF_KEY_TermType, 100);
	}
	
	public void setTermType(int type) {

		putInt(PREF_KEY_TermType, type);
	}
	
	public String getTermName() {
		
		return getString(PREF_KEY_TermName);
	}
	
	public int getTermPosCode() {
		
		return getInt(PREF_KEY_TermPosCode, -1);
	}
	
	public void setTermPosCode(int posCode) {
		
		putInt(PREF_KEY_TermPosCode, posCode);
	}
	
	public String getTermPosDesc() {
		
		return getString(PREF_KEY_TermPosDesc, "");
	}
	
	public void setTermName(String termName) {
		
		putString(PREF_KEY_TermName, termName);
	}
	
	public void setTermPosDesc(String posDesc) {
		
		putString(PREF_KEY_TermPosDesc, posDesc);
	}
	
	public void setTermSn(String termSn) {
		
		// The previous value is read before it is overwritten so that it can be kept as OldTermSn.
		final String oldSn = getString(PREF_KEY_TermSn);
		
		putString(PREF_KEY_TermSn, termSn);

		// The file and OldTermSn are updated only when the new SN is non-empty and differs from
		// the old one. Storing the same SN again leaves OldTermSn alone, and an empty SN changes
		// only the preference.
		if ( !TextUtils.isEmpty(termSn)
				&& !termSn.equals(oldSn) )
		{

			FileUtils.writeToFile(
					(Environment.getExternalStorageDirectory().getPath()
							+ "/TermSN"),
					termSn
			);

			putString(PREF_KEY_Old_TermSn, oldSn);
		}
	}
	
	public void setTermId(int termId) {
		
		putInt(PREF_KEY_TermId, termId);
	}
	
	public String getServerIp() {

		// Looks first in preferences, then in the ServerIp file on external storage, then uses
		// Constant.DEFAULT_IP. Whichever value is used is written back to preferences, but the
		// default is not written to the file.
		String ip = getString(PREF_KEY_ServerIp);

		if (ip != null && !ip.isEmpty()) {

			return ip;
		}

		else {

			final String filename =
					Environment.getExternalStorageDirectory().getPath()
					+ "/ServerIp";

			if (TextUtils.isEmpty(ip = FileUtils.readFromFile(filename))) {

				// 如果外置存储中也找不到ip则直接使用默认的服务器地址
				Log.e(TAG, "getServerIp(), get server ip failed! default=" + (ip = Constant.DEFAULT_IP));

				putString(PREF_KEY_ServerIp, ip);

				return ip;
			}

			else {

				Log.e(TAG, "getServerIp(), use cache server ip " + ip);

				putString(PREF_KEY_ServerIp, ip);

				return ip;
			}
		}
	}

	public String getFileServerPort() {

		String port = getString(PREF_KEY_FileServerPort);

		if (port != null && !port.isEmpty()) {

			return port;
		}

		else {

			// Stores the default port so that later reads find it in preferences.
			Log.e(TAG, "getFileServerPort(), get file server port failed! default=" + (port = Constant.DEFAULT_FILE_PORT));

			putString(PREF_KEY_FileServerPort, port);

			return port;
		}
	}

	/**
	 * Follows the same preference-then-default steps as getFileServerPort, using
	 * Constant.DEFAULT_PORT.
	 */
	public String getServerPort() {

		String port = getString(PREF_KEY_ServerPort);

		if (port != null && !port.isEmpty()) {

			return port;
		}

		else {

			Log.e(TAG, "getServerPort(), get server port failed! default=" + (port = Constant.DEFAULT_PORT));

			putString(PREF_KEY_ServerPort, port);

			return port;
		}
	}

	public void setServerIp(String serverIp) {

		// Null or empty values are ignored, and the file copy is rewritten only when the value
		// changes.
		if (serverIp != null && !serverIp.isEmpty()) {

			final String oldServerIp = getString(PREF_KEY_ServerIp);

			Log.d(TAG, "setServerIp(), set server ip: '" + serverIp + "', oldServerIp='" + oldServerIp + "'");

			putString(PREF_KEY_ServerIp, serverIp);

			if (!serverIp.equals(oldServerIp)) {

				FileUtils.writeToFile(
						(Environment.getExternalStorageDirectory().getPath()
								+ "/ServerIp"),
						serverIp
				);
			}
		}
	}

	/**
	 * 默认桌面方向，1：竖向
	 *
	 * @return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 或
	 * 			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
	 */
	public int getRequestedOrientation() {

		// Returns 0 when the key was never set.
		return getInt("RequestedOrientation", 0);
	}

	/**
	 * 默认桌面方向，1：竖向
	 *
	 * @param orientation ActivityInfo.SCREEN_ORIENTATION_PORTRAIT 或
	 * 			ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
	 */
	public void setRequestedOrientation(int orientation) {

		putInt("RequestedOrientation", orientation);
	}
}
