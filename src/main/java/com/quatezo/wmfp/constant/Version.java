/*
 * Reads the app's raw version resource as key-value lines into a shared synchronized map, then
 * takes its "Version" entry as the version number. It mirrors that number into PortalVersion.txt
 * on external storage, writing and chmod-ing the file only when it is missing, unreadable or
 * different. getVersion returns "1.0.0" until chkSaveVersionToFile has run. getVersionOfLauncher
 * reads a separate file on external storage.
 */
package com.quatezo.wmfp.constant;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.quatezo.wmfp.portal.R;
import com.quatezo.wmfp.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Version {
    private static final String TAG = "PortalVersion";
    /**
     * Kept across calls. A repeated key overwrites the earlier value.
     */
    private static Map<String,String> versionInfos = Collections.synchronizedMap(new HashMap<>());
    private static String versionNum = "1.0.0";

    /**
     * Parses the key-value pairs of the raw version resource and saves the version number
     * to PortalVersion.txt on external storage when it has changed.
     */
    public static void chkSaveVersionToFile(Context ctx){
        BufferedReader reader = null;
        try{
            reader = new BufferedReader(new InputStreamReader(ctx.getResources().openRawResource(R.raw.version)));
            String line = null;
            String key = null, val = null ; int idx = -1, idx2 = -1; boolean bFirstLine = true;
            while ((line = reader.readLine()) != null){
                if(bFirstLine){
                    // A byte-order mark is stripped from the first line only.
                    if(line.length() > 0 && (line.charAt(0) == 0xFEFF || line.charAt(0) == 0xFFFE)) line = line.substring(1); // 砍掉 BOM
                    bFirstLine = false;
                }

                if (line.startsWith("#") || line.length() == 0) continue;

                // Splitting at the last '=' means "a=b=c" yields key "a=b" and value "c". A line
                // ending in '=' fails this test and is tried as the ':' form instead.
                if( (idx = line.lastIndexOf('=')) >= 0 && idx < line.length() - 1){ // Support Shell Style Properties : "key=val[ #Comments]"
                    key = line.substring(0, idx); idx2 = line.lastIndexOf('#');
                    if(idx2 >= 0 && idx2 < line.length() - 1){ // "key=val#Comments"
                        // For example, "Version=1.2#note" gives the value "1.2". A '#' that ends
                        // the line stays part of the value.
                        val = line.substring(idx + 1, idx2);
                    }else{ // "key=val"
                        val = line.substring(idx + 1);
                    }
                }else if((idx = line.lastIndexOf(':')) >= 0 && idx < line.length() - 1){ // Support YAML Style Properties : "key: val[ #Comments]"
                    key = line.substring(0, idx); idx2 = line.lastIndexOf('#');
                    if(idx2 >= 0 && idx2 < line.length() - 1){ // "key: val#Comments"
                        // In this form a '#' with no space before it makes the whole line be
                        // skipped, not just the comment.
                        if( ! " ".equals(line.substring(idx2 - 1, idx2)) ) continue; // 注释符前一个字符需要是空格：YAML Style Properties: 'key: val # Comments';
                        val = line.substring(idx + 1, idx2);
                    }else{ // "key: val"
                        val = line.substring(idx + 1);
                    }
                }else{
                    continue;
                }
                // For example, "Version: 1.2.3 # build" becomes the key "Version" and the value
                // "1.2.3".
                key = key.trim(); val = val.trim();
                versionInfos.put(key, val);
            }
        } catch (Exception e) {
            Log.e(TAG, "read version info with exception! e="+e.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch(Exception e){};
            }
        }

        String ver = versionInfos.get("Version");
        // If the entry is missing or empty, the previous versionNum is kept.
        if(null != ver && ! ver.isEmpty()) versionNum = ver;

        Log.d(TAG, "portal apk version is \""+versionNum+"\"");

        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "PortalVersion.txt";
        File pathFile = new File(path);

        // The file is compared exactly, without trimming, so any extra characters count as a
        // change. A missing or unreadable file falls through to the write.
        if(pathFile.exists() && pathFile.canRead()){
            String rawData = FileUtils.readFromFile(path);
            if(rawData == null || rawData.isEmpty() || ( ! rawData.equals(versionNum))){
                Log.d(TAG, "version changed from "+rawData+" to "+versionNum);
            }else {
                return;
            }
        }

        FileUtils.writeToFile(path, versionNum);
        try {
            // Makes the file readable and writable by everyone. The "||" retries with busybox's
            // chmod if the plain chmod fails, and failures are only logged.
            Runtime.getRuntime().exec(new String[]{"sh", "-c", "chmod 777 "+path+" || busybox chmod 777 "+path});
        }catch (Exception e){
            Log.d(TAG, e.getMessage());
        }
    }

    public static String getVersion(){
        return versionNum;
    }

    /**
     * Returns the trimmed file content, or "n/a" when the content is null or blank.
     */
    public static String getVersionOfLauncher(){
        String path = Environment.getExternalStorageDirectory().getPath() + File.separator + "LauncherWrapperVersion.txt";
        String str = FileUtils.readFromFile(path);
        if(null != str){
            str = str.trim();
            if(! str.isEmpty()) return str;
        }
        return "n/a";
    }
}
