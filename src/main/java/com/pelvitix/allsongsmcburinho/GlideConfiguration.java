package com.pelvitix.allsongsmcburinho;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

/**
 * Only the decode format preference is changed; no other builder setting is touched.
 */
public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Set the default decode format to ARGB_8888
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
