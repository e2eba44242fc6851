// Stand-in for Glide's GlideModule: the options hook.
package com.bumptech.glide.module;

import com.bumptech.glide.GlideBuilder;

public interface GlideModule {
    void applyOptions(GlideBuilder builder);
}
