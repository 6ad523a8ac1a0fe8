/*
 * Checks mount points for a readable offline task folder named in Constant, and reports a matching
 * mount path through a shared static callback about 1000 ms later on the global message handler.
 * Scanning happens in the constructors, but the callback is read only when the delayed task runs.
 */
package com.quatezo.wmfp.helper;

import com.quatezo.wmfp.constant.Constant;
import com.quatezo.wmfp.portal.MainActivity;
import com.quatezo.wmfp.utils.MsgHandler;
import com.quatezo.wmfp.utils.TvbzLog;

import java.io.File;
import java.util.List;

public class ExtDevOfflineTaskFinder {

	private static ExtDevOfflineTaskFinder mExtDevOfflineTaskFinder = new
			ExtDevOfflineTaskFinder();
	private static OfflineTaskFinedCb mOfflineTaskFinedCb ;
	private TvbzLog sLog = new TvbzLog(MainActivity.class);

	public interface OfflineTaskFinedCb{
		void onFind(String path);
	}

	public ExtDevOfflineTaskFinder(){
		MsgHandler.getGlobalMsgHandler().postDelay(new Runnable() {
			@Override
			public void run() {
				String mountPath = checkOfflineTask();
				if(null != mountPath && !mountPath.isEmpty()){
					if(null != mOfflineTaskFinedCb){
						mOfflineTaskFinedCb.onFind(mountPath);
					}
				}
			}
		}, 1000);
	}

	public static ExtDevOfflineTaskFinder getInstance(OfflineTaskFinedCb
			offlineTaskFinedCb ,  List<String> path){
		// Whichever branch runs, the static callback ends up as the one just passed, for every
		// instance. path must not be null, because size() is called on it.
		if(null == mOfflineTaskFinedCb || mOfflineTaskFinedCb != offlineTaskFinedCb) {
			mOfflineTaskFinedCb = offlineTaskFinedCb;
		}
		if(path.size() == 0){
			return mExtDevOfflineTaskFinder;
		}

		return new ExtDevOfflineTaskFinder(path);
	}

	public ExtDevOfflineTaskFinder(final List<String> path){
		
		String tmpMountPath = "";
		// Every readable path is checked, and a later match overwrites an earlier one. With paths
		// a and b both holding a target folder, the result is b; with no match it stays empty.
		for (String pathItem : path) {
			File mountFile = new File(pathItem);
			if(mountFile.exists() && mountFile.canRead()){

				for(String fnameItem : msTargetFoldName){
					File fname = new File(pathItem + File.separator + fnameItem);
					if(fname.exists() && fname.canRead()){
						tmpMountPath = pathItem;
					}
				}
			}

		}
		final String finalMountPath = tmpMountPath;

		MsgHandler.getGlobalMsgHandler().postDelay(new Runnable() {
			@Override
			public void run() {
				// Unlike the no-argument constructor, this reports an empty result too, so the
				// callback can receive "" when no path matched.
				if(null != path && !path.isEmpty())
				if (null != mOfflineTaskFinedCb) {
					sLog.d("ExtDevOfflineTaskFinder , finalMountPath="+finalMountPath);
					mOfflineTaskFinedCb.onFind(finalMountPath);
				}

			}
		}, 1000);
	}

	private static final String[] msMountPath = {
			"/mnt/usb/sda1",
			"/mnt/sda/sda1",
			"/storage/external_storage/sda1",
			"/storage/USBDisk0"
	};

	private static final String[] msTargetFoldName = { 
		Constant.StandAloneDirName, Constant.ExportDirName, Constant.UPanDirName,
	};

	/**
	 * Returns the first mount point, in list order, that has a readable target folder, or null
	 * when none does.
	 */
	public String checkOfflineTask(){
		for (String pathItem : msMountPath) {
			File mountFile = new File(pathItem);
			if(mountFile.exists() && mountFile.canRead()){

				for(String fnameItem : msTargetFoldName){
					File fname = new File(pathItem + File.separator + fnameItem);
					if(fname.exists() && fname.canRead())
						return pathItem;
				}
			}
		}
		return null;
	}
}
