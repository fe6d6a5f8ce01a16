/*
 * Orders UpdaterActivity.Pack values by delegating to comparePacksByOrder.
 */
package com.velrevan.client;

import java.util.Comparator;

public final class PackComparator implements Comparator<UpdaterActivity.Pack> {
    @Override
    public final int compare(UpdaterActivity.Pack o1, UpdaterActivity.Pack o2) {
        return UpdaterActivity.comparePacksByOrder(o1, o2);
    }
}
