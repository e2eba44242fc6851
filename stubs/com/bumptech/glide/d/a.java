// Stand-in for Glide's GlideModule under its obfuscated name: a(f_2) = applyOptions(builder).
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {
    void a(f_2 builder);
}
