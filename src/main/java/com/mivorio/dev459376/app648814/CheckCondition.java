/*
 * Callback returning a boolean; BaseItemModel stores one as longClickListener.
 */
package com.mivorio.dev459376.app648814;

public interface CheckCondition {
    boolean check();
}
