/*
 * Fresco Supplier that returns the same MemoryCacheParams given to its constructor on every call,
 * so the cache limits never change afterward.
 */
package com.welderex.utils;

import com.facebook.common.internal.Supplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

public final class ValueSupplier implements Supplier<MemoryCacheParams> {
    private final MemoryCacheParams value;

    public ValueSupplier(MemoryCacheParams value) {
        this.value = value;
    }

    /**
     * Every call returns the same held instance.
     */
    @Override
    public final MemoryCacheParams get() {
        return value;
    }
}
