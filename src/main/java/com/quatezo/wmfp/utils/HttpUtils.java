package com.quatezo.wmfp.utils;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

/**
 * Static helpers for HTTP downloads, multipart upload and form-encoded GET/POST. Every method
 * reports failure by its return value and logs instead of throwing.
 */
public final class HttpUtils {
	
	private static final String TAG = "HttpUtils";
	/**
	 * 5000 ms. Used by every download, httpGet and httpPost call given a negative timeout.
	 * uploadFile does not use it.
	 */
	private static int DefaultTimeoutMs = 1000 * 5;
	
	// not allow constructor
	private HttpUtils(){}
	
	public static void setDefaultTimeoutMs(int timeoutMs){
		DefaultTimeoutMs = timeoutMs;
	}
	
	/**
	 * now is the cumulative byte count and total comes from Content-Length, which is -1 when the
	 * server does not send it. In downloadFileEx, now starts at the resume offset, so it includes
	 * bytes saved by earlier runs.
	 */
	public static interface ProgressListener{
		public void onProgress(long now, long total);
	}
	
	/**
	 * The default hooks never abort. checkHeadInvalid returning true aborts before any body is
	 * read, and needInterrupt is polled after each chunk.
	 */
	public static abstract class InterruptActer{
		public boolean checkHeadInvalid(URLConnection conn){
			return false;
		}
		
		public boolean needInterrupt(){
			return false;
		}
	}
	
	/**
	 * download file using url
	 * @param url the url of resouce
	 * @param path the save path on local, must be absolute filepath, not directory
	 * @param timeoutMs timeout in millisecond, set negative to use default 
	 * @param progressLsnr add you progress listener if you need listen to download progress, or set it null to ignore.
	 * @return whether download success or fail
	 */
	public static boolean downloadFile(final String url, final String path, final int timeoutMs, final ProgressListener progressLsnr, final InterruptActer interruptActer){
		Log.d(TAG, "downloadFile(), enter. url=\"" + url + "\", path=\"" + path + "\", timeoutMs=" + timeoutMs);
		boolean ret = false;
		if(url != null && !url.isEmpty()){
			if(path != null && !path.isEmpty()){
				// Only a leading separator is checked, so "/a/../b" passes as absolute.
				if(path.charAt(0) == File.separatorChar){
					File fl = null;
					
					// first create file !
					try{
						fl = new File(path);
						// The old file is removed so createNewFile can succeed, because it returns
						// false when the file already exists. This method does not create parent
						// directories.
						if(fl.exists()) fl.delete();
						if(!fl.createNewFile()){
							Log.e(TAG, "downloadFile(), create file failed! path=\"" + path + "\"");
							return ret;
						}
					}
					catch(Exception e){
						Log.e(TAG, "downloadFile(), create file with exception! path=\"" + path + "\", e=" + e.getMessage());
						return ret;
					}
					
					// then download
					String encUrl = StringUtils.encodeURI(url);// url encode
					InputStream is = null;
					OutputStream os = null;
					try{
						URLConnection conn = new URL(encUrl).openConnection();
						final int cntTimeout = (timeoutMs >= 0 ? timeoutMs : DefaultTimeoutMs);
						conn.setConnectTimeout(cntTimeout);
						conn.setReadTimeout(cntTimeout);
						
						// Here the connection has not been explicitly connected yet. The hook
						// receives it before getInputStream, so any header access inside the hook
						// triggers the request.
						if(interruptActer != null && interruptActer.checkHeadInvalid(conn)){
							return ret;
						}
						
						long totalLen = conn.getContentLength(), nowLen = 0;
						is = conn.getInputStream();
						// Reopens the file created above and truncates it to zero length.
						os = new FileOutputStream(path);
						
						byte[] buf = new byte[1024 * 40];
						for(int len = 0; (len = is.read(buf)) != -1; ){
							os.write(buf, 0, len);
							if(progressLsnr != null){
								nowLen += len;
								progressLsnr.onProgress(nowLen, totalLen);
							}
							if(interruptActer != null && interruptActer.needInterrupt()){
								// Returns false, and the bytes written so far stay in the file at
								// path.
								return ret;
							}
						}
						os.flush();
						ret = true;
						Log.d(TAG, "downloadFile(), download success. url=\"" + url + "\"" + (url.equals(encUrl) ? "" : (", encUrl=\"" + encUrl + "\"")) 
								+ ", path=\"" + path + "\"");
					}
					catch(Exception e){
						Log.e(TAG, "downloadFile(), download file with exception! url=\"" + url + "\", encUrl=\"" + encUrl + "\", path=\"" + path + "\", timeoutMs=" + timeoutMs + ", e=" + e.getMessage());
					}
					finally{
						if(is != null){
							try{ is.close();} catch(Exception e){}
						}
						if(os != null){
							try{ os.close();} catch(Exception e){}
						}
					}
				}
				else{
					Log.e(TAG, "downloadFile(), path should be absolute:\"" + path + "\"");
				}
			}
			else{
				Log.e(TAG, "downloadFile(), invalid path:\"" + path + "\"");
			}
		}
		else{
			Log.e(TAG, "downloadFile(), invalid url:\"" + url + "\"");
		}
		return ret;
	}
	
