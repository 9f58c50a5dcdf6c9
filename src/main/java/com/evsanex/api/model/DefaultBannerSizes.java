package com.evsanex.api.model;

import java.util.Arrays;
import java.util.List;

/**
 * Banner image widths the server offers for each banner type. The constant names are the banner
 * type segments of the image URL.
 */
public enum DefaultBannerSizes {
	wide(1024, 1280, 1920, 2560),
	medium(768, 1024, 1536, 2048),
	narrow(320, 480, 720, 1080);

	private final List<Integer> sizes;

	DefaultBannerSizes(Integer... sizes) {
		this.sizes = Arrays.asList(sizes);
	}

	public List<Integer> getSizes() {
		return sizes;
	}
}
