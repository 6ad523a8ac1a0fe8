/*
 * Decompresses gzip data held in memory and extracts .tar.gz files into a directory. uncompress
 * inflates a byte array through a GZIPInputStream into a growing output buffer. unGZipFile1 chains
 * file, gzip and tar streams, walks the tar entries, skips any entry whose canonical path falls
 * outside the target directory, creates directories, writes file contents and returns the paths it
 * recorded. unGZipFile reduces that list to a boolean, and errors are printed and swallowed rather
 * than thrown.
 */
package com.quatezo.wmfp.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;

/**
 * GZip压缩工具
 *
 */
public class GZipUtil
{
  /**
   * 解压gzip数据
   *
   * @param data gzip数据
   * @return 解压数据，null解压失败
   */
  public static byte[] uncompress(byte[] data)
  {
    // Null or empty input returns null, the same result as a failure.
    if (data == null || data.length == 0)
      return null;

    ByteArrayOutputStream out = null;
    ByteArrayInputStream in = null;
    GZIPInputStream gzip = null;
    byte[] result = null;
    try
    {
      out = new ByteArrayOutputStream();
      in = new ByteArrayInputStream(data);
      gzip = new GZIPInputStream(in);
      byte[] buffer = new byte[1024];
      int offset;
      // Loops until read returns -1 at end of stream, and each pass copies only the count actually
      // read.
      while ((offset = gzip.read(buffer)) >= 0)
        out.write(buffer, 0, offset);

      // 拷贝数据
      result = out.toByteArray();
    }
    catch (IOException e)
    {
      // Corrupt or truncated gzip data yields null rather than a partial result.
      result = null;
      e.printStackTrace();
    }
    finally
    {
      // Each stream is closed in its own try, so a failure closing one does not skip the others.
      if (gzip != null)
      {
        try
        {
          gzip.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }

      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }

      if (out != null)
      {
        try
        {
          out.close();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
      }
    }

    return result;
  }

  /**
   * gzip解压
   *
   * @param gzFilePath gz文件路径
   * @param destDirPath 解压缩目标路径
   * @return true解压出至少一个文件，否则false
   */
  public static boolean unGZipFile(String gzFilePath, String destDirPath)
  {
    // Example: an archive that extracts no recorded path gives an empty list and false, while a
    // run that wrote some files before an error still returns true.
    List<String> names = unGZipFile1(gzFilePath, destDirPath);
    return names != null && !names.isEmpty();
  }

  /**
  * gzip解压缩
  *
  * @param gzFilePath gz文件路径
  * @param destDirPath 解压缩目标路径
  * @return 解压缩后的文件路径列表，出错时为出错前已解压的文件
  */
  public static List<String> unGZipFile1(String gzFilePath, String destDirPath)
  {
    // Paths are appended as entries are processed, so an exception midway still returns the ones
    // recorded before it.
    List<String> fileNameList = new ArrayList<String>();
    FileInputStream fileInputStream = null;
    GZIPInputStream gzInputStream = null;
    TarArchiveInputStream tarInputStream = null;
    OutputStream outputStream = null;
    try
    {
      // 读取gzip文件
      fileInputStream = new FileInputStream(gzFilePath);
      gzInputStream = new GZIPInputStream(fileInputStream);
      tarInputStream = new TarArchiveInputStream(gzInputStream);

      // destDir serves only as the reference for the containment checks below.
      File destDir = new File(destDirPath + File.separator);
      TarArchiveEntry entry = null;
      while ((entry = tarInputStream.getNextTarEntry()) != null)
      {
        // 目标文件路径
        String zipName = entry.getName();
        // Example: target /tmp/out and entry a/b.txt give /tmp/out/a/b.txt.
        String fileName = destDirPath + File.separator + zipName;
        System.out.println("##### unGZipFile1 " + fileName);

        File file = new File(fileName);
        // An entry that resolves outside the target, such as ../x, is skipped and not recorded.
        if (!isInsideDir(destDir, file))
          continue;
        // 文件夹不存在则创建文件夹
        if (entry.isDirectory())
        {
          // mkdir creates only the last level of the path.
          if (!file.exists())
            file.mkdir();

          // 写出文件夹下的各个条目
          TarArchiveEntry[] entries = entry.getDirectoryEntries();
          for (int i = 0; i < entries.length; i++)
          {
            // Child names also come from the archive, so each is checked for containment again.
            file = new File(fileName + File.separator + entries[i].getName());
            if (!isInsideDir(destDir, file))
              continue;
            fileNameList.add(fileName + File.separator + entries[i].getName());
            outputStream = new FileOutputStream(file);
            try
            {
              // 读取数据
              byte[] buffer = new byte[1024];
              int len;
              // Copies from the tar stream's current entry until it reports -1.
              while ((len = tarInputStream.read(buffer)) != -1)
                outputStream.write(buffer, 0, len);
            }
            catch (Exception e)
            {
              e.printStackTrace();
            }
            finally
            {
              // Each output file is closed as soon as it is written; the outer finally may close
              // the last stream again.
              outputStream.close();
            }
          }
        }
        else
        {
          // 如果是文件
          fileNameList.add(fileName);

          // 创建目录
          mkDir(new File(fileName.substring(0, fileName.lastIndexOf("/"))));

          // Parent directories are created just before, from the path up to its last '/', e.g.
          // /tmp/out/a/b.txt gives /tmp/out/a.
          outputStream = new FileOutputStream(file);
          try
          {
            // 读取数据
            byte[] buffer = new byte[1024];
            int len;
            // Copies the current entry's data until the tar stream reports -1 at the entry's end.
            while ((len = tarInputStream.read(buffer)) != -1)
              outputStream.write(buffer, 0, len);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          finally
          {
            outputStream.close();
          }
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    finally
    {
      // Streams are closed from the outermost wrapper inward, each close failure ignored.
      if (tarInputStream != null)
      {
        try
        {
          tarInputStream.close();
        }
        catch (Exception e)
        {
        }
      }

      if (gzInputStream != null)
      {
        try
        {
          gzInputStream.close();
        }
        catch (Exception e)
        {
        }
      }

      if (fileInputStream != null)
      {
        try
        {
          fileInputStream.close();
        }
        catch (Exception e)
        {
        }
      }

      if (outputStream != null)
      {
        try
        {
          outputStream.close();
        }
        catch (Exception e)
        {
        }
      }
    }

    return fileNameList;
  }

  /*
   * 判断文件是否位于目录之内
   */
  private static boolean isInsideDir(File dir, File file) throws IOException
  {
    // Canonical paths resolve ".." and symbolic links, so an entry such as a/../../x is compared
    // by where it really points.
    String dirPath = dir.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    // The trailing separator stops a sibling such as /tmp/out2 from matching the prefix /tmp/out.
    if (!dirPath.endsWith(File.separator))
      dirPath += File.separator;
    // The second test accepts the directory itself as being inside.
    return filePath.startsWith(dirPath) || (filePath + File.separator).equals(dirPath);
  }

  /*
   * 创建目录
   */
  private static void mkDir(File filePath)
  {
     // Parents are created first, by recursion, then this directory. A relative path without a
     // parent part has no parent to create.
     if (filePath.getParentFile() == null || filePath.getParentFile().exists())
       filePath.mkdir();
     else
     {
       // 递归创建父目录
       mkDir(filePath.getParentFile());
       // The result of mkdir is ignored, so a directory that already exists causes no error.
       filePath.mkdir();
     }
   }
}