	/**
	 * download file using url
	 * @param url the url of resouce
	 * @param path the save path on local, must be absolute filepath, not directory
	 * @param timeoutMs timeout in millisecond, set negative to use default 
	 * @param progressLsnr add you progress listener if you need listen to download progress, or set it null to ignore.
	 * @return whether download success or fail
	 */
	public static boolean downloadFileEx(final String url, final String path, final int timeoutMs, final ProgressListener progressLsnr, final InterruptActer interruptActer){
		Log.d(TAG, "downloadFile(), enter. url=\"" + url + "\", path=\"" + path + "\", timeoutMs=" + timeoutMs);
		boolean ret = false;
		if(url != null && !url.isEmpty()){
			if(path != null && !path.isEmpty()){
				if(path.charAt(0) == File.separatorChar){
					final String encUrl = StringUtils.encodeURI(url);// url encode
					
					File fl = null;
					boolean resuming = false;
					long revOffset = 0;
					long totalLen = 0;
					long lastMod = 0;
					RandomAccessFile raf = null;
					
					try{
						// judge whether resuming
						fl = new File(path);
						// Any existing file is treated as a candidate partial download. It is kept
						// only if its tail passes the checks below.
						resuming = fl.exists();
						if(!resuming){
							final File dir = fl.getParentFile();
							if(!dir.exists()){
								dir.mkdirs();
							}
						}
						if(resuming){
							boolean changed = true;
							try{
								// tail layout: magic(int), total length, last modified, offset reached
								final long flLen = fl.length();
								// The tail is 4 + 8 + 8 + 8 = 28 bytes, so shorter files cannot
								// hold one.
								if(flLen >= (4 + 8 + 8 + 8)){
									raf = new RandomAccessFile(fl, "rwd");
									raf.seek(flLen - (4 + 8 + 8 + 8));
									// The tail sits at length - 28. For a 5000-byte body it starts
									// at offset 5000, and the file is 5028 bytes long.
									if(raf.readInt() == 0xA5A6A7A8){
										totalLen = raf.readLong();
										lastMod = raf.readLong();
										revOffset = raf.readLong();// offset reached last time
										
										// The tail is accepted only for a known total length and
										// an offset inside [0, totalLen]. Anything else deletes
										// the file and starts at offset 0.
										if(totalLen > 0 && revOffset >= 0 && revOffset <= totalLen){
											changed = false;// the tail is valid, keep the file to resume
										}
									}
								}
							}
							catch(Exception e){}
							finally{
								// Also reached when reading the tail throws, because changed is
								// still true.
								if(changed){
									if(raf != null){
										try{ raf.close();}catch(Exception e){}
										raf = null;
									}
									if(resuming){
										try{ fl.delete(); }catch(Exception e){}
										revOffset = 0;
										lastMod = 0;
										
										resuming = false;
									}
								}
							}
						}
					}
					catch(Exception e){
						Log.e(TAG, "downloadFile(), download file with exception! url=\"" + url + "\", encUrl=\"" + encUrl + "\", path=\"" + path + "\", timeoutMs=" + timeoutMs + ", e=" + e.getMessage());
						return ret;
					}
					
					// A single-pass loop, so the break on a bad status skips to the end with ret
					// still false.
					do{
						HttpURLConnection conn = null;
						try{
							conn = (HttpURLConnection)(new URL(encUrl)).openConnection();
							
							conn.setRequestMethod("GET");
							final int cntTimeout = (timeoutMs >= 0 ? timeoutMs : DefaultTimeoutMs);
							conn.setConnectTimeout(cntTimeout);
							conn.setReadTimeout(cntTimeout);
							// Asks the server for bytes from revOffset onward. With offset 0 the
							// whole resource is requested.
							conn.setRequestProperty("Range", "bytes=" + revOffset + "-");
							conn.connect();
							
							final int respCode = conn.getResponseCode();
							// 200 and 206 are both accepted.
							if(!(respCode == HttpURLConnection.HTTP_OK || respCode == HttpURLConnection.HTTP_PARTIAL)){// only support these two
								Log.e(TAG, "downloadFile(), download file return error! url=\"" + url + "\", encUrl=\"" + encUrl + "\", path=\"" + path + "\", timeoutMs=" + timeoutMs + ", rspCode=" + respCode + ", rspMsg=" + conn.getResponseMessage());
								break;
							}
							// Unlike downloadFile, the status and headers are already available
							// when the hook runs.
							if(interruptActer != null && interruptActer.checkHeadInvalid(conn)){
								return ret;
							}
							
							long rspLen = conn.getContentLength();
							long rspLastMod = conn.getLastModified();
							// The body length plus the bytes already saved gives the full size.
							// Example: resumed at 1000 with Content-Length 4000, the total is
							// 5000.
							final long rspTotalLen = rspLen + revOffset;
							
							// If the server's size or Last-Modified differ from the values in the
							// tail, the partial file is deleted and the write position is reset to
							// 0. A 206 body then starts at the old offset, so this call gives up.
							if(resuming && !(rspTotalLen == totalLen && rspLastMod == lastMod)){
								if(raf != null){
									try{ raf.close();}catch(Exception e){}
									raf = null;
								}
								if(resuming){
									try{ fl.delete(); }catch(Exception e){}
									revOffset = 0;
									resuming = false;
								}
								if(respCode == HttpURLConnection.HTTP_PARTIAL) break;
							}
							totalLen = rspLen + revOffset;
							InputStream is = null;
							try{
								if(raf == null){
									// In "rwd" mode, every content write is written synchronously
									// to storage, so the saved offset survives an abrupt stop.
									raf = new RandomAccessFile(fl, "rwd");
								}
								is = new BufferedInputStream(conn.getInputStream());
								// For a new file, the tail is written right after the space
								// reserved for the body. The file length becomes totalLen + 28
								// before any data arrives. Without a Content-Length (totalLen < 0)
								// there is no room to reserve and no tail: the body is read to its
								// end.
								if(!resuming && totalLen >= 0){
									fl.createNewFile();
									raf.seek(totalLen);
									// write tail
									{
										raf.writeInt(0xA5A6A7A8);
										raf.writeLong(totalLen);
										raf.writeLong(rspLastMod);
										raf.writeLong(revOffset);
									}
								}
								// Body bytes are always written at the offset reached so far, in
								// front of the tail.
								raf.seek(revOffset);
								
								{
									final byte[] buf = new byte[40 * 1024];
									long nowLen = revOffset;
									// Each read is capped at the bytes still missing, so extra
									// data from the server can never overwrite the tail.
									for(int len = 0; (totalLen < 0 || revOffset < totalLen) && (len = is.read(buf, 0, (int)(totalLen < 0 ? buf.length : Math.min(totalLen - revOffset, buf.length)))) != -1; ){
										if(len > 0){
											raf.write(buf, 0, len);
											
											revOffset += len;
											// Jumps to the offset field of the tail (totalLen + 4
											// + 8 + 8). The data is written before the offset is
											// updated, so the stored offset never runs ahead of
											// the saved bytes.
											if(totalLen >= 0){
												raf.seek(totalLen + 4 + 8 + 8);
												raf.writeLong(revOffset);
												raf.seek(revOffset);
											}
											
											if(progressLsnr != null){
												nowLen += len;
												progressLsnr.onProgress(nowLen, totalLen);
											}
											
											if(interruptActer != null && interruptActer.needInterrupt()){
												// Returns false and leaves the tail in place, so a
												// later call can resume from revOffset.
												return ret;
											}
										}
									}
								}
								// Cuts off the 28-byte tail, so the file holds exactly the
								// content.
								raf.setLength(totalLen < 0 ? revOffset : totalLen);// set real length
								ret = true;
							}
							catch(Exception e){
								// On a read or write failure, the tail keeps the last saved offset
								// for a later resume.
								Log.e(TAG, "downloadFile(), resume download with exception! url=" + url + ", startOffset=" + revOffset + ", totalLen=" + totalLen + ", e=" + e.getMessage());
							}
							finally{
								if(raf != null){
									try{ raf.close();}catch(Exception e){}
									raf = null;
								}
								if(is != null){
									try{is.close();is =null;}catch(Exception e){}
								}
							}
						}
						catch(Exception e){
							Log.e(TAG, "downloadFile(), download file with exception! url=\"" + url + "\", encUrl=\"" + encUrl + "\", path=\"" + path + "\", timeoutMs=" + timeoutMs + ", e=" + e.getMessage());
						}
						finally{
							if(raf != null){
								try{ raf.close();}catch(Exception e){}
								raf = null;
							}
						}
					}
					while(false);
				}
				else{
					Log.e(TAG, "downloadFile(), path should be absolute:\"" + path + "\"");
				}
			}
			else{
				Log.e(TAG, "downloadFile(), invalid path:\"" + path + "\"");
			}
		}
		else{
			Log.e(TAG, "downloadFile(), invalid url:\"" + url + "\"");
		}
		return ret;
	}
	
