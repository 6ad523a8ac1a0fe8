/*
 * Loads images from local paths or HTTP URLs into Bitmaps, downsampling during decode so large
 * pictures fit in memory, and offers helpers to rotate, rescale, save and wrap bitmaps in
 * ImageViews. The static limits set by syncImageDecoderCfg are read only by getLocalBitmap, so
 * they should be configured before local loads. getNetBitmap instead picks its sample size from
 * the reported content length. The ImageView helpers call the matching loader and return null
 * whenever it does.
 */
package com.quatezo.wmfp.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageUtils {
	private static final String TAG = "ImageUtils";
	
	/**
	 * The default box is 1280 by 720 pixels with 1 MB of file bytes. Every later getLocalBitmap
	 * call uses these values until syncImageDecoderCfg replaces them.
	 */
	private static int mWidthLimit = 1280;
	private static int mHeightLimit = 720;
	private static int mSizeLimit = (1024 * 1024);
	
	/**
	 * Expects abvs[0] as a size such as "1920*1080" and abvs[1] as a kilobyte count such as
	 * "500K", which becomes 500 * 1024 = 512000 bytes. abvs must hold at least two elements, and
	 * abvs[0] must be non-null.
	 */
	public static void syncImageDecoderCfg(String[] abvs) {
		String wh = abvs[0];
		String sizeLimitStr = abvs[1];
		
		Log.d(TAG, "wh="+wh+",sizeLimitStr="+sizeLimitStr);
		
		// Dimensions are read only when a "*" is present, although the split also accepts x or X
		// as separators. A non-numeric part throws NumberFormatException here.
		if(wh.contains("*")){
			mWidthLimit = Integer.parseInt(wh.split("\\*|x|X")[0]);
			mHeightLimit = Integer.parseInt(wh.split("\\*|x|X")[1]);
			Log.d(TAG, "mWidthLimit="+mWidthLimit);
			Log.d(TAG, "mHeightLimit="+mHeightLimit);
		}
		
		if(sizeLimitStr!=null){
			String szStr = sizeLimitStr.replace("K", "").replace("k", "");
			
			if(StringUtils.isNum(szStr)){
				mSizeLimit = Integer.parseInt(szStr) * 1024;
				Log.d(TAG, "mSizeLimit="+mSizeLimit);
			}
		}
		
		// A result of 1024 bytes or less, such as "1K" or "0K", falls back to the 1 MB default.
		if(mSizeLimit <= 1024){
			mSizeLimit = (1024 * 1024);
		}
	}
	
	private ImageUtils() {}

	//decode bitmap from local file
	public static Bitmap getLocalBitmap(final String fp) {
		if(fp == null || fp.isEmpty()) return null;
		
		String filename = fp;
		
		if(filename.startsWith("file://")){
			filename = filename.substring(7);
		}
		
		if(filename.charAt(0) != '/') {//local location check
			return null;
		}
		
		Bitmap bitmap= null;
		FileInputStream fis = null;
		
        try {
        	File f = new File(filename);
        	
        	if(!f.exists() || !f.isFile()) return null;
        	
        	long fileBytes = f.length();
        	
        	BitmapFactory.Options opts = new BitmapFactory.Options();
        	// With inJustDecodeBounds set, only outWidth and outHeight are filled and no pixel
        	// memory is allocated.
        	opts.inJustDecodeBounds = true;
        	BitmapFactory.decodeFile(filename, opts);
        	int orgW = opts.outWidth;
    		int orgH = opts.outHeight;
    		int w = -1;
    		int h = -1;
    		
        	//dimensions within limits? only the file size may need scaling
    		if(orgW<=mWidthLimit && orgH<=mHeightLimit){
    			if(fileBytes > mSizeLimit){//scale the file in limit size
    				Log.d(TAG, "Size is out of limit! fileBytes = "+fileBytes+",limitSizeBytes = "+mSizeLimit);
    				
    				float percent = (float)mSizeLimit / (float)fileBytes;
    				
    				w = (int)(orgW * percent);
    				h = (int)(orgH * percent);
    			} else {//keep original
    				
    			}
    		} else {//scale to screen limit
    			Log.d(TAG, "w or h is out of limit,orgW="+orgW+",orgH="+orgH
    					+",limitW="+mWidthLimit+",limitH="+mHeightLimit+",fileBytes="+fileBytes);
    			
    			float pct = -1;
    			if(orgW>mWidthLimit && orgH<=mHeightLimit){
    				pct = (float)mWidthLimit / (float)orgW;
    			} else if(orgW>mWidthLimit && orgH>mHeightLimit) {//w and h all out of limit
    				float wpct = (float)mWidthLimit / (float)orgW;
    				float hpct = (float)mHeightLimit / (float)orgH;
    				
    				pct = (wpct<hpct) ? wpct : hpct;//ZOOM OUT
    			} else {//orgW<=mWidthLimit && orgH>mHeightLimit
    				pct = (float)mHeightLimit / (float)orgH;
    			}
    			
    			w = (int)(orgW * pct);
				h = (int)(orgH * pct);
    		}
    		
    		//if every time load original data into memory,it may cause "out of memory" exception.
        	//so we should load the input image scale in the limit memory condition
        	BitmapFactory.Options loadOpts = null;
        	// w and h stay -1 when no scaling is needed, which leaves loadOpts null and selects
        	// the plain decode below.
        	if(w>0 && h>0){
        		loadOpts = new BitmapFactory.Options();
            	loadOpts.inJustDecodeBounds = false;
            	loadOpts.inDither = false;//Disable Dithering mode
            	// ARGB_4444 uses half the per-pixel memory of ARGB_8888, at the cost of colour
            	// depth.
            	loadOpts.inPreferredConfig = Bitmap.Config.ARGB_4444;
            	loadOpts.inPurgeable = true;
            	loadOpts.inInputShareable = true;
            	loadOpts.inSampleSize = 1;// Samples the decoded bitmap in order to save memory
            	// The sample size is the truncated mean of the width and height ratios. For
            	// example, 2560x1440 to 1280x720 gives (2+2)/2 = 2, so the decoder reads every
            	// second pixel. The output is therefore only near w by h, not exact.
            	if(orgW!=0 && orgH!=0 && w!=0 && h!=0)
            		loadOpts.inSampleSize = (int)((((float)orgW / (float)w)+((float)orgH / (float)h))/ 2);
        	}
        	
        	// The file is reopened as a stream for the real decode, and the finally block closes
        	// it on every path.
        	fis = new FileInputStream(filename);
        	
        	if(loadOpts!=null){
        		bitmap = BitmapFactory.decodeStream(fis,null,loadOpts);
        	} else {
        		bitmap = BitmapFactory.decodeStream(fis);
        	}
        } catch (Exception e) {
            return null;
        } finally {
        	if(null != fis){
        		try {
					fis.close();
				} catch (Exception e2) {}
        	}
        }
		
		return bitmap;
	}
	
	//decode bitmap from remote address
	public static Bitmap getNetBitmap(final String imgurl) {
		if(imgurl == null || imgurl.isEmpty()) return null;
		
		if(!imgurl.contains("://")){
			return null;
		}
		
		HttpURLConnection httpcnn = null;
		InputStream is = null;
		Bitmap bitmap = null;
		
		try {
			URL url = new URL(imgurl);
			httpcnn = (HttpURLConnection) url.openConnection();
			
	        httpcnn.setDoInput(true);
	        httpcnn.connect();
	        
	        BitmapFactory.Options opts = null;
	        int szFlg = httpcnn.getContentLength();
	        if(szFlg > (1024 * 1024)){//大于1M
	        	opts = new BitmapFactory.Options();
	        	opts.inJustDecodeBounds = false;
	        	
				opts.inSampleSize = 4;
			} else if(szFlg > (512 * 1024)){//大于512K
				//允许程序装载一张更小的图片，是原图片的1/2，展开到内存的就是原来的1/4
				opts = new BitmapFactory.Options();
	        	opts.inJustDecodeBounds = false;
	        	
				opts.inSampleSize = 2;
			}
			
	        is = httpcnn.getInputStream();  
	        
	        if(opts != null){
	        	bitmap = BitmapFactory.decodeStream(is,null,opts);
	        } else {
	        	bitmap = BitmapFactory.decodeStream(is);
	        }
		} catch (Exception e) {
			if(is!=null){
				try {
					is.close();
				} catch (Exception e1) {}
			}
			
			if(httpcnn!=null){
				try{
					httpcnn.disconnect();
				} catch(Exception e1){}
			}
			
			return null;
		}
		
		//on success only the stream is closed, the connection is left for reuse
		if(is!=null){
			try {
				is.close();
			} catch (Exception e) {}
		}
		
        return bitmap;  
	}
	
	/**
	 * Wraps getLocalBitmap's result in a new ImageView built with ctx. Returns null if an argument
	 * is missing or decoding fails.
	 */
	public static ImageView getLocalImageView(Context ctx, final String fp) {
		if(ctx == null || fp == null || fp.isEmpty()) return null;
		
		Bitmap pic = getLocalBitmap(fp);
		if(pic == null) return null;
		
		ImageView iv = new ImageView(ctx);
		iv.setImageBitmap(pic);
		
		return iv;
	}
	
	/**
	 * Same as getLocalImageView, but the bitmap comes from getNetBitmap.
	 */
	public static ImageView getNetImageView(Context ctx, final String imgurl) {
		if(ctx == null || imgurl == null || imgurl.isEmpty()) return null;
		
		Bitmap pic = getNetBitmap(imgurl);
		if(pic == null) return null;
		
		ImageView iv = new ImageView(ctx);
		iv.setImageBitmap(pic);
		
		return iv;
	}
	
	//scale by width & height  
    public static Bitmap resizeImage(String fp, int width, int height){
        BitmapFactory.Options options = new BitmapFactory.Options();  
        options.inJustDecodeBounds = true;  
        BitmapFactory.decodeFile(fp, options);  
        int orgW = options.outWidth;  
        int orgH = options.outHeight; 
        // Disable Dithering mode  
        options.inDither = false;  
        options.inPreferredConfig = Bitmap.Config.ARGB_4444;  
        options.inPurgeable = true;  
        options.inInputShareable = true;  
        options.inSampleSize = 1;// Samples the decoded bitmap in order to use less memory   
        if(orgW!=0 && orgH!=0 && width!=0 && height!=0) {
            options.inSampleSize=((orgW/width)+(orgH/height))/2;  
        }  
        // The same Options object is reused, so the bounds flag must be cleared here or this
        // decode would also return no pixels.
        options.inJustDecodeBounds = false;  
        return BitmapFactory.decodeFile(fp, options);  
    }
    
    //rotate picture  
    public static Bitmap rotateBitmap(Bitmap bm,float degrees){  
        Matrix matrix = new Matrix();  
        matrix.postRotate(degrees);  
        
        return Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true); 
    }
    
    //save pictures  
    public static boolean saveToFile(Bitmap bm, String fp){
        FileOutputStream fos = null;  
        File f = new File(fp);  
        
        try {  
            fos = new FileOutputStream(f);
            
            if(!bm.compress(Bitmap.CompressFormat.JPEG, 100, fos)){
            	return false;
            }
            fos.flush();
        } catch (Exception e) {  
        	return false;  
        } finally {
        	if(fos!=null){
        		try {
					fos.close();
				} catch (Exception e) {}
        	}
        }
        
        return true;
    }
	
    /**
     * Scales each axis independently, so the aspect ratio is not kept. For example, 200x100 to
     * 100x100 uses factors 0.5 and 1.0.
     */
    public static Bitmap resetBitmapSize(Bitmap bm, int newWidth, int newHeight){
        int width = bm.getWidth();  
        int height = bm.getHeight();  
        Matrix matrix = new Matrix();  
        float scaleWidth = ((float) newWidth) / width;  
        float scaleHeight = ((float) newHeight) / height;  
        matrix.postScale(scaleWidth, scaleHeight);  
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, true);  
    }
}
