/*
 * Static helpers for file work on Android: reading and writing text, bytes and Base64-encoded
 * serialized objects, listing and searching directory trees, deleting files and empty directories,
 * copying and syncing directories, and comparing content by MD5. The only shared state is the
 * constant line separator used by the line writers. Permission changes run through
 * ShellUtils.execCmd, with each argument wrapped by shellQuote, trying "busybox chmod" first and
 * plain chmod if that fails. A "<path>.md5" sidecar holding "lastModified#md5" caches a file's
 * hash: saveFileMd5 and readFileMd5 write it, deleteFile and deleteFileMd5 remove it, and
 * readFileMd5 trusts it only while the file's timestamp is unchanged.
 */
package com.quatezo.wmfp.utils;

import android.util.Base64;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Every member is static and the class keeps no mutable state, so its methods can be called from
 * any thread without setup.
 */
@SuppressWarnings("unchecked")
public class FileUtils {
	/**
	 * The line terminator appended by wirteLineToFile and wirteLinesToFile, fixed once when the
	 * class loads.
	 */
	private static final String newLineChar;
	
	static {
		String tmp=System.getProperty("line.separator");
		
		// A missing or empty property falls back to "\n", so every written line still ends with a
		// terminator.
		if (tmp==null||tmp.isEmpty())tmp="\n";
		
		newLineChar=tmp;
	}
	
	/**
	 * Wraps the argument in single quotes and turns each embedded quote into '\'' (close the
	 * quote, add an escaped quote, reopen), so a'b becomes 'a'\''b' and the shell sees it as one
	 * literal word even with spaces or metacharacters. A null argument throws
	 * NullPointerException.
	 */
	public static String shellQuote(String arg){
		return "'"+arg.replace("'", "'\\''")+"'";
	}
	
	/**
	 * Reads the whole file line by line and joins the lines with no separator, so line breaks are
	 * dropped. Any failure, including a missing file, returns "", which looks the same as an empty
	 * file.
	 */
	public static String getJson(String path){

        FileReader f = null;
		BufferedReader d = null;
		
        try {
            f = new FileReader(path);
            d = new BufferedReader(f );

            String s = d.readLine();
            String ret = "";
            while (s != null) {
                ret = ret + s;

                s = d.readLine();
            }

            return ret;


        } catch (Exception e){
			
        } finally {
			// Closing the BufferedReader also closes the FileReader; the second close covers the
			// case where the reader was never built. Each close sits in its own catch, so a null
			// reference or a failing close is ignored.
			try {
				d.close();
			} catch (Exception e) {
				
			}
			try {
				f.close();
			} catch (Exception e) {
				
			}
		}
		
        return "";
    }
	
	public static boolean isFileExist(String path) {
		
		return new File(path).exists();
	}
	
	/**
	 * Returns true at once if anything already exists at the path, directory included. A path
	 * ending in a separator is rejected. perm is passed to chmod as given, for example "777" from
	 * writeToFile, and its result is not checked.
	 */
	public static boolean createFile(String path,String perm) {
		if (path==null||path.isEmpty()||path.endsWith(File.separator))return false;
		
		File f= new File(path);
		
		if (f.exists())return true;
		
		File tmp=f.getParentFile();
		
		if (tmp!=null&&!tmp.exists()) {
			if (!tmp.mkdirs())return false;
			
			// Only the direct parent is chmodded to 777; any higher directories that mkdirs
			// created keep their default mode. If busybox fails or is absent, the part after ||
			// runs the system chmod.
			String parent=shellQuote(String.valueOf(f.getParentFile()));
			ShellUtils.execCmd("busybox chmod 777 "+parent+" || chmod 777 "+parent);
		}
		
		try {
			// createNewFile returns false if another process created the file after the exists
			// check, and that case is reported as failure.
			if (!f.createNewFile())return false;
			
			if (perm!=null&&!perm.isEmpty()){
				String qPerm=shellQuote(perm);
				String qPath=shellQuote(f.getAbsolutePath());
				ShellUtils.execCmd("busybox chmod "+qPerm+" "+qPath+" || chmod "+qPerm+" "+qPath);
			}
			
			return true;
		} catch (Exception e) {
		
		}
		
		return false;
	}
	
	/**
	 * Any existing file is deleted before writing, so it is gone even if the write then fails; for
	 * example, a null data array throws inside the try and the method returns false.
	 */
	public static boolean saveDataToFile(byte[] data,String path){
		File tmp=new File(path);
		
		if (tmp.exists())tmp.delete();
		
		FileOutputStream out=null;
		
		try {
			out=new FileOutputStream(path);
			
			out.write(data);
			
			out.flush();
			
			return true;
		} catch (Exception e) {
			
		} finally{
			if (out!=null)
				try {
					out.close();
				} catch (Exception e2) {
					
				}
		}
		
		return false;
	}
	
	/**
	 * Depth-first collection of every non-directory entry under path into retArg, which is created
	 * when null. If path is not a directory, retArg is returned unchanged, possibly null.
	 * Directories reached through symlinks are entered because isDirectory follows links. Order
	 * follows listFiles and is unspecified.
	 */
	public static List<File> getFiles(String path,List<File> retArg){
		File f=new File(path);
		
		if (f.isDirectory()){
			
			List<File> ret=retArg==null?new ArrayList<File>():retArg;
			
			File[] files=f.listFiles();
			
			if (files!=null&&files.length>0)for (File i:files){
				if (i.isDirectory())getFiles(i.getAbsolutePath(),ret);
				else ret.add(i);
			}
			
			return ret;
		}
		return retArg;
	}
	
	/**
	 * Same walk as getFiles but collects absolute path strings; getAllEmptyDirs uses it to find
	 * every regular file under a root.
	 */
	public static List<String> getFilesEx(String path,List<String> retArg){
		File f=new File(path);
		
		if (f.isDirectory()){
			
			List<String> ret=retArg==null?new ArrayList<String>():retArg;
			
			File[] files=f.listFiles();
			
			if (files!=null&&files.length>0)for (File i:files){
				String tmp=i.getAbsolutePath();
				if (i.isDirectory())getFilesEx(tmp,ret);
				else ret.add(tmp);
			}
			
			return ret;
		}
		return retArg;
	}
	
	/**
	 * Collects subdirectories in post-order: a directory's descendants are added before it, and
	 * the root itself is never added. For a/b/c, getDirs("a") recurses into a/b, then into a/b/c,
	 * adds a/b/c, then adds a/b.
	 */
	public static List<File> getDirs(String path,List<File> retNow) {
		File f=new File(path);
		
		if (f.isDirectory()){
			
			List<File> ret=retNow==null?new ArrayList<File>():retNow;
			
			File[] files=f.listFiles();
			
			if (files!=null&&files.length>0)for (File i:files){
				if (i.isDirectory()){
					getDirs(i.getAbsolutePath(),ret);
					ret.add(i);
				}
            }
			
			return ret;
		}
		
		return retNow;
	}
	
	/**
	 * String form of getDirs, in the same post-order; getAllEmptyDirs uses it as its list of
	 * candidates.
	 */
	public static List<String> getDirsEx(String path,List<String> retNow) {
		File f=new File(path);
		
		if (f.isDirectory()){
			
			List<String> ret=retNow==null?new ArrayList<String>():retNow;
			
			File[] files=f.listFiles();
			
			if (files!=null&&files.length>0)for (File i:files){
				if (i.isDirectory()){
					String tmp=i.getAbsolutePath();
					getDirsEx(tmp,ret);
					ret.add(tmp);
				}
            }
			
			return ret;
		}
		
		return retNow;
	}
	
