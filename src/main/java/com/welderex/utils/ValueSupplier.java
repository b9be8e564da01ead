package com.welderex.utils;

import f.e.c.d.l_2;
import f.e.i.d.q;

public final class ValueSupplier implements l_2 {
    private final q value;

    public ValueSupplier(q value) {
        this.value = value;
    }

    /**
     * Every call passes the held value to ImageConfigFactory.access$800 and then returns that same
     * instance.
     */
    @Override
    public final Object get() {
        q value = this.value;
        ImageConfigFactory.access$800(value);
        return value;
    }
}