	public static boolean downloadFile(final String url, final String path){
		return downloadFile(url, path, -1, null, null);
	}
	
	public static boolean downloadFile(final String url, final String path, final int timeoutMs){
		return downloadFile(url, path, timeoutMs, null, null);
	}
	
	public static boolean downloadFile(final String url, final String path, final int timeoutMs, final ProgressListener progressLsnr){
		return downloadFile(url, path, timeoutMs, progressLsnr, null);
	}
	
	
	public static boolean downloadFileEx(final String url, final String path){
		return downloadFileEx(url, path, -1, null, null);
	}
	
	public static boolean downloadFileEx(final String url, final String path, final int timeoutMs){
		return downloadFileEx(url, path, timeoutMs, null, null);
	}
	
	public static boolean downloadFileEx(final String url, final String path, final int timeoutMs, final ProgressListener progressLsnr){
		return downloadFileEx(url, path, timeoutMs, progressLsnr, null);
	}
	/**
	 * download file to string buffer using url
	 * @param url the url of resouce
	 * @param timeoutMs timeout in millisecond, set negative to use default 
	 * @param progressLsnr add you progress listener if you need listen to download progress, or set it null to ignore.
	 * @return whether download success or fail
	 */
	public static boolean downloadFile(final String url, StringBuffer buf, final int timeoutMs, final ProgressListener progressLsnr, final InterruptActer interruptActer){
		Log.d(TAG, "downloadFile(), enter. url=\"" + url + "\", timeoutMs=" + timeoutMs);
		boolean ret = false;
		if(url != null && !url.isEmpty()){
			if(buf == null){
				Log.e(TAG, "downloadFile(), invalid content container");
				return ret;
			}
			// then download
			String encUrl = StringUtils.encodeURI(url);// url encode
			InputStream is = null;
			try{
				URLConnection conn = new URL(encUrl).openConnection();
				final int cntTimeout = (timeoutMs >= 0 ? timeoutMs : DefaultTimeoutMs);
				conn.setConnectTimeout(cntTimeout);
				conn.setReadTimeout(cntTimeout);
				
				if(interruptActer != null && interruptActer.checkHeadInvalid(conn)){
					return ret;
				}
				
				long totalLen = conn.getContentLength(), nowLen = 0;
				is = conn.getInputStream();
				
				byte[] bytes = new byte[1024 * 40];
				// The bytes are gathered and turned into a String once, using the platform default
				// charset, so a character split between two reads stays whole.
				ByteArrayOutputStream data = new ByteArrayOutputStream();
				for(int len = 0; (len = is.read(bytes)) != -1; ){
					data.write(bytes, 0, len);
					if(progressLsnr != null){
						nowLen += len;
						progressLsnr.onProgress(nowLen, totalLen);
					}
					if(interruptActer != null && interruptActer.needInterrupt()){
						return ret;
					}
				}
				buf.append(new String(data.toByteArray()));
				ret = true;
				Log.d(TAG, "downloadFile(), download success. url=\"" + url + (url.equals(encUrl) ? "" : ("\", encUrl=\"" + encUrl)));
			}
			catch(Exception e){
				Log.e(TAG, "downloadFile(), download file with exception! url=\"" + url + "\", encUrl=\"" + encUrl + "\", timeoutMs=" + timeoutMs + ", e=" + e.getMessage());
			}
			finally{
				if(is != null){
					try{ is.close();} catch(Exception e){}
				}
			}
		}
		else{
			Log.e(TAG, "downloadFile(), invalid url:\"" + url + "\"");
		}
		return ret;
	}
	