	/**
	 * A directory counts as empty when no regular file exists anywhere below it, so a directory
	 * holding only empty directories also counts. The root is never included. The method returns
	 * null rather than an empty list when nothing qualifies or on error. The result is sorted so
	 * that descendants come before their ancestors.
	 */
	public static List<String> getAllEmptyDirs(String dir){
		if (dir==null||dir.isEmpty()) 
			return null;
		
		File f=new File(dir);
		
		try{
			
			if (!f.isDirectory())
				return null;
			
			List<String> alls=FileUtils.getDirsEx(dir,null);
			
			if (alls==null||alls.isEmpty())
				return null;
			
			List<String> notEmpty=FileUtils.getFilesEx(dir,null);
			
			// With no files at all under the root, every subdirectory is empty and all candidates
			// stay.
			if (notEmpty!=null&&!notEmpty.isEmpty()){
				List<String> del=new LinkedList<>();
				
				for (String i:alls){
					for (String j:notEmpty){
						// The trailing separator stops a sibling with a shared prefix from
						// matching: for directory /x/a and file /x/ab/f, "/x/ab/f" does not start
						// with "/x/a/", so /x/a stays empty.
						if (j.startsWith(i+File.separator)){
							del.add(i);
							break;
						}
					}
				}
				
				if (!del.isEmpty())
					alls.removeAll(del);
				
				if (alls.isEmpty())
					return null;
			}
			
			// Descending string order places a path before any of its prefixes, because a prefix
			// sorts lower. "/d/a/b" therefore precedes "/d/a", so children are deleted before
			// their parents in deleteAllEmptyDirs.
			if (alls.size()>1)
				Collections.sort(alls,new Comparator<String>() {
					@Override
					public int compare(String p1, String p2) {
						if (p1==p2)return 0;
						return -p1.compareTo(p2);
					}
				});
			
			return alls;
			
		}catch (Exception e){
			
		}
		
		return null;
	}
	
	/**
	 * Returns false only for a null or empty dir and true otherwise, even when some deletions
	 * fail. A candidate is kept if any excludeNames entry starts with its path. Excluding
	 * "/d/a/b/keep" therefore keeps /d/a/b and /d/a too, because both are prefixes of it.
	 */
	public static boolean deleteAllEmptyDirs(String dir,String...excludeNames){
		if (dir==null||dir.isEmpty()) 
			return false;
		
		List<String> realDirs=getAllEmptyDirs(dir);
			
		if (realDirs==null||realDirs.isEmpty())
			return true;
		
		if (excludeNames!=null&&excludeNames.length>0){
			List<String> excl=new LinkedList<>();
			
			for (String i:realDirs)for (String j:excludeNames)
				if (j!=null&&!j.isEmpty()&&j.startsWith(i)){
					excl.add(i);
					break;
				}
			
			if (!excl.isEmpty())
				realDirs.removeAll(excl);
			
			if (realDirs.isEmpty())
				return true;
		}
		
		// File.delete removes only empty directories; because children come first in the list,
		// each parent is already empty when its turn comes. Individual results are ignored.
		for (String i:realDirs)try{
			new File(i).delete();
		}catch (Exception e){}
		
		return true;
	}
	
	/**
	 * Deletes a regular file only, never a directory, and only when the parent directory is
	 * writable. After a successful delete it also removes the "<path>.md5" sidecar written by
	 * saveFileMd5 or readFileMd5.
	 */
	public static boolean deleteFile(String name) { 
		if (name==null||name.isEmpty()){
			return false;
		}
		
		try{
		
		  File f=new File(name);
	      
	      if (!f.exists()){
	    	  return false;
	      }
	      
	      if (!f.isFile()){
	    	  return false;
	      }
	      
	      // On Unix, removing a directory entry needs write permission on the directory, so this
	      // check fails early. A bare relative name has a null parent; the resulting
	      // NullPointerException is caught and the method returns false.
	      if (!f.getParentFile().canWrite()){
	    	  return false;
	      }
	      
	      if (!f.delete())
	    	  return false;
	      else{
	    	  //也要删除对应的md5文件
	    	  File md5=new File(f.getAbsolutePath()+".md5");
	    	  
	    	  if (md5.exists()){
	    		  try{
	    			  md5.delete();
	    		  }catch (Exception e){
	    			  
	    		  }
	    	  }
	    	  
	    	  return true;
	      }
	      
		}catch (Exception e){
			
		}
		return false;
    }
	
   /**
    * Recursive delete. Symlinks are unlinked without being followed, and regular files go through
    * deleteFile so their .md5 sidecars go too. The first failing child returns false and leaves
    * the tree partly deleted. The root's own delete result is not checked, so true can come back
    * while the root still exists.
    */
   public static boolean deleteDir(String dir) {
        if (dir == null||dir.isEmpty())
            return false;
    	
    	try{
    		File tmp=new File(dir);
    		
    		if (!tmp.exists()){
    			return false;
    		}
    		
    		if (!tmp.isDirectory()){
    			return false;
    		}
    		
    		if (!tmp.getParentFile().canWrite()){
    			return false;
    		}
    		
    		File[] files = tmp.listFiles();
    		
            if (files != null && files.length > 0) 
                for (File file : files) {
                    if (file != null) {
                    	
                    	String name=file.getName();
                    	
                    	if (name.equals(".")||name.equals(".."))continue;
                    	
                        if (isSymlink(file)) {   //链接只删除其本身，不进入其指向的目录
                            if (!file.delete())
                                return false;
                        } else if (file.isDirectory()) {
                            if (!deleteDir(file.getAbsolutePath()))
                                return false;
                        } else {  
                            //xx.md5可能已随xx一起被删除
                            if (!deleteFile(file.getAbsolutePath()) && file.exists())
                                return false;
                        }
                    }
                }
            tmp.delete();
            return true;
    	}catch (Exception e){
    		
    	}
    	
        return false;
    }
   
   /**
    * Creates or truncates newPath and copies in 4096-byte chunks, then grants the owner read,
    * write and execute. It returns false if the source is missing or any I/O step throws; opening
    * a directory as the source throws and also gives false.
    */
   public static boolean copyFile(String oldPath, String newPath) { 
        File f=new File(oldPath);
    	
        if (f.exists()) { 
            InputStream inStream = null; 
            FileOutputStream fs = null; 
            try {
				inStream = new FileInputStream(oldPath);
				fs = new FileOutputStream(newPath);
                byte[] buffer = new byte[4096];   
                int length;
				while ( (length = inStream.read(buffer)) != -1)   
				    fs.write(buffer, 0, length);   
		        
				 File target=new File(newPath);
				 target.setReadable(true);
				 target.setWritable(true);
				 target.setExecutable(true);
				 
			} catch (Exception e) {
				// The return inside catch still runs the finally block, so both streams are closed
				// on the failure path.
				return false;
			} finally{
				// Either stream can be null if opening failed; the resulting NullPointerException
				// is caught here.
				try {
					inStream.close();
				} catch (Exception e2) {
					
				}
				
				try {
					fs.close();
				} catch (Exception e2) {
					
				}
			}
		   
            return true; 
        } 
        
        return false;
    }
   
