package com.mivorio.dev459376.app648814;

import com.bumptech.glide.f_2;

public class GlideConfiguration implements com.bumptech.glide.d.a {

    /**
     * Only the PREFER_ARGB_8888 option is changed; all other builder settings keep their defaults.
     */
    @Override
    public final void a(f_2 builder) {
        // Apply options to the builder here.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }

}
