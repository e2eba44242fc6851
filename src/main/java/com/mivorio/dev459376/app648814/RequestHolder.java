package com.mivorio.dev459376.app648814;

import com.bumptech.glide.f.b_2;

/**
 * Keeps the image request of a row.
 */
public interface RequestHolder {
    b_2 getRequest();

    void setRequest(b_2 request);
}
