package com.mivorio.dev449071.app469452;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(f_2 builder) {
        // Images are decoded as full 32-bit ARGB_8888.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
