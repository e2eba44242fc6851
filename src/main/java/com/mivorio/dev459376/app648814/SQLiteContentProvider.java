/*
 * Abstract ContentProvider base that keeps one Boolean per thread.
 */
package com.mivorio.dev459376.app648814;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider
{
    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<>();
}
