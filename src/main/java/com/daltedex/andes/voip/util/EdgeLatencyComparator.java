package com.daltedex.andes.voip.util;

import java.util.Comparator;

/**
 * Orders edges by their getAverage() value, smallest first, when it is used to sort a list of
 * edges.
 */
class EdgeLatencyComparator implements Comparator<Edge> {
    EdgeLatencyComparator(EdgeSelector selector) {
        this.selector = selector;
    }

    final EdgeSelector selector;

    @Override
    public int compare(Edge edge0, Edge edge1) {
        return (int) (edge0.getAverage() - edge1.getAverage());
    }
}
