/*
 * Raw Comparator that casts both arguments to UpdaterActivity.Pack and delegates to
 * comparePacksByOrder. Other types throw ClassCastException.
 */
package com.velrevan.client;

import java.util.Comparator;

public final class PackComparator implements Comparator {
    @Override
    public final int compare(Object o1, Object o2) {
        return UpdaterActivity.comparePacksByOrder((UpdaterActivity.Pack) o1, (UpdaterActivity.Pack) o2);
    }
}