   /**
    * Same as the two-argument copyFile except that append=true adds the source bytes after the
    * target's existing content instead of truncating it.
    */
   public static boolean copyFile(String oldPath, String newPath,boolean append) { 
       File f=new File(oldPath);
   	
       if (f.exists()) { 
           InputStream inStream = null; 
           FileOutputStream fs = null; 
           try {
			inStream = new FileInputStream(oldPath);
			fs = new FileOutputStream(newPath,append);
            byte[] buffer = new byte[4096];   
            int length;   
            while ( (length = inStream.read(buffer)) != -1)   
                fs.write(buffer, 0, length);   
	        
			 File target=new File(newPath);
			 target.setReadable(true);
			 target.setWritable(true);
			 target.setExecutable(true);
			 
		} catch (Exception e) {
			return false;
		} finally{
			try {
				inStream.close();
			} catch (Exception e2) {
				
			}
			
			try {
				fs.close();
			} catch (Exception e2) {
				
			}
		}
		   
           return true; 
       } 
       
       return false;
   }
   
   /**
    * Copies the stream into path, overwriting any content. A missing file is first created through
    * createFile with mode 777, which also makes missing parent directories. The input stream is
    * never closed here; the caller owns it.
    */
   @SuppressWarnings("UnusedReturnValue")
   public static boolean writeToFile(String path,InputStream rs)
   {
       if (path==null||path.isEmpty()||rs==null) return false;
       
       FileOutputStream os=null;

       try {
           
           final File file=new File(path);

           if (!file.exists())
           {
               createFile(path,"777");
           }

           os = new FileOutputStream(file);

           int length;

           byte[] buffer = new byte[4096];

           // FileOutputStream is unbuffered, so the bytes are already written when the loop ends;
           // the finally block only closes.
           while ((length = rs.read(buffer)) != -1) {
               os.write(buffer, 0, length);
           }

           return  true;

       } catch (Exception e) {

           return false;
       }
       finally{
           if (os!=null)
               try {
                   os.close();
               } catch (Exception e) {

               }
       }
       
   }
   
   /**
    * Overwrites the file with the text in the platform default charset (FileWriter); null data
    * leaves an empty file. The .md5 sidecar helpers write through this method.
    */
   public static boolean writeToFile(String path,String data) {
	   if (path==null||path.isEmpty())return false;
	   
	  BufferedWriter f = null;
	  FileWriter fr  = null;
	  
      try {
    	  fr=new FileWriter(path);
          f = new BufferedWriter(fr);
          f.write(data==null?"":data) ;
          f.flush() ;

      } catch(Exception ioe) {
    	  return false;
      } finally{
    	  try {
			f.close();
		} catch (Exception e2) {
			
		}
    	  
    	  try {
			fr.close();
		} catch (Exception e2) {
			
		}
      }
      
      return true;
   }
   
   /**
    * Empty or null data returns true without opening the file, so a missing file is not created in
    * that case.
    */
   public static boolean appendToFile(String path,String data) {
		   if (path==null||path.isEmpty())return false;
		   
		  BufferedWriter f = null;
		  FileWriter fr = null;
		  
		  if (data==null||data.isEmpty())
			  return true;
		  
		  try {
    	   fr=new FileWriter(path,true);
         f = new BufferedWriter(fr);
          f.append(data) ;
          f.flush();
          
      } catch(Exception ioe) {
    	  return false;
      } finally{
    	  try {
			f.close();
		} catch (Exception e2) {
			
		}
    	  
    	  try {
			fr.close();
		} catch (Exception e2) {
			
		}
      }
      
      return true;
   }
   
   /**
    * Returns null for a missing, unreadable or non-regular file or on an I/O error, and "" for a
    * zero-length file. Each line is trimmed and the lines are joined with no separator, so "a \n
    * b" reads as "ab". readFileMd5 relies on this to read its one-line "time#md5" sidecar.
    */
   public static String readFromFile(String path) {
	   if (path==null||path.isEmpty()){
		   return null;
	   }
	   
      File file=new File(path);
      if (!file.exists()||!file.isFile()||!file.canRead()) {
    	  return null;
      }

      // Zero length returns "" at once, so an empty file is told apart from the null used for
      // errors.
      if (file.length()<=0) {
          return "";
      }
          
      FileReader fr =null;
      BufferedReader br = null;
      
      try
      {
    	  fr = new FileReader(file);
          br = new BufferedReader(fr);
          String ret = "";
          String tempString = null;

          boolean isFirst=true;
          
          while ((tempString = br.readLine()) != null) {
        	  tempString=tempString.trim();
        	  
        	  // Only the first line can start with a byte-order mark, so the check runs once and
        	  // then the flag is cleared.
        	  if (isFirst){
        		  // 去掉开头的BOM
        		  if (!tempString.isEmpty()&&(tempString.charAt(0)=='\ufeff'||tempString.charAt(0)=='\ufffe')){
        			  tempString=tempString.substring(1).trim();
        		  }
        		  
        		  isFirst=false;
        	  }
        	  
              ret = ret + tempString;
          }

          return ret;

      }
      catch (Exception e) {

      }
      finally
      {
    	  if (br!=null)
			try {
				br.close();
			} catch (Exception e) {
				
			}
    	  
    	  if (fr!=null)
			try {
				fr.close();
			} catch (Exception e) {
				
			}
      }
      
      return null;
   }
   
