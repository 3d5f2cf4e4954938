/*
 * Bundles a single public poster view reference for callers.
 */
package com.zalvono.dsvideo;

import com.facebook.drawee.view.SimpleDraweeView;

public class ImageViewHolder {
	public SimpleDraweeView poster;
}
