// Stand-in for Glide's GlideBuilder: keeps the decode format it is given.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class GlideBuilder {
    DecodeFormat decodeFormat;

    public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
        this.decodeFormat = decodeFormat;
        return this;
    }
}
