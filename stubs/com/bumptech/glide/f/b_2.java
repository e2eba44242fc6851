// Stand-in for Glide's request.Request under its obfuscated name: a type only.
package com.bumptech.glide.f;

public interface b_2 {
}
