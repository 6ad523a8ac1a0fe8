/*
 * Keeps the terminal's task content as a JSON string in mContent, a map from material file names
 * to their paths, and an offline-mode flag, all in one lazily created singleton. Work queued on
 * the global MsgHandler refreshes the content from the portal and rebuilds the file map. The start
 * methods replace the content from a USB path list, a stand-alone data.txt or an exported
 * allTasks.json, then rebuild the map directly. Each start and stop method reports its outcome to
 * an optional EventListener, and stopOfflineMode queues a portal refresh.
 */
package com.quatezo.wmfp.helper;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.quatezo.jni.JniExecCmd;
import com.quatezo.wmfp.constant.GlobalData;
import com.quatezo.wmfp.constant.PathCfg;
import com.quatezo.wmfp.constant.PortalUrl;
import com.quatezo.wmfp.utils.DirScanner;
import com.quatezo.wmfp.utils.FileUtils;
import com.quatezo.wmfp.utils.HttpUtils;
import com.quatezo.wmfp.utils.JsonUtils;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.ShellUtils;
import com.quatezo.wmfp.utils.TvbzLog;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdsHelper {
	private static final String TAG = "IdsHelper";
	private static final TvbzLog log = new TvbzLog(IdsHelper.class);
	private static final int MsgId_CheckToUpdate = MsgHandler.allocGlobalMsgId();
	private static final int MsgId_UpdateFileMapCache = MsgHandler.allocGlobalMsgId();
	/**
	 * Cache file holding the content saved by the last successful portal check; the constructor
	 * reads it back.
	 */
	private static final String IDS_FILE = PathCfg.getDir4Cache() + File.separator + "ids.json";

	private static volatile IdsHelper sInstance = null;
	// global message serial number
	private Object mMsgSerialNum = MsgHandler.allocGlobalSerialNum();
	private Context mContext;
	// global message handler
	private MsgHandler mHandler;
	
	/**
	 * Order matters here. The handler is registered before any message is sent, and the cached
	 * content is loaded so getContent has data before the network answers. The first file-map scan
	 * is queued last.
	 */
	private IdsHelper(Context context) {
		mContext = context;
		mHandler = MsgHandler.getGlobalMsgHandler();
		mHandler.addMsgHandler(new int[] {
			MsgId_CheckToUpdate, MsgId_UpdateFileMapCache
		}, new MsgHandler.MessageHandler() {

			@Override
			public void onHandleMessage(MsgHandler.Message msg) throws InterruptedException {
				if (msg.what == MsgId_CheckToUpdate) {
					msgProc_CheckToUpdate(msg);
				} else if (msg.what == MsgId_UpdateFileMapCache) {
					msgProc_UpdateFileMapCache(msg);
				}
			}
		});

		mContent = FileUtils.readFromFile(IDS_FILE);
		File dir = new File(PathCfg.getDir4OfflineContent());
		if (!dir.exists()) {
			try {
				dir.mkdirs();
				// The plain chmod is tried first, and busybox chmod runs only if that fails.
				String cmd = "chmod 777 " + PathCfg.getDir4OfflineContent() +
					" || busybox chmod 777 " + PathCfg.getDir4OfflineContent();
				ShellUtils.execCmd(cmd);
			} catch (Exception ex) {
				Log.e(TAG, "SyncDirHelper(), make sync directory failed! path=" + PathCfg.getDir4OfflineContent() + ", e=" + ex.getMessage());
			}
		}
		mHandler.sendMessage(mMsgSerialNum, MsgId_UpdateFileMapCache, PathCfg.getDir4TaskMetarial());
	}
	
	/**
	 * Double-checked locking on the volatile field builds the instance once. Before that, a null
	 * context yields null; afterwards, any non-null context that differs from the stored one
	 * replaces it.
	 */
	public static IdsHelper getInstance(Context context) {
		if (sInstance == null) {
			if (context == null) {
				Log.e(TAG, "getInstance(), context is null!");
				return null;  // not initialized yet and no context
			}
			synchronized (IdsHelper.class) {
				if (sInstance == null) {
					sInstance = new IdsHelper(context);
				}
				return sInstance;
			}
		}
		if (sInstance != null && context != null && sInstance.mContext != context) {
			sInstance.mContext = context;
		}
		return sInstance;
	}
	
	private String mContent;

	public synchronized String getContent() {
		return mContent;
	}

	/**
	 * Looks up by the hash of the bare file name, so two different names with the same hashCode
	 * share one entry. Returns null until a scan has found files.
	 */
	public String getPath(String name) {
		if (mNameHashCode2Path != null) {
			return mNameHashCode2Path.get(name.hashCode(), null);
		}
		return null;
	}
	
	/**
	 * Any queued check is removed first, so repeated calls leave one pending check. A negative
	 * delay is treated as zero.
	 */
	public synchronized void checkToUpdate(int delay) {
		 Log.d(TAG, "checkToUpdate(), enter!");
		 mHandler.removeMessage(MsgId_CheckToUpdate);
		 mHandler.sendMessageDelay(mMsgSerialNum, MsgId_CheckToUpdate, 0, 0, null, delay >= 0 ? delay : 0);
	}

	public synchronized void updateFileCache(int delay) {
		 Log.d(TAG, "updateFileCache(), enter!");
		 mHandler.removeMessage(MsgId_UpdateFileMapCache);
		 mHandler.sendMessageDelay(mMsgSerialNum, MsgId_UpdateFileMapCache, PathCfg.getDir4TaskMetarial(), delay < 0 ? 0 : delay);
	}

	private SparseArray<String> mNameHashCode2Path;
	/**
	 * Runs on the handler thread with the directory in msg.obj. The new map is filled in a local
	 * and then swapped in whole, so getPath never sees a half-filled map. An empty or null scan
	 * result keeps the previous map.
	 */
	private void msgProc_UpdateFileMapCache(MsgHandler.Message msg) {
		log.d("msgProc_UpdateFileMapCache(), msg=" + msg);
		String basePath = (String)msg.obj;
		Set<String> files = DirScanner.getInstance().scanDir4AllFile(basePath, "r");
		if (files != null && !files.isEmpty()) {
			SparseArray<String> tmp = new SparseArray<String>();
			for (String item : files) {
				// For a path with no separator, lastIndexOf gives -1 and the whole string is used.
				// If two files in different subdirectories share a name, only one path is kept.
				int idx = item.lastIndexOf(File.separator);
				String name = item.substring(idx + 1);
				tmp.put(name.hashCode(), item);
			}
			mNameHashCode2Path = tmp;
		}
	}
	
	/**
	 * Blocks the handler thread: each failed post is followed by a 3000 ms sleep, so three
	 * failures take about 9 s before parsing starts.
	 */
	private void msgProc_CheckToUpdate(MsgHandler.Message msg) {
		final int maxTryCnt = 3;  // set request max try count
		final long tryTic = 3000;  // set request interval
		int curTryIdx = msg.arg1; 
		if (curTryIdx <= 0) {
			curTryIdx = 0;
		}
    	Log.d(TAG, "msgProc_CheckToUpdate(), ids content maybe changed! curTryIdx=" + curTryIdx);
		String url = PortalUrl.getIdsContent();
		Map<String, String> params = new TreeMap<String, String>();
		params.put("termId", "" + GlobalData.termId);
		params.put("sn", GlobalData.termSn);
		
		// first --- try max 3 times, at interval of 3000 ms
		String retStr = null;
		for (curTryIdx = 0; curTryIdx < maxTryCnt; curTryIdx++) {
			retStr = HttpUtils.httpPost(url, params);
			// A null or empty reply counts as a failure and is retried.
			if (retStr != null && !retStr.isEmpty()) {
				break;
			}
			Log.e(TAG, "msgProc_CheckToUpdate(), request failed! tryIdx=" + curTryIdx + ", retStr=" + retStr);
			try {
				Thread.sleep(tryTic);
			} catch (Exception ex) {}
		}
		// second --- parse return string
		JSONObject root = null;
		try {
			root = (retStr == null || retStr.isEmpty() ? null : new JSONObject(retStr));
			// Only a reply whose code field is "00000" is accepted; its data array is stored
			// indented by 2 spaces and written to IDS_FILE. Any other reply, or a parse error,
			// leaves mContent unchanged.
			if (JsonUtils.chkBeanField(root, "code", "00000")) {
				mContent = root.getJSONArray("data").toString(2);
				FileUtils.writeToFile(IDS_FILE, mContent);
			} else {
				Log.e(TAG, "msgProc_CheckToUpdate(), field invalid! retStr=" + retStr);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}


	/**
	 * Set by the start methods and cleared by stopOfflineMode. mOfflinePath keeps the absolute
	 * base directory of the stand-alone or export source.
	 */
	private boolean mbOfflineMode = false ;
	private String mOfflinePath = null ;

	public boolean getOfflineMode() {return mbOfflineMode;}

	/**
	 * When leaving offline mode, onUpdateOk is called first and the portal refresh is queued 500
	 * ms later.
	 */
	public void stopOfflineMode(EventListener event){
		log.d("stopOfflineMode(), enter. listener=" + event);
		if (mbOfflineMode) {
			mbOfflineMode = false;  // normal online mode
			if (event != null) {
				event.onUpdateOk();
			}
			checkToUpdate(500);
		} else {
			if (event != null) {
				event.onNotChanged();
			}
		}

	}

	/**
	 * Produces a JSON array of quoted paths, e.g. ["/a","/b"], and sets mbOfflineMode. It does not
	 * rescan materials.
	 */
	public void startOfflineMode4UPan(List<String> path ,EventListener event){
		// A null or empty list is reported as a failure here, whereas the other start methods
		// report a bad path as not changed.
		if(null == path || path.isEmpty()){
			if(null != event)
				event.onUpdateFailed();
			return ;
		}
		String contResult = "[";
		int pathCount = path.size() ;
		for(int i=0 ; i < pathCount ;i++){
			// The comma is left off only after the last entry, so a single path gives ["/a"].
			if( i == pathCount - 1){
				contResult += "\"" + path.get(i) + "\"" ;
			}else
				contResult +=  "\"" + path.get(i) + "\"," ;
		}
		contResult += "]";
		log.d("startOfflineMode4UPan(), jsonStr=" + contResult);

		mContent = contResult;
		mbOfflineMode = true;

		if(null != event)
			event.onUpdateOk();
	}
	
	/**
	 * Uses data.txt under path as the new content verbatim, with no JSON check. A missing,
	 * unreadable or empty file reports onNotChanged and leaves the mode as it was.
	 */
	public void startOfflineMode4StandAlone(String path, EventListener event) {
		log.d("startOfflineMode4StandAlone(), enter. baseDir=" + path + ", listener=" + event);
		if (path == null || path.isEmpty()) {
			log.d("startOfflineMode4StandAlone(), invalid param. baseDir=\"" + path + "\"");
			if (event != null) {
				event.onNotChanged();
			}
			return;
		}
		
		File file = new File(path, "data.txt");
		if (!file.exists() || !file.isFile() || !file.canRead()) {
			log.e("startOfflineMode4StandAlone(), file not available! path=" + file.getAbsolutePath());
			if (event != null) {
				event.onNotChanged();
			}
			return;
		}
		String content = FileUtils.readFromFile(file.getAbsolutePath());
		if (content == null || content.isEmpty()) {
			log.e("startOfflineMode4StandAlone(), file content empty! path=" + file.getAbsolutePath());
			if (event != null) {
				event.onNotChanged();
			}
			return;
		}

		mContent = content;
		File dir = new File(path, "materials");
		File[] items = dir.listFiles();
		if (items != null && items.length > 0) {
			log.d("startOfflineMode4StandAlone(), copy files, count:" + items.length);
			// The contents of materials are moved rather than copied, and -f overwrites existing
			// material files with the same name.
			String cmd = "busybox mv -f " + FileUtils.shellQuote(dir.getAbsolutePath()) + "/* " + FileUtils.shellQuote(PathCfg.getDir4TaskMetarial()) + "/";
			JniExecCmd.execCmd(cmd);
		}
		MsgHandler.Message msg = mHandler.obtainMessage();
		msg.obj = PathCfg.getDir4TaskMetarial();
		// The queued rebuild is dropped and the map is rebuilt right away on the calling thread,
		// so getPath finds the moved files before onUpdateOk is called.
		mHandler.removeMessage(MsgId_UpdateFileMapCache);
		msgProc_UpdateFileMapCache(msg);
		log.d("startOfflineMode4StandAlone(), start stand alone offline. path=\"" + path + "\"");
		mbOfflineMode = true;
		mOfflinePath = new File(path).getAbsolutePath();
		if (event != null) {
			event.onUpdateOk();
		}
	}

	/**
	 * Follows the same steps as the stand-alone mode, but reads allTasks.json and keeps only the
	 * tasks meant for this terminal.
	 */
	public void startOfflineMode4Export(String path, EventListener event) {
		log.d("startOfflineMode4Export(), enter. baseDir=" + path + ", listener=" + event);
		if (path == null || path.isEmpty()) {
			log.d("startOfflineMode4Export(), invalid param. baseDir=\"" + path + "\"");
			if (event != null) {
				event.onNotChanged();
			}
			return;
		}
		
		File file = new File(path, "allTasks.json");
		if (!file.exists() || !file.isFile() || !file.canRead()) {
			log.e("startOfflineMode4Export(), file not available! path=" + file.getAbsolutePath());
			if (event != null) {
				event.onNotChanged();
			}
			return;
		}
		String tmpContent = FileUtils.readFromFile(file.getAbsolutePath());
		if (tmpContent == null || tmpContent.isEmpty()) {
			log.e("startOfflineMode4Export(), file content empty! path=" + file.getAbsolutePath());
			if (event != null) {
				event.onNotChanged();
			}
			return;
		}
		// keep only the tasks from allTasks.json whose sns match this terminal
		String content = "[]";
		try {
			final JSONArray allTasks = new JSONArray(tmpContent);
			JSONArray filterTasks = new JSONArray();
			for (int k = 0; k < allTasks.length(); k++) {
				JSONObject task = allTasks.getJSONObject(k);
				JSONArray sns = task.getJSONArray("sns");
				boolean bHasValidSn = false;
				for (int j = 0; j < sns.length(); j++) {
					String val = sns.getString(j);
					// A task is kept when any entry of its sns array ends with GlobalData.termSn.
					// For example, with termSn "AB12" an entry "X-AB12" matches. With a null
					// termSn, no task is kept.
					if (val == null || GlobalData.termSn == null || !val.endsWith(GlobalData.termSn)) {
						continue;
					}
					bHasValidSn = true;
					break;
				}
				if (bHasValidSn) {
					filterTasks.put(task);
				}
			}
			content = filterTasks.toString();
		} catch (JSONException ex) {
			if (event != null) {
				event.onUpdateFailed();
			}
			return;
		}
		mContent = content;
		File dir = new File(path, "materials");
		File[] items = dir.listFiles();
		if (items != null && items.length > 0) {
			log.d("startOfflineMode4Export(), copy files, count:" + items.length);
			String cmd = "busybox mv -f " + FileUtils.shellQuote(dir.getAbsolutePath()) + "/* " + FileUtils.shellQuote(PathCfg.getDir4TaskMetarial()) + "/";
			JniExecCmd.execCmd(cmd);
		}
		MsgHandler.Message msg = mHandler.obtainMessage();
		msg.obj = PathCfg.getDir4TaskMetarial();
		mHandler.removeMessage(MsgId_UpdateFileMapCache);
		msgProc_UpdateFileMapCache(msg);
		log.d("startOfflineMode4Export(), start export offline. path=\"" + path + "\"");
		mbOfflineMode = true;
		mOfflinePath = new File(path).getAbsolutePath();
		if (event != null) {
			event.onUpdateOk();
		}
	}
	
	/**
	 * The callbacks do nothing by default, so a caller overrides only the outcomes it needs.
	 */
	public static class EventListener {
		public void onNotChanged() {}
		public void onUpdateOk() {}
		public void onUpdateFailed() {}
	}


}