	public static boolean downloadFile(final String url, StringBuffer buf){
		return downloadFile(url, buf, -1, null, null);
	}
	
	public static boolean downloadFile(final String url, StringBuffer buf, final int timeoutMs){
		return downloadFile(url, buf, timeoutMs, null, null);
	}
	
	public static boolean downloadFile(final String url, StringBuffer buf, final int timeoutMs, final ProgressListener progressLsnr){
		return downloadFile(url, buf, timeoutMs, progressLsnr, null);
	}
	
	public static boolean uploadFile(File file, String reqURL) {
		// 10 * 60 * 1000 = 600000 ms.
		return uploadFile(file, reqURL, 10 * 60 * 1000);	// time out default to 10 minutes 
	}
	
	public static boolean uploadFile(File file, String reqURL, final int timeoutMs) {
		boolean ret = false;
		// Only the presence of "://" is checked here; any other malformed URL fails later in the
		// URL constructor.
		if(reqURL != null && reqURL.contains("://")){
			
			if(file == null){
				Log.e(TAG, "uploadFile(), invalid file");
				return ret;
			}
			if(!file.exists()){
				Log.e(TAG, "uploadFile(), file not exist! path=" + file.getAbsolutePath());
				return ret;
			}
			if(!file.isFile()){
				Log.e(TAG, "uploadFile(), not a regular file! path=" + file.getAbsolutePath());
				return ret;
			}
			if(!file.canRead()){
				Log.e(TAG, "uploadFile(), file not readable! path=" + file.getAbsolutePath());
				return ret;
			}
			
			// A fresh random boundary per request keeps the marker from matching the file bytes.
			String BOUNDARY = UUID.randomUUID().toString(); // 边界标识 随机生成
			String PREFIX = "--", LINE_END = "\r\n";
			String CONTENT_TYPE = "multipart/form-data"; // 内容类型
			
			HttpURLConnection conn = null;
			DataOutputStream dos = null;
			FileInputStream fis = null;
			try{
				URL url = new URL(reqURL);
				conn = (HttpURLConnection) url.openConnection();
				// A timeout of zero or less leaves the connection's own defaults in place.
				if(timeoutMs > 0) conn.setReadTimeout(timeoutMs);
				if(timeoutMs > 0) conn.setConnectTimeout(timeoutMs);
				conn.setDoInput(true); // 允许输入流
				conn.setDoOutput(true); // 允许输出流
				conn.setUseCaches(false); // 不允许使用缓存
				conn.setRequestMethod("POST"); // 请求方式
				conn.setRequestProperty("Charset", "utf-8"); // 设置编码
				conn.setRequestProperty("connection", "keep-alive");
				conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";boundary=" + BOUNDARY);
				dos = new DataOutputStream(conn.getOutputStream());
				{
					// build first part of post data
					StringBuffer sb = new StringBuffer();
					sb.append(PREFIX).append(BOUNDARY).append(LINE_END);
					// The server receives the file under the form field name "uploadFile", with
					// the file's own name as filename.
					sb.append("Content-Disposition: form-data; name=\"uploadFile\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
					sb.append("Content-Type: application/octet-stream; charset=").append("utf-8").append(LINE_END);
					sb.append(LINE_END);
					dos.write(sb.toString().getBytes());
				}
				
				{
					// read all file and write to the stream
					fis = new FileInputStream(file);
					byte[] buf = new byte[1024 * 40];
					for(int len = 0; (len = fis.read(buf)) != -1; ){
						dos.write(buf, 0, len);
					}
				}
				
				// The CRLF ends the file part. Only then can the closing boundary "--" + BOUNDARY
				// + "--" follow.
				dos.write(LINE_END.getBytes());
				// write the last boundary mark(close mark of post data)
				byte[] bs = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();
				dos.write(bs);
				dos.flush();// flush the stream, then read the response code
				
				// Reading the status completes the request. Only exactly 200 counts as success, so
				// any other 2xx returns false.
				int res = conn.getResponseCode();
				if (res == HttpURLConnection.HTTP_OK) {
					ret = true;// the response code is 200, then means success
				}
			}
			catch (Exception e) {
				Log.e(TAG, "uploadFile(), meet exception! file=" + file.getAbsolutePath() + ", url=" + reqURL + ", e=" + e.getMessage());
			}
			finally{
				// close the stream after do all thing
				if(fis != null)try {fis.close();fis = null;} catch (Exception e) {}
				if(dos != null)try {dos.close();dos = null;} catch (Exception e) {}
				if(conn != null)try {conn.disconnect();conn = null;} catch (Exception e) {}
			}
		}
		else{
			Log.e(TAG, "uploadFile(), invalid request url: " + reqURL);
		}
		return ret;
	}
	