   /**
    * Serializes the object into memory with Java serialization, encodes the bytes as Base64 text
    * and writes it to path. Base64.DEFAULT inserts line breaks; readSerializableFromFile joins the
    * lines back together before decoding.
    */
   public static boolean writeSerializableToFile(String path,Serializable obj){
	    if (path==null||path.isEmpty()||obj==null) return false;
	    
	    FileWriter w=null;
	    BufferedWriter writer=null;
	    
	    ByteArrayOutputStream baos=null;
        ObjectOutputStream dos =null;

        try {

            baos = new ByteArrayOutputStream();
            dos = new ObjectOutputStream(baos);
            
            w= new FileWriter(path);
            writer = new BufferedWriter(w);	   
            
           	dos.writeObject(obj);
           	writer.write(Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT));
           	
            return  true;

        } catch (Exception e) {
       	 
            return false;
        }
        finally{
       	 
       	 // The BufferedWriter holds the Base64 text until it is closed here, in finally, after the
       	 // return value has already been taken; only then does the text reach the file.
       	 if (writer!=null)
				try {
					writer.close();
				} catch (Exception e) {
					
				}
       	 
       	 if (w!=null)
				try {
					w.close();
				} catch (Exception e) {
					
				}
       	    if (baos!=null)
				try {
					baos.close();
				} catch (Exception e) {
					
				}
       	    if (dos!=null)
				try {
					dos.close();
				} catch (Exception e) {
					
				}
        }
    }
   
   /**
    * Joins all lines (dropping the Base64 line breaks), decodes them and deserializes one object.
    * Any failure, such as bad Base64, an unknown class or a non-Serializable result, returns null.
    */
   public static Serializable readSerializableFromFile(String path){

       BufferedReader br = null;
       
       if (path==null||path.isEmpty()){
    	   return null;
       }
       
       File f=new File(path);
       
       if (!f.exists()||!f.canRead()){
    	   return null;
       }
       
       FileReader w=null;
       ByteArrayInputStream bis=null;
       ObjectInputStream dos=null;
       
       try {
      	 
       	w=new FileReader(f);
           br = new BufferedReader(w);
           String data = null;
           StringBuffer buffer=new StringBuffer();

           while ((data = br.readLine()) != null) {
               buffer.append(data);
           }

           data = buffer.toString();
           byte[] be=Base64.decode(data, Base64.DEFAULT);
           
           bis = new ByteArrayInputStream(be);
           
           dos= new ObjectInputStream(bis);
           
           return (Serializable) dos.readObject();

       } catch (Exception e) {

       } finally {
    	   
    	   if (br!=null)
				try {
					br.close();
				} catch (Exception e) {
					
				}
       	 
       	 if (w!=null)
				try {
					w.close();
				} catch (Exception e) {
					
				}
       	    if (bis!=null)
				try {
					bis.close();
				} catch (Exception e) {
					
				}
       	    if (dos!=null)
				try {
					dos.close();
				} catch (Exception e) {
					
				}
       }

       return null;
   }
   
   /**
    * Returns the first non-blank line, trimmed, or null when there is none or the read fails.
    */
   public static String readLineFromFile(String filepath){
   	List<String> more=readLinesFromFile(filepath, 0, 1);
   	
   	return more==null||more.isEmpty()?null:more.get(0);
   } 
   
   /**
    * All non-blank lines, trimmed; maxLine -1 means no limit.
    */
   public static List<String> readLinesFromFile(String filepath){
	   return readLinesFromFile(filepath, 0, -1);
   }
   
   /**
    * fromLine counts raw lines from 0, blank ones included, while maxLine counts only the
    * non-blank lines kept; maxLine <= 0 means no limit. A file with no line at or after fromLine
    * gives null, and one whose remaining lines are all blank gives an empty list. Example: lines
    * "a", "", "b", "c" with fromLine 1 and maxLine 1 skip "a", pass over "", keep "b", then stop,
    * giving ["b"].
    */
   public static List<String> readLinesFromFile(String filepath,int fromLine,int maxLine)
   {
        BufferedReader reader = null;
       
        if (fromLine<0)fromLine=0;
       
        try
        {
           reader = new BufferedReader(new FileReader(filepath));

           List<String> list = null;
          
           String read = null;
           int curLine=0,needLine=0;
           
           while ((read = reader.readLine()) != null)
           {
               // Post-increment compares the 0-based index of the current line before advancing
               // it.
               if (curLine++<fromLine)continue;
               
               if (list == null)
               {
                   list = new ArrayList<>();
               }
              
               if (!read.trim().isEmpty()){
            	   list.add(read.trim());
            	   needLine++;
               }
              
              // The limit is checked after every line, blank or not, so reading stops as soon as
              // enough non-blank lines are kept.
              if (maxLine>0&&needLine>=maxLine)break;
           }
          
           return list;

        }
        catch (Exception e)
        {

        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (Exception e)
                {
                    
                }
            }
        }
       
        return null;
   }
   
   /**
    * Writes the line's bytes in the default charset followed by newLineChar, appending or
    * truncating according to append. An empty line is rejected, so no bare terminator is ever
    * written here.
    */
   public static boolean wirteLineToFile(String file,String line,boolean append){
	    if (line==null||file==null||line.isEmpty()||file.isEmpty()) return false;
	    
	    FileOutputStream w=null;
	    
	    try {
	    	
	    	w=new FileOutputStream(new File(file), append);
            
          	w.write(line.getBytes());
          	w.write(newLineChar.getBytes());//换行符
          	w.flush();
            
          return  true;

      } catch (Exception e) {
     	 
          return false;
      }
      finally{
     	 
     	 if (w!=null)
				try {
					w.close();
				} catch (Exception e) {
					
				}
      }
   }
   
   /**
    * Null or empty entries still write a terminator, so the file keeps one line per list element;
    * an empty list returns false without touching the file.
    */
   public static boolean wirteLinesToFile(String file,List<String> lines,boolean append){
	    if (lines==null||file==null||lines.isEmpty()||file.isEmpty()) return false;
	    
	    FileOutputStream w=null;
	    
	    try {
	    	
	    	w=new FileOutputStream(new File(file), append);
	    	
	    	for (String i:lines){
	    		if (i!=null&&!i.isEmpty())
	    			w.write(i.getBytes());
	    		
	    		w.write(newLineChar.getBytes());
	    	}
            
          	w.flush();
            
          return  true;

      } catch (Exception e) {
     	 
          return false;
      }
      finally{
     	 
     	 if (w!=null)
				try {
					w.close();
				} catch (Exception e) {
					
				}
      }
   }
   
   /**
    * Resolves the parent canonically and rebuilds the child under it, so only the last path
    * component being a link changes the result; symlinked ancestors do not count. Example: if /a
    * links to /b and /b/c is a plain file, both sides are /b/c and the result is false; if /b/c
    * links to /d, the canonical form is /d and the result is true. Any exception gives false.
    */
   public static boolean isSymlink(File file) {
	    if (file == null)
	        return false;
	    else if (file.getParent() == null)   //  顶层路径
	        return false;
	    else {
	    	try {
		        File canon = new File(file.getParentFile().getCanonicalFile(), file.getName());
		        return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
			}catch (Exception e){
				return false;
			}
	    }
	}
   
   /**
    * How checkToReserveByDir treats a target file that already exists: Md5 compares length and
    * then hash, Length compares only size, and Exist keeps any existing file.
    */
   public enum CmpMode{
	   Md5,Length,Exist
   }
   /**
    * A null mode becomes Md5 in the three-argument form.
    */
   public static boolean checkToReserveByDir(String srcDir,String dstDir){
	   return checkToReserveByDir(srcDir,dstDir,null);
   }
   
   /**
    * Mirrors the regular files of srcDir into dstDir at every depth, copying only what is missing
    * or judged different, and never deleting extra files in dstDir. The source must be a readable,
    * searchable directory. dstDir is created only when the source has entries. The return reflects
    * this level's checks; results of the recursive calls are ignored.
    */
   public static boolean checkToReserveByDir(String srcDir,String dstDir,CmpMode cmpMode){
	   if (srcDir==null||srcDir.isEmpty()||dstDir==null||dstDir.isEmpty()) return false;
	   
	   File src=new File(srcDir);
	   
	   if (!src.exists()){
		   return false;
	   }
	   
	   if (!src.isDirectory()){
		   return false;
	   }
	   
	   if (!src.canRead()){
		   return false;
	   }
	   
	   if (!src.canExecute()){
		   return false;
	   }
	   
	   File[] tsrcArray=src.listFiles();
	   
	   if (tsrcArray!=null&&tsrcArray.length>0){
		   File dst=new File(dstDir);
		   
		   if (!dst.exists()){
			   if (!dst.mkdirs())
				   return false;
			   
			   // These calls grant permissions to the owner only; the shell chmod that follows
			   // opens the new directory to all users.
			   dst.setExecutable(true);
			   dst.setReadable(true);
			   dst.setWritable(true);
			   
			   String qDstDir=shellQuote(dstDir);
			   ShellUtils.execCmd("busybox chmod 777 "+qDstDir+" || chmod 777 "+qDstDir);
		   } else if (!dst.isDirectory()){
			   return false;
		   } else if (!dst.canRead()){
			   return false;
		   } else if (!dst.canWrite()){
			   return false;
		   } else if (!dst.canExecute()){
			   return false;
		   }
		   
		   File[] fdstArray=dst.listFiles();
		   
		   String dstFile;
		   
		   // Names present in the target, used for membership tests; an entry of any type with the
		   // same name counts as present.
		   Set<String> dstSet=new HashSet<String>();
		   
		   if (fdstArray!=null&&fdstArray.length>0){
			   for (File i:fdstArray){
				   dstFile=i.getName();
				   
				   dstSet.add(dstFile);
			   }
		   }
		   
		   CmpMode mode=cmpMode==null?CmpMode.Md5:cmpMode;
		   
		   File df;
		   Boolean maybeDiff;
		   boolean needCopy;
		   
		   String md5_src,md5_dst;
		   
		   for (File i:tsrcArray){
			   if (i.isFile()){
				   dstFile=i.getName();
				   maybeDiff=false;
				   md5_src=null;
				   needCopy=false;
				   
				   df=new File(dstDir,dstFile);
				   
				   // In Exist mode, or when the name is absent, no comparison runs and maybeDiff
				   // stays false, so the copy depends only on whether the name is missing.
				   if (dstSet.contains(dstFile)&&(mode==CmpMode.Md5||mode==CmpMode.Length)){      //若已存在，比较长度  
					   if (i.length()==df.length()){
						   if (mode==CmpMode.Md5){
							   md5_src=MD5Utils.digest(i);
							   // The target hash is computed only when the source hash succeeded.
							   // Any missing or empty hash counts as a difference, so the file is
							   // copied again. Equal sizes with different hashes also lead to a
							   // copy.
							   md5_dst=(md5_src==null||md5_src.isEmpty()?null:MD5Utils.digest(df));
							   
							   maybeDiff=(md5_src ==null || md5_src.isEmpty() || md5_dst ==null || md5_dst.isEmpty() || (!md5_src.equals(md5_dst)));
						   }else{
							   maybeDiff=false;
						   }
					   }else{
						   maybeDiff=true;
					   }
				   }else{
					   maybeDiff=false;
				   }
				   
				   //目标不存在或内容不同，需要拷贝
				   if (!dstSet.contains(dstFile)||maybeDiff)
					   needCopy=true;
				   
				   if (needCopy) try { //拷贝文件
						copyFile(i.getAbsolutePath(), df.getAbsolutePath());
						df.setExecutable(true);
						df.setReadable(true);
						df.setWritable(true);
						
						String qDf=shellQuote(df.getAbsolutePath());
						ShellUtils.execCmd("busybox chmod 777 "+qDf+" || chmod 777 "+qDf);
					} catch (Exception e) {
						
						return false;
					}
			   }else if (i.isDirectory()){
				   //目录，递归迭代
				   checkToReserveByDir(i.getAbsolutePath(),dstDir+File.separator+i.getName(),mode);
			   }
		   }
	   }
	   
	   return true;
  }
   
   /**
    * Single-file form of the directory sync, always comparing by length and then MD5. When the
    * target is missing, its parent directory is created if needed and chmodded to 777 before the
    * copy.
    */
   public static boolean checkToReserveByFile(String srcPath,String dstPath){
	   if (srcPath==null||srcPath.isEmpty()||dstPath==null||dstPath.isEmpty()) return false;
	   
	   File src=new File(srcPath);
	   
	   if (!src.exists()){
		   return false;
	   }
	   
	   if (!src.isFile()){
		   return false;
	   }
	   
	   if (!src.canRead()){
		   return false;
	   }
	   
	   File dst=new File(dstPath);
	   Boolean maybeDiff,exist;
	   
	   exist=dst.exists();
	   
	   if (!exist){
		   File dst_dir=dst.getParentFile();
		   if (!dst_dir.exists()&&!dst_dir.mkdirs()){
			   return false;
		   }
		   
		   dst_dir.setExecutable(true);
		   dst_dir.setReadable(true);
		   dst_dir.setWritable(true);
		   
		   String qDstDir=shellQuote(dst_dir.getAbsolutePath());
		   ShellUtils.execCmd("busybox chmod 777 "+qDstDir+" || chmod 777 "+qDstDir);
	   } else if (!dst.isFile()){
		   return false;
	   } else if (!dst.canRead()){
		   return false;
	   } else if (!dst.canWrite()){
		   return false;
	   }
	   
	   // A size mismatch decides the copy without hashing; only files of equal size are hashed.
	   if (exist){
		   if (src.length()==dst.length()){
			   String md5_src=MD5Utils.digest(src);
			   maybeDiff=false;
			   
			   String md5_dst=(md5_src==null||md5_src.isEmpty()?null:MD5Utils.digest(dst));
			   
			   if (md5_src ==null || md5_src.isEmpty() || md5_dst ==null || md5_dst.isEmpty() || (!md5_src.equals(md5_dst)))
					   maybeDiff=true;
			   
		   }else{
			   maybeDiff=true;
		   }
	   }else{
		   maybeDiff=false;
	   }
	   
	   if (!exist||maybeDiff) try { //拷贝文件
			copyFile(src.getAbsolutePath(), dst.getAbsolutePath());
			dst.setExecutable(true);
			dst.setReadable(true);
			dst.setWritable(true);
			
			String qDst=shellQuote(dst.getAbsolutePath());
			ShellUtils.execCmd("busybox chmod 777 "+qDst+" || chmod 777 "+qDst);
		} catch (Exception e) {
			
			return false;
		}
	   
	   return true;
   }
   
   /**
    * Sums file lengths recursively, following symlinked directories. A regular file returns its
    * own length; a missing path, an empty directory or one whose listing fails returns 0.
    */
   public static long getDirSize(File folder){
	    if (!folder.exists()) return 0;
	   
	    if (!folder.isDirectory()) return folder.length();
	   
	    long foldersize = 0;

	    File[] filelist = folder.listFiles();
	    if (filelist==null||filelist.length<1) return 0;
	   
	    for (File f : filelist) {
	      if (f.isDirectory()) {
	        foldersize += getDirSize(f);
	      } else {
	        foldersize = foldersize + f.length();
	      }
	    }
	    return foldersize;
	  }
   
   /**
    * Checks every file in a directory before descending, then searches subdirectories depth-first
    * in listing order, and returns the first absolute path that ends with any non-empty suffix.
    * Because the full path is tested, ".txt" and "name.txt" both work as suffixes. The original
    * varargs go to each recursive call, which builds its own set again.
    */
   public static String getFileBySuffix(String dirPath,String...suffix){
   	if (dirPath==null||dirPath.isEmpty()||suffix==null||suffix.length<1){
   		return null;
   	}
   	
   	Set<String> sufs=new HashSet<>();
   	
   	for (String i:suffix)if (i!=null&&!i.isEmpty())
   		sufs.add(i);
   	
   	if (sufs.isEmpty())return null;
   	
   	File[] files=new File(dirPath).listFiles();
   	
   	if (files==null||files.length<1){
   		return null;
   	}
   	
   	List<File> dirs=null;
   	
   	for (File file:files){
   		if (file.isDirectory()){
   			if (dirs==null){
   				dirs=new LinkedList<File>();
   			}
   			
   			dirs.add(file);
   			
   			continue;
   		}
   		
   		if (!file.isFile()) continue;
   		
   		String path=file.getAbsolutePath();
   		
   		for (String i:sufs)if (path.endsWith(i)){
   			return path;
   		}
   	}
   	
   	if (dirs!=null) for (File i:dirs){
   		String ret=getFileBySuffix(i.getAbsolutePath(), suffix);
   		
   		if (ret!=null&&!ret.isEmpty()){
   			return ret;
   		}
   	}
   	
   	return null;
   }
   
   /**
    * Same search order as getFileBySuffix, but the prefix is tested against the bare file name,
    * not the full path.
    */
   public static String getFileByPreffix(String dirPath,String...preffix){
   	if (dirPath==null||dirPath.isEmpty()||preffix==null||preffix.length<1){
   		return null;
   	}
   	
   	Set<String> pres=new HashSet<>();
   	
   	for (String i:preffix)if (i!=null&&!i.isEmpty())
   		pres.add(i);
   	
   	if (pres.isEmpty())return null;
   	
   	File[] files=new File(dirPath).listFiles();
   	
   	if (files==null||files.length<1){
   		return null;
   	}
   	
   	List<File> dirs=null;
   	
   	for (File file:files){
   		if (file.isDirectory()){
   			if (dirs==null){
   				dirs=new LinkedList<File>();
   			}
   			
   			dirs.add(file);
   			
   			continue;
   		}
   		
   		if (!file.isFile()) continue;
   		
   		String name=file.getName();
   		
   		for (String i:pres)if (name.startsWith(i)){
   			return file.getAbsolutePath();
   		}
   	}
   	
   	if (dirs!=null) for (File i:dirs){
   		String ret=getFileByPreffix(i.getAbsolutePath(), preffix);
   		
   		if (ret!=null&&!ret.isEmpty()){
   			return ret;
   		}
   	}
   	
   	return null;
   }
   
   /**
    * Breadth-first search over a queue of directories, taken from the head of the LinkedList,
    * collecting every matching absolute path. ret is a list, so a file matched by two suffixes,
    * such as ".gz" and "tar.gz", appears twice. It returns null rather than an empty list when
    * nothing matches.
    */
   public static List<String> getFilesBySuffix(final String dirPath,String...suffix){
   	if (dirPath==null||dirPath.isEmpty()||suffix==null||suffix.length<1){
   		return null;
   	}
   	
   	Set<String> sufs=new HashSet<>();
   	
   	for (String i:suffix)if (i!=null&&!i.isEmpty())
   		sufs.add(i);
   	
   	if (sufs.isEmpty())return null;
   	
   	List<String> ret=new LinkedList<>();
   	
   	List<String> todo=new LinkedList<>();
   	
   	todo.add(dirPath);
  	
   	todo:while (!todo.isEmpty()){
   		String cur=todo.remove(0);
   		
   		if (cur==null||cur.isEmpty()||cur.equals(".")||cur.equals("..")) continue todo;
   		
   		File[] files=new File(cur).listFiles();
		
		if (files==null||files.length<1){
			continue todo;
		}
		
		String path;
		
   	for (File file:files){
   		path=file.getAbsolutePath();
   		
   		if (file.isDirectory()){
   			todo.add(path);
   			
   			continue;
   		}
   		
   		if (!file.isFile()) continue;
   		
   		for (String i:sufs)if (path.endsWith(i)){
   			ret.add(path);
   		}
   	} 
   	}
   	
   	return ret.isEmpty()?null:ret;
   }
   
   /**
    * Breadth-first like getFilesBySuffix, matching prefixes against the bare name; a name matching
    * two prefixes is added twice.
    */
   public static List<String> getFilesByPreffix(String dirPath,String...preffix){
   	if (dirPath==null||dirPath.isEmpty()||preffix==null||preffix.length<1){
   		return null;
   	}
   	
   	Set<String> pres=new HashSet<>();
   	
   	for (String i:preffix)if (i!=null&&!i.isEmpty())
   		pres.add(i);
   	
   	if (pres.isEmpty())return null;
   	
   	List<String> ret=new LinkedList<>();
   	
   	List<String> todo=new LinkedList<>();
   	
   	todo.add(dirPath);
  	
   	todo:while (!todo.isEmpty()){
   		String cur=todo.remove(0);
   		
   		if (cur==null||cur.isEmpty()||cur.equals(".")||cur.equals("..")) continue todo;
   		
   		File[] files=new File(cur).listFiles();
		
		if (files==null||files.length<1){
			continue todo;
		}
		
		String path;
		
	   	for (File file:files){
	   		path=file.getAbsolutePath();
	   		
	   		if (file.isDirectory()){
	   			todo.add(path);
	   			
	   			continue;
	   		}
	   		
	   		if (!file.isFile()) continue;
	   		
	   		for (String i:pres)if (file.getName().startsWith(i)){
	   			ret.add(path);
	   		}
	   	} 
   	}
   	
   	return ret.isEmpty()?null:ret;
   }
   
   /**
    * String.matches must match the whole absolute path: ".*\\.log" matches "/data/x.log" but
    * "\\.log" alone does not. An invalid pattern throws PatternSyntaxException out of the method,
    * since nothing here catches it.
    */
   public static List<String> getFilesByRegex(String dirPath,String...regex){
	   	if (dirPath==null||dirPath.isEmpty()||regex==null||regex.length<1){
	   		return null;
	   	}
	   	
	   	Set<String> regs=new HashSet<>();
	   	
	   	for (String i:regex)if (i!=null&&!i.isEmpty())
	   		regs.add(i);
	   	
	   	if (regs.isEmpty())return null;
	   	
	   	List<String> ret=new LinkedList<>();
	   	
	   	List<String> todo=new LinkedList<>();
	   	
	   	todo.add(dirPath);
	  	
	   	todo:while (!todo.isEmpty()){
	   		String cur=todo.remove(0);
	   		
	   		if (cur==null||cur.isEmpty()||cur.equals(".")||cur.equals("..")) continue todo;
	   		
	   		File[] files=new File(cur).listFiles();
			
			if (files==null||files.length<1){
				continue todo;
			}
			
			String path;
			
		   	for (File file:files){
		   		path=file.getAbsolutePath();
		   		
		   		if (file.isDirectory()){
		   			todo.add(path);
		   			
		   			continue;
		   		}
		   		
		   		if (!file.isFile()) continue;
		   		
		   		for (String i:regs)if (path.matches(i)){
		   			ret.add(path);
		   		}
		   	} 
	   	}
	   	
	   	return ret.isEmpty()?null:ret;
	   }
   
   /**
    * Each filter receives the containing directory and the bare name, as FilenameFilter defines.
    * Duplicate filters are merged by the HashSet using their equals and hashCode, but a file
    * accepted by two distinct filters is listed twice.
    */
   public static List<String> getFilesByFilter(String dirPath,FilenameFilter...filters){
	   	if (dirPath==null||dirPath.isEmpty()||filters==null||filters.length<1){
	   		return null;
	   	}
	   	
	   	Set<FilenameFilter> fils=new HashSet<>();
	   	
	   	for (FilenameFilter i:filters)if (i!=null)
	   		fils.add(i);
	   	
	   	if (fils.isEmpty())return null;
	   	
	   	List<String> ret=new LinkedList<>();
	   	
	   	List<String> todo=new LinkedList<>();
	   	
	   	todo.add(dirPath);
	  	
	   	todo:while (!todo.isEmpty()){
	   		String cur=todo.remove(0);
	   		
	   		if (cur==null||cur.isEmpty()||cur.equals(".")||cur.equals("..")) continue todo;
	   		
	   		File dir=new File(cur);
	   		File[] files=dir.listFiles();
			
			if (files==null||files.length<1){
				continue todo;
			}
			
			String path;
			
		   	for (File file:files){
		   		path=file.getAbsolutePath();
		   		
		   		if (file.isDirectory()){
		   			todo.add(path);
		   			
		   			continue;
		   		}
		   		
		   		if (!file.isFile()) continue;
		   		
		   		for (FilenameFilter i:fils)if (i.accept(dir, file.getName())){
		   			ret.add(path);
		   		}
		   	} 
	   	}
	   	
	   	return ret.isEmpty()?null:ret;
	   }
   
	/**
	 * Two paths that resolve to the same absolute path count as equal without any existence check.
	 * Otherwise both must be readable regular files of the same length, which skips hashing when
	 * sizes differ, with equal MD5 digests.
	 */
	public static boolean compareFile(String lhsPath,String rhsPath){
		if (lhsPath==null||lhsPath.isEmpty()||rhsPath==null||rhsPath.isEmpty()) return false;
		
		File f1=new File(lhsPath);
		File f2=new File(rhsPath);
		
		if (f1.getAbsolutePath().equals(f2.getAbsolutePath())){
			return true;
		}
		
		if (!f1.exists()||!f1.isFile()||!f1.canRead()||!f2.exists()||!f2.isFile()||!f2.canRead()){
			return false;
		} else if (f1.length()!=f2.length()) return false;
		
		String md5=MD5Utils.digest(f1);
		
		// The second hash is skipped when the first failed; a null md5Other makes equals return
		// false.
		String md5Other=md5==null?null:MD5Utils.digest(f2);
		if (md5==null) return false;
		else if (!md5.equals(md5Other)) return false;
		else return true;
	}
	
	/**
	 * The given hash is compared with String.equals, so its case and format must match what
	 * MD5Utils.digest returns exactly.
	 */
	public static boolean compareFileMd5(String filePath,String md5){
		if (filePath==null||filePath.isEmpty()||md5==null||md5.isEmpty()) return false;
		
		File f1=new File(filePath);
		
		if (!f1.exists()||!f1.isFile()||!f1.canRead()){
			return false;
		} 
		
		String fileMd5=MD5Utils.digest(f1);
		
		if (fileMd5==null) return false;
		else if (!fileMd5.equals(md5)) return false;
		else return true;
	}
	
	/**
	 * Directories count as equal when they hold the same set of relative file paths and each pair
	 * has equal MD5. Empty subdirectories are not compared, since only files are scanned. One
	 * directory nested inside the other always counts as different.
	 */
	public static boolean compareDir(String lhsDirPath,String rhsDirPath){
		if (lhsDirPath==null||lhsDirPath.isEmpty()||rhsDirPath==null||rhsDirPath.isEmpty()) return false;
		
		File lDir=new File(lhsDirPath);
		File rDir=new File(rhsDirPath);
		
		lhsDirPath=lDir.getAbsolutePath();
		rhsDirPath=rDir.getAbsolutePath();
		
		if (lhsDirPath.equals(rhsDirPath)){
			return true;
		} else if (lhsDirPath.startsWith(rhsDirPath+File.separator)||rhsDirPath.startsWith(lhsDirPath+File.separator)){   //为包含关系，规定为不相等
			return false;
		}
		
		if (!lDir.exists()||!lDir.isDirectory()||!rDir.exists()||!rDir.isDirectory()
			||!lDir.canRead()||!lDir.canExecute()||!rDir.canRead()||!rDir.canExecute()){
			return false;
		}
		
		Set<String> lFiles=scanDir4AllFile(lhsDirPath,null,-1,null,null);
		Set<String> rFiles=scanDir4AllFile(rhsDirPath,null,-1,null,null);
		
		int lCount = lFiles==null?0:lFiles.size();
		int rCount = rFiles==null?0:rFiles.size();
		
		// A side with no files equals the other only when that side also has none.
		if (lCount==0) return rCount<1;
		else if (rCount<1) return false;
		else if (lCount!=rCount) return false;
		
		int strLenL=lhsDirPath.length();
		
		Map<String,String> md5Map=new HashMap<>();
		
		String rFile;
		
		for (String i:lFiles){
			// Strips the left root and rebuilds the path under the right root: with roots /a and
			// /b, the file /a/x/y gives name "/x/y" and rFile "/b/x/y".
			String name=i.substring(strLenL);
			rFile=rhsDirPath+(name.startsWith(File.separator)?"":File.separator)+name;
			
			// With equal counts and every left file found in the right set, the two sets match one
			// to one, so only the contents remain to be compared.
			if (!rFiles.contains(rFile)) return false;
			
			md5Map.put(i, rFile);
		}
		
		if (!md5Map.isEmpty()){
			for (Map.Entry<String, String> i:md5Map.entrySet()){
				String md5=MD5Utils.digest(new File(i.getKey()));
				
				String md5Other=md5==null?null:MD5Utils.digest(new File(i.getValue()));
				if (md5==null) return false;
				else if (!md5.equals(md5Other)) return false;
			}
		}
		
		return true;
	}
	
	/**
	 * Collects absolute paths of files below dir. mode null applies no permission filter, "r"
	 * needs readable, "w" writable, "r+" or "w+" both, and any other string readable. nameFocus is
	 * a regex on the bare name and excludeSuffix is tested on the full path. Only readable,
	 * searchable subdirectories are entered. Each directory's files are taken before its
	 * subdirectories, whose order is unspecified because subs is a HashSet, so a capped result can
	 * vary between runs. Invalid roots and errors give null.
	 */
	private static Set<String> scanDir4AllFile(String dir,String mode,int maxCount,String[] excludeSuffix,String nameFocus){
		if (dir==null||dir.isEmpty())return null;
		
		try{
			File f=new File(dir);
			
			if (!f.exists())
				return null;
			
			if (!f.isDirectory())
				return null;
			
			if (!f.canRead())
				return null;
			
			if (!f.canExecute())
				return null;
			
			boolean checkR,checkW;
			
			if (mode==null){
				checkR=checkW=false;
			}else if (mode.equals("r")){
				checkR=true;
				checkW=false;
			}else if (mode.equals("w")){
				checkR=false;
				checkW=true;
			}else if (mode.equals("r+")||mode.equals("w+")){
				checkR=true;
				checkW=true;
			}else{
				checkR=true;
				checkW=false;
			}
			
			Set<String> result=new HashSet<>();
			
			Set<String> subs=new HashSet<>();
			
			File[] files=f.listFiles();
			
			if (files!=null&&files.length>0){
				String tmp;
				boolean notFocus;
				
				for (File i:files){
					if (i==null)
						continue;
					
					if (i.isDirectory()){
						if (i.canRead()&&i.canExecute())
							subs.add(i.getAbsolutePath());
					}else{
						if (mode!=null){
							// When a check flag is false its ternary yields true, so only the
							// requested permissions are tested.
							if (!(checkR?i.canRead():true)||!(checkW?i.canWrite():true))
								continue;
						}
						
						tmp=i.getAbsolutePath();
						
						notFocus=false;
						
						if (nameFocus!=null&&!nameFocus.isEmpty()){
							if (!i.getName().matches(nameFocus)){
								notFocus=true;
							}
						}
						
						if (!notFocus&&excludeSuffix!=null&&excludeSuffix.length>0){
							for (String ii:excludeSuffix)
								if (tmp.endsWith(ii)){
									notFocus=true;
									break;
								}
						}
						
						if (!notFocus){
							result.add(tmp);
							
							// A positive maxCount stops the file loop as soon as the cap is
							// reached; 0 or below means no limit.
							if (maxCount>0&&result.size()>=maxCount)
								break;
						}
					}
				}
			}
			
			if (!subs.isEmpty()) for (String i:subs){
				if (maxCount>0&&result.size()>=maxCount)
					break;
				
				// Each subdirectory gets the remaining budget: with maxCount 10 and 4 found, the
				// child is asked for 6. No limit passes -1 down.
				Set<String> ret=scanDir4AllFile(i,mode, maxCount<=0?-1:(maxCount-result.size()),excludeSuffix,nameFocus);
				
				if (ret==null||ret.isEmpty())
					continue;

					result.addAll(ret);
			}
			
			return result;
			
		}catch (Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Writes the sidecar "<path>.md5" as "lastModified#md5", for example "12345#<hash>", replacing
	 * any old one, and returns whether the write succeeded. It fails if the file is missing or
	 * hashing fails.
	 */
	public static boolean saveFileMd5(File f)
	{
		if (f==null)return false;
		
		if (!f.exists())return false;
		
		String md5=MD5Utils.digest(f);
		
		if (md5==null||md5.isEmpty())return false;
		
		File md5File=new File(f.getAbsolutePath()+".md5");
		
		if (md5File.exists()){
			try{
				md5File.delete();
			}catch (Exception e){
				
			}
		}

		return writeToFile(md5File.getAbsolutePath(), String.valueOf(f.lastModified())+"#"+md5);
	}
	
	public static void deleteFileMd5(File f)
	{
		if (f==null)return;
		
		File md5File=new File(f.getAbsolutePath()+".md5");
		
		if (md5File.exists()){
			try{
				md5File.delete();
			}catch (Exception e){
				
			}
		}
	}
	
	/**
	 * If the file is gone, any stale sidecar is removed and null is returned. A sidecar whose
	 * timestamp equals the file's current lastModified supplies the hash without reading the file;
	 * otherwise the file is hashed again and the sidecar rewritten. The result of that write is
	 * ignored, and the fresh hash is returned either way.
	 */
	public static String readFileMd5(File f)
	{
		if (f==null)return null;
		
		File md5File=new File(f.getAbsolutePath()+".md5");
		
		if (!f.exists()){
			if (md5File.exists()){
				try{
					md5File.delete();
				}catch (Exception e){
					
				}
			}
			
			return null;
		}
		
		if (md5File.exists()){
			String tmp=FileUtils.readFromFile(md5File.getAbsolutePath());
			
			int index;
			
			if (tmp==null||tmp.isEmpty()){
				index=-1;
			} else {
				index=tmp.indexOf('#');
			}
			
			// index > 0 requires a non-empty timestamp. Example: sidecar "12345#abc" with
			// lastModified 12345 returns "abc"; after any change to the file its timestamp differs
			// and the file is hashed again.
			if(index>0&&tmp.substring(0,index).equals(String.valueOf(f.lastModified()))){
				return tmp.substring(index+1);
			}
		}
		
		String md5=MD5Utils.digest(f);
		
		if (md5==null||md5.isEmpty()){
			return null;
		}
		
		if (md5File.exists()){
			try{
				md5File.delete();
			}catch (Exception e){
				
			}
		}
		
		FileUtils.writeToFile(md5File.getAbsolutePath(), String.valueOf(f.lastModified())+"#"+md5);
		
		return md5;
	}
	
	/**
	 * Sets the modification time to now, which also makes any existing .md5 sidecar stale for
	 * readFileMd5. The file must exist and be writable.
	 */
	public static boolean refreshFileLastModifyTime(String path){
		if (path==null||path.isEmpty()) return false;
		
		File f=new File(path);
		
		if (!f.exists()) return false;
		
		if (!f.canWrite()) return false;
		
		boolean ret;
		
		try{
			ret=f.setLastModified(System.currentTimeMillis());
		}catch (Exception e){
			return false;
		}
		
		if (!ret) return false;
		
		return true;
	}
	
	/**
	 * Sets an explicit time in milliseconds. Setting the time recorded in a .md5 sidecar makes
	 * readFileMd5 return that cached hash without reading the file again.
	 */
	public static boolean setFileLastModifyTime(String path,long targetTime){
		if (path==null||path.isEmpty()) return false;
		
		File f=new File(path);
		
		if (!f.exists()) return false;
		
		if (!f.canWrite()) return false;
		
		boolean ret;
		
		try{
			ret=f.setLastModified(targetTime);
		}catch (Exception e){
			return false;
		}
		
		if (!ret) return false;
		
		return true;
	}
	
	/**
	 * Returns the text after the last dot, or "" when there is no dot or the dot is the final
	 * character: "a.tar.gz" gives "gz". The dot is searched across the whole string, directory
	 * part included, so "dir.d/file" gives "d/file".
	 */
	public static String getFileSuffix(String fileName){
		if (fileName==null||fileName.isEmpty()) return null;
		
		int index=fileName.lastIndexOf('.');
		
		if (index<0) return "";
		else index++;
		
		if (index>=fileName.length()) return "";
		
		return fileName.substring(index);
	}
	
	/**
	 * Returns the text after the last separator: "/a/b" gives "b". A trailing separator leaves
	 * nothing after it, so the whole input comes back: "/a/" stays "/a/".
	 */
	public static String getFileName(String fullPath){
		if (fullPath==null||fullPath.isEmpty()) return fullPath;
		
		int index=fullPath.lastIndexOf(File.separatorChar);
		
		if (index<0){
			// On platforms whose separator is not '/', a forward slash is also accepted, but only
			// when the native separator does not appear.
			if (File.separatorChar!='/'){
				index=fullPath.lastIndexOf('/');
			}
			
			if (index<0){
				return fullPath;
			}
		}
		
		index++;
		
		String ret=fullPath.substring(index);
		
		return ret==null||ret.isEmpty()?fullPath:ret;
	}
	
	/**
	 * For each regular file, success means it was deleted or disappeared anyway; its parent
	 * directory is then removed only if it is now empty, one level up only. Paths that are not
	 * regular files, including missing ones, are skipped.
	 */
	public static void deleteFileAndEmptyDir(String...filePaths)
	{
		if (filePaths==null||filePaths.length<1){
			return;
		}
		
		File f,dir;
		boolean success;
		
		for (String i:filePaths)if (i!=null&&!i.isEmpty()){
			success=false;
			
			f=new File(i);
			
			if (f.isFile()){
				if (f.delete()){
					success=true;
				}else if (!f.exists()){
					success=true;
				}
			}
			
			if (success){
				dir=f.getParentFile();
				
				if (dir!=null){
					String[] array=dir.list();
					
					// A null listing, from an unreadable directory, also leads to a delete
					// attempt, which succeeds only if the directory really is empty.
					if (array==null||array.length<1){
						dir.delete();
					}
				}
			}
		}
	}
}
