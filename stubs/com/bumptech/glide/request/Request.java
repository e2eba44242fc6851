// Stand-in for Glide's Request: a type only.
package com.bumptech.glide.request;

public interface Request {
}
