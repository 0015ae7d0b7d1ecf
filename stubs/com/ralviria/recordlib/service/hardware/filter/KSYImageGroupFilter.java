// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// a filter made of several filters, drawn in list order.
package com.ralviria.recordlib.service.hardware.filter;

import com.ralviria.recordlib.service.hardware.ksyfilter.KSYImageFilter;

import java.util.List;

public class KSYImageGroupFilter extends KSYImageFilter {
    protected List<KSYImageFilter> mFilters;

    public KSYImageGroupFilter(List<KSYImageFilter> filters) {
        mFilters = filters;
    }

    @Override
    public void init() {
        for (KSYImageFilter filter : mFilters) {
            filter.init();
        }
        super.init();
    }

    @Override
    public void onDestroy() {
        for (KSYImageFilter filter : mFilters) {
            filter.destroy();
        }
    }
}