	/**
	 * Arguments alternate key, value. ("a", 1, "b") gives {a="1", b=null}. A null key skips its
	 * pair, a repeated key keeps the later value, and no arguments gives null rather than an empty
	 * map.
	 */
	public static Map<String, String> buildParams(final Object ... args){
		Map<String, String> ret = null;
		if(args != null && args.length > 0){
			for(int i = 0; i < args.length; i += 2){
				final Object keyObj = args[i];
				if(keyObj == null){
					continue;// key cannot be null
				}
				
				final Object valObj = (i + 1 < args.length ? args[i+1] : null);// if the last pair is a single token, make the value to null.
				if(ret == null){
					ret = new HashMap<String, String>();
				}
				ret.put(keyObj.toString(), valObj == null ? null : valObj.toString());
			}
		}
		return ret;
	}
	
	/**
     * http get request(application/x-www-form-urlencoded), return string buffer, null if not 200.
     * @param url url of request
     * @param args the arguments of request
	 * @param timeoutMs timeout in millisecond, set negative to use default 
     * @return the response data, empty string if server response 200 but not output, null if not 200 or any other error
     */
    public static String httpGet(final String url, final Map<String, String> args, final int timeoutMs){
    	// Starts as "", so a 200 response with no entity returns an empty string rather than null.
    	String ret = "";
    	Log.d(TAG, "httpGet(), enter. url=\"" + url + "\", args=" + args + ", timeoutMs=" + timeoutMs);
        if(url != null && !url.isEmpty()){
        	try{
        		StringBuffer sb = new StringBuffer(url);
	        	if(args != null && !args.isEmpty()){
					List<NameValuePair> params = new LinkedList<NameValuePair>();
					for (Entry<String, String> entry : args.entrySet()) {
						params.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
					sb.append('?');
					// The arguments are form-encoded as UTF-8 and appended after '?'.
					sb.append(URLEncodedUtils.format(params, "utf-8"));
        		}
				// Set the timeouts
				HttpParams httpParameters = new BasicHttpParams();
				// A timeout of 0 passes through to the client, where it means no timeout.
				final int cntTimeout = (timeoutMs >= 0 ? timeoutMs : DefaultTimeoutMs);
				HttpConnectionParams.setConnectionTimeout(httpParameters,cntTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters,cntTimeout);
				HttpClient client = new DefaultHttpClient(httpParameters);
				HttpGet get = new HttpGet(sb.toString());
				final HttpResponse rsp = client.execute(get);
		        if(rsp != null){
		        	final int code = rsp.getStatusLine().getStatusCode();
		        	if(code == HttpStatus.SC_OK){
		        		final HttpEntity ent = rsp.getEntity();
		        		if(ent != null){
		        			ret = EntityUtils.toString(ent, "utf-8");
		        		}
		        	}
		        	else{
		        		Log.e(TAG, "HttpGet(), http get return failed! status=" + code + ", url=\"" + url + "\", timeoutMs=" + timeoutMs + ", args=\"" + (args == null || args.isEmpty() ? "" : StringUtils.join(":", ",", args)) + "\"");
		        		// Any status other than 200, including other 2xx codes, returns null.
		        		ret = null;// request failed, return null
		        	}
		        }
		        else{
		        	Log.e(TAG, "HttpGet(), http get request failed! url=\"" + url + "\", timeoutMs=" + timeoutMs + ", args=\"" + (args == null || args.isEmpty() ? "" : StringUtils.join(":", ",", args))+ "\"");
		        	ret = null;// request failed, return null
		        }
        	}
        	catch(Exception e){
	        	Log.e(TAG, "HttpGet(), http get with exception! url=\"" + url + "\", timeoutMs=" + timeoutMs + ", args=\"" + (args == null || args.isEmpty() ? "" : StringUtils.join(":", ",", args)) + "\", e=" + e.getMessage());
	        	ret = null;// request failed, return null
        	}
        }
        else{
        	Log.e(TAG, "httpGet(), invalid url:\"" + url + "\"");
        	ret = null;
        }
        return ret;
    }
    
    public static String httpGet(final String url, final Map<String, String> args){
    	return httpGet(url, args, -1);
    }

    /**
     * http post request(application/x-www-form-urlencoded), return string buffer, null if not 200.
     * @param url url of request
     * @param params the arguments of request
	 * @param timeoutMs timeout in millisecond, set negative to use default 
     * @return the response data, empty string if server response 200 but not output, null if not 200 or any other error
     */
    public static String httpPost(final String url, final Map<String, String> params, final int timeoutMs){
    	String ret = "";
    	Log.d(TAG, "httpPost(), enter. url=\"" + url + "\", args=" + params + ", timeoutMs=" + timeoutMs);
        if(url != null && !url.isEmpty()){
        	try{
	    		HttpPost httpRequest = new HttpPost(url); 
	    		// With no parameters, the POST is sent without a body.
	    		if(params != null && !params.isEmpty()){
	    			List<NameValuePair> myParams = new LinkedList<NameValuePair>(); 
					for (Entry<String, String> entry : params.entrySet()) {
						myParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
					}
	    	    	httpRequest.setEntity(new UrlEncodedFormEntity(myParams, "utf-8"));
	    		}
				// Set the timeouts
				HttpParams httpParameters = new BasicHttpParams();
				final int cntTimeout = (timeoutMs >= 0 ? timeoutMs : DefaultTimeoutMs);
				HttpConnectionParams.setConnectionTimeout(httpParameters,cntTimeout);
				HttpConnectionParams.setSoTimeout(httpParameters,cntTimeout);
				HttpClient client = new DefaultHttpClient(httpParameters);
				final HttpResponse rsp = client.execute(httpRequest);
		        if(rsp != null){
		        	final int code = rsp.getStatusLine().getStatusCode();
		        	if(code == HttpStatus.SC_OK){
		        		final HttpEntity ent = rsp.getEntity();
		        		if(ent != null){
		        			ret = EntityUtils.toString(ent, "utf-8");
		        		}
		        	}
		        	else{
		        		Log.e(TAG, "HttpPost(), http post return failed! status=" + code + ", url=\"" + url + "\", timeoutMs=" + timeoutMs + ", args=\"" + (params == null || params.isEmpty() ? "" : StringUtils.join(":", ",", params))+ "\"");
		        		ret = null;// request failed, return null
		        	}
		        }
		        else{
		        	Log.e(TAG, "HttpPost(), http post request failed! url=\"" + url + "\", timeoutMs=" + timeoutMs + ", args=\"" + (params == null || params.isEmpty() ? "" : StringUtils.join(":", ",", params))+ "\"");
		        	ret = null;// request failed, return null
		        }
        	}
        	catch(Exception e){
	        	Log.e(TAG, "HttpPost(), http post with exception! url=\"" + url + "\", timeoutMs=" + timeoutMs + ", args=\"" + (params == null || params.isEmpty() ? "" : StringUtils.join(":", ",", params)) + "\", e=" + e.getMessage());
	        	ret = null;// request failed, return null
        	}
        }
        else{
        	Log.e(TAG, "httpPost(), invalid url:\"" + url + "\"");
        	ret = null;
        }
        return ret;
    }
    
    public static String httpPost(final String url, final Map<String, String> params){
    	return httpPost(url, params, -1);
    }
}
