/*
 * Reads a gzip resource named by a URL string through GZIPInputStream and writes the uncompressed
 * bytes to a local file; helper methods split a name at its last dot. doUncompressFile checks for
 * the "gz" extension with getExtension before opening anything, then copies the data in 1024-byte
 * chunks and returns false on any failure it catches.
 */
package com.quatezo.wmfp.utils;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.zip.GZIPInputStream;

public class UncompressFileGZIP {
    private static final String TAG = "UncompressFileGZIP";
    /**
     * GZIP文件解压
     * @param fileName 要解压的文件URL（必须以".gz"结尾）
     * @param descFileName 解压后的文件名
     * @return 解压成功返回true，失败返回false
     */
    public static boolean doUncompressFile(String fileName, String descFileName) {
        // 判断文件名是否以".gz"结尾
        if(! getExtension(fileName).equalsIgnoreCase("gz")) {
            Log.e(TAG,"File name must have extension of \".gz\"");

            return false;
        }

        GZIPInputStream uncompressedInput = null;
        try {
            // 获取GZIP压缩文件输入流
            InputStream fileIn = new URL(fileName).openConnection().getInputStream();
            uncompressedInput = new GZIPInputStream(fileIn);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        FileOutputStream fileout = null;
        try {
            // 创建解压后的文件输出流
            fileout = new FileOutputStream(descFileName);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        // 创建缓冲区
        byte[] buf = new byte[1024];
        int len;
        try {

            // 从GZIP压缩文件输入流中读取数据，写入到解压后的文件输出流中
            while ((len = uncompressedInput.read(buf)) > 0)
                fileout.write(buf, 0, len);
            // 关闭输入流和输出流
            uncompressedInput.close();
            fileout.close();
        } catch (IOException e) {
            e.printStackTrace();
            try { uncompressedInput.close(); } catch (IOException ex) { }
            try { fileout.close(); } catch (IOException ex) { }
            return false;
        }

        return true;
    }

    // 获取文件的扩展名
    public static String getExtension(String fileName) {
        String ext = "";
        int mid = fileName.lastIndexOf(".");
        if(mid > 0 && mid < fileName.length()-1) {
            ext = fileName.substring(mid+1);
        }

        return ext;
    }

    // 获取文件名（不包括扩展名）
    public static String getFileName(String fileName) {
        String filename = "";
        int mid = fileName.lastIndexOf(".");
        if(mid > 0 && mid < fileName.length()-1) {
            filename = fileName.substring(0,mid);
        }

        return filename;
    }
}
