package com.evsanex.api.model;

import com.evsanex.R;

/**
 * Downloadable book formats. The constant name is the format segment of the download URL and the
 * key of the download module; the label is shown on the format button and picks the viewer.
 */
public enum BookFormat {
	Ash(R.string.format_ash),
	Pdf(R.string.format_pdf),
	Epub(R.string.format_epub),
	Fb2(R.string.format_fb2),
	Mobi(R.string.format_mobi),
	Mp3(R.string.format_mp3),
	Rtf(R.string.format_rtf),
	Txt(R.string.format_txt);

	private final int labelResource;

	BookFormat(int labelResource) {
		this.labelResource = labelResource;
	}

	public int labelResource() {
		return labelResource;
	}
}
