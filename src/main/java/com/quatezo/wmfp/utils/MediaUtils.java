package com.quatezo.wmfp.utils;

/**
 * The format lists are lowercase; each method lowercases or compares without case before matching.
 */
public class MediaUtils {
	
	private static final String[] VideoFormats = new String[] {"mp4", "mov",
		"mpg", "mpeg", "avi", "wmv", "flv", "rm", "rmvb", "ts", "mkv",
		"3gp", "m3u8"};
	private static final String[] AudioFormats = new String[] {"mp3", "wav",
		"wma", "ra", "midi", "ogg", "aac"};

	/**
	 * check if file ext equals to video format
	 *
	 * @param fileExt
	 * @return boolean
	 */
	public static boolean isVideoFormat(String fileExt) {
		if(fileExt == null)
			return false;

		// Every dot is stripped, so ".mp4", "mp4" and "MP4" all match; the rest must equal a
		// listed format exactly.
		String ext = fileExt.replaceAll("\\.", "");
		for(String f : VideoFormats) {
			if(f.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}

	/**
	 * check if filename ends with video format
	 *
	 * @param fileName
	 * @return boolean
	 */
	public static boolean endsWithVideoFormat(String fileName) {
		// fileName must not be null. A plain suffix test with no dot required: "clip.MP4" matches
		// "mp4".
		fileName = fileName.toLowerCase();
		for(String f : VideoFormats) {
			if(fileName.endsWith(f))
				return true;
		}
		return false;
	}

	/**
	 * check if filename ends with audio format
	 *
	 * @param fileName
	 * @return boolean
	 */
	public static boolean endsWithAudioFormat(String fileName) {
		fileName = fileName.toLowerCase();
		for(String f : AudioFormats) {
			if(fileName.endsWith(f))
				return true;
		}
		return false;
	}

	/**
	 * check if filename contains video format
	 *
	 * @param fileName
	 * @return boolean
	 */
	public static boolean containsVideoFormat(String fileName) {
		// Matches a listed format anywhere in the lowercased name, not only at the end.
		fileName = fileName.toLowerCase();
		for(String f : VideoFormats) {
			if(fileName.contains(f))
				return true;
		}
		return false;
	}

	/**
	 * check if file ext equals to audio format
	 *
	 * @param fileExt
	 * @return boolean
	 */
	public static boolean isAudioFormat(String fileExt) {
		if(fileExt == null)
			return false;

		String ext = fileExt.replaceAll("\\.", "");

		for(String f : AudioFormats) {
			if(f.equalsIgnoreCase(ext))
				return true;
		}
		return false;
	}
}
