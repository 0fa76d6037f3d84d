package com.garbenor.kicau_burung_kutilang;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
	@Override
	public final void a(f_2 builder) {
		// Prefer 32-bit ARGB_8888 decoding, which trades more memory for full colour and alpha.
		builder.g = DecodeFormat.PREFER_ARGB_8888;
	}
}
