/*
 * Orders KeyValueHolder objects in ascending order by comparing their key fields with compareTo.
 */
package com.welderex.ui;

import java.util.Comparator;

class NameComparator implements Comparator<KeyValueHolder> {

    @Override
    public int compare(KeyValueHolder s1, KeyValueHolder s2) {

        return s1.key.compareTo(s2.key);
    }
}
