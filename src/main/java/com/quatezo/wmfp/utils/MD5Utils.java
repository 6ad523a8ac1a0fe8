/*
 * Computes MD5 digests as uppercase hex for UTF-8 strings, streams, files and directory trees.
 * digest(File) reads files under 100 MB in full, but for larger files it uses digestBigFile, which
 * hashes only sampled blocks, so those results are not the MD5 of the whole content. digestDir
 * hashes one string built from each file's relative path and digest. Exceptions are printed and
 * turned into a null result.
 */
package com.quatezo.wmfp.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class MD5Utils {

    private static final char[] HEX_SYMBOLS =  "0123456789ABCDEF".toCharArray();

    private MD5Utils() { }

    /**
     * Returns null for null or empty input. Each byte becomes two characters, high nibble first,
     * for example 0x3C gives "3C".
     */
    private static String bytesToHex(byte[] bs) {
        if(bs == null || bs.length <= 0) {
            return null;
        }

        char[] chs = new char[bs.length * 2];

        for(int i = 0; i < bs.length; ++i) {
            // The mask stops sign extension, so byte -1 becomes 255 and maps to "FF".
            int c = bs[i] & 0xFF;
            chs[i * 2] = HEX_SYMBOLS[c >>> 4];
            chs[i * 2 + 1] = HEX_SYMBOLS[c & 0x0F];
        }

        return new String(chs);
    }

    public static String digest(String target) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            // A null target makes getBytes throw, and the catch turns that into a null result.
            byte[] md5Bytes = md.digest(target.getBytes("UTF-8"));
            return bytesToHex(md5Bytes);
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String digest(final File targetFile) {
        // Returns null for null, missing or non-regular files.
        if((targetFile == null) || (!targetFile.exists()) || (!targetFile.isFile())) {
            return null;
        }

        String md5Str = null;
        final long fileSize = targetFile.length();
        final long LargeFileSizeThreshold = 100L * 1024 * 1024;  //此处采用100M为界定大小的阈值
        if(fileSize >= LargeFileSizeThreshold) {
            md5Str = digestBigFile(targetFile, -1);  //按大文件算法
        }
        else {
            md5Str = digestFullFile(targetFile);  //按常规算法
        }

        return md5Str;
    }

    /**
     * Reads until end of stream but never closes it; closing is left to the caller.
     */
    public static String digest(InputStream is) {
        if(is == null) return null;

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            byte[] readBuf = new byte[1024 * 40];
            int len;
            while(true) {
                len = is.read(readBuf);
                if(len == -1) break;
                if(len > 0) {
                    md.update(readBuf, 0, len);
                }
            }

            return bytesToHex(md.digest());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public static String digestFullFile(File targetFile) {
        long fileSize = targetFile.length();
        // An empty file returns null rather than the MD5 of zero bytes.
        if(fileSize <= 0) {
            return null;
        }

        FileInputStream fis = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();
            fis = new FileInputStream(targetFile);
            final int READ_MAX = 1024 * 40;
            // The buffer is 40 KB, or for smaller files the size rounded up to a multiple of 256,
            // for example 1000 bytes gives 1024.
            final int BLK_SZ = (fileSize >= READ_MAX ? READ_MAX : (((int)fileSize + 255) & 0xFFFFFF00)) ;
            byte[] readBuf = new byte[BLK_SZ];
            int len = 0;

            while(true) {
                len = fis.read(readBuf);  //len最大为BLK_SZ
                if(len == -1) break;
                if(len > 0) {
                    md.update(readBuf, 0, len);
                }
            }

            return bytesToHex(md.digest());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            if(fis != null) {
                try { fis.close(); } catch (Exception ignored) { }
            }
        }
    }

    public static String digestBigFile(File targetFile, int digestBlockSize) {
        //this BLOCK_SIZE is only an expect value, the real block size may differ from this value
        final long fileSize = targetFile.length();
        if(fileSize <= 0) {
            return null;
        }

        final int BLOCK_SIZE_DEFAULT = 10 * 1024 * 1024;  //10MB
        // A block size of 0 or less means 10 MB; anything up to 1 MB is raised to exactly 1 MB.
        final int blockSize = digestBlockSize > 0 ? (digestBlockSize > 1024 * 1024 ? digestBlockSize : (1024 * 1024)) : BLOCK_SIZE_DEFAULT;

        int realBlockSz = 0;
        long skipSize = 0;
        // A file that fits in one block is read whole, so the result equals the full-file MD5.
        if(fileSize <= blockSize) {
            realBlockSz = (int)fileSize;
            skipSize = 0;
        }
        else {
            long totalRdSize = 0;
            long blocks = fileSize / blockSize;
            if(blocks > 10) {
                // Example: a 200 MB file with 10 MB blocks gives 20 blocks, so the stride is 20
                // MB, 1 MB is read and 19 MB skipped, which samples 10 blocks.
                totalRdSize = fileSize / 10; //宏观计算平均块大小时确保分子和分母都大于1024B；实际读取数据块尺寸时仍然以blockSize为参考
                realBlockSz = blockSize / 10;
                skipSize = totalRdSize - realBlockSz;
            }
            else {
                //1 <= blocks <= 10
                realBlockSz = blockSize / ((int)blocks);
                skipSize = blockSize - realBlockSz;
            }
        }

        RandomAccessFile raf = null;

        try {
            raf = new RandomAccessFile(targetFile, "r");
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.reset();

            int readSize = 0;
            boolean bReadToEnd = false;
            final int READ_BLK_MAX = 1024 * 40;
            final int READ_BUF_SZ = realBlockSz < READ_BLK_MAX ? ((realBlockSz + 255) & 0xFFFFFF00) : READ_BLK_MAX;
            byte[] readBuf = new byte[READ_BUF_SZ];
            int blkRemainSz = 0;
            int rdLen = 0;
            long totalRdOffset = 0;

            while(!bReadToEnd && (totalRdOffset < fileSize)) {
                raf.seek(totalRdOffset);
                // The last sample is cut short at the end of the file.
                blkRemainSz = (int) ((((fileSize - totalRdOffset) >= realBlockSz)) ? realBlockSz : (fileSize - totalRdOffset));
                readSize = 0;
                while(!bReadToEnd && (readSize < blkRemainSz)) {
                    rdLen = raf.read(readBuf, 0, (blkRemainSz - readSize) > READ_BUF_SZ ? READ_BUF_SZ : (blkRemainSz - readSize));
                    if(rdLen == -1) {
                        bReadToEnd = true;
                    }
                    else if(rdLen > 0) {
                        readSize += rdLen;
                        md.update(readBuf, 0, rdLen);
                    }
                }

                // The offset moves by the bytes actually read plus the skip, which keeps the
                // sampling stride.
                totalRdOffset += (readSize + skipSize);
            }

            return bytesToHex(md.digest());
        }
        catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        finally {
            if(raf != null) {
                try { raf.close(); } catch (Exception ignored) { }
            }
        }
    }

    public static String digestDir(File targetDir) {
        if(targetDir == null) return null;
        if(!targetDir.exists()) return null;
        // A plain file gets its own digest. An empty directory returns "" rather than a hash.
        if(targetDir.isFile()) {
            return digest(targetDir);
        }
        if(!targetDir.isDirectory()) {
            return null;
        }

        StringBuffer strBuf = new StringBuffer();

        String basePath = targetDir.getAbsolutePath();
        Set<String> filesSet = DirScanner.getInstance().scanDir4AllFile(basePath, null, -1, null, null);
        if((filesSet == null) || filesSet.isEmpty()) {
            return "";
        }

        List<String> filesList = new LinkedList<String>();
        filesList.addAll(filesSet);
        if(filesList.size() > 1) {
            // Sorting makes the result independent of scan order.
            Collections.sort(filesList);
        }

        int prefixLen = basePath.length();

        for(String path : filesList) {
            strBuf.append(path.substring(prefixLen));
            strBuf.append("#");

            File f = new File(path);
            String md5Str = digest(f);
            if(md5Str == null) {
                // When digest gives null, for example for an empty file, the file length stands
                // in, so the entry still changes if the file changes.
                md5Str = String.valueOf(f.length());
            }
            strBuf.append(md5Str);
            strBuf.append("#");
        }

        return digest(strBuf.toString());
    }
}
