/*
 * Maps a file extension to a MIME type through a fixed table filled once when the class loads; the
 * lookup ignores case, so "EPUB" gives "application/epub+zip", and an unknown extension gives
 * null.
 */
package com.evsanex.utils;

import java.util.HashMap;
import java.util.Map;

public class MimeTypeHelper {
	private static final Map<String, String> mimeTypes = new HashMap<String, String>();
	static {
		mimeTypes.put("txt", "application/text");
		mimeTypes.put("epub", "application/epub+zip");
		mimeTypes.put("fb2", "application/x-fictionbook");
		mimeTypes.put("mobi", "application/x-mobipocket-ebook");
		mimeTypes.put("rtf", "application/rtf");
		mimeTypes.put("mp3", "audio/mpeg3");
	}

	public static String getMimeType(String extension) {
		return mimeTypes.get(extension.toLowerCase());
	}
}
