package com.mivorio.dev459376.app648814;

import com.bumptech.glide.request.Request;

/**
 * Keeps the image request of a row.
 */
public interface RequestHolder {
    Request getRequest();

    void setRequest(Request request);
}
