/*
 * Marker subtype of Feature that declares no members of its own.
 */
package com.mivorio.dev459376.app648814;

public interface ItemFeature extends Feature {
}
