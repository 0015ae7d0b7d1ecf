/*
 * Holds state shared by filter drawers: a watermark drawer, a FilterChain that maps ids to
 * filters, and a volatile filterChanging flag. requestFilterChange raises the flag, and
 * changeFilter clears it and builds the next filter. The caller must use the filter that
 * changeFilter returns. When no chain is set, a plain KSYImageFilter is used.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import android.util.Log;

public class BaseFilter {
    protected WaterMarkDrawer waterMarkDrawer;
    /**
     * volatile, so a change request set on one thread is visible to the thread that later calls
     * changeFilter.
     */
    protected volatile boolean filterChanging;
    protected FilterChain filterManager;
    public BaseFilter(){
        filterChanging=false;
    }

    public KSYImageFilter changeFilter(KSYImageFilter currentFilter,int filterId) {
        if (currentFilter != null) {
            // filter id 0: release the current filter before switching
            if (filterId == 0) {
                try {
                    currentFilter.destroy();
                    currentFilter=null;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The flag is cleared before the new filter is built, so a request made during the switch
        // is dropped.
        filterChanging=false;
        KSYImageFilter wannabeFilter;
        if (filterManager == null) {
            Log.e("VaryingFilterDrawer","filter manager ==null!! use NORMAL FILTER!");
            wannabeFilter =  new KSYImageFilter();
        }
        else
            wannabeFilter = filterManager.getFilter(filterId);
        // The returned filter has already had init called on it.
        wannabeFilter.init();
        Log.e("VaryingFilterDrawer","doFilterChange! ol=" + currentFilter + "|new=" + wannabeFilter);
        return wannabeFilter;
    }
    public void setFilterManager(FilterChain filterChain) {
        filterManager = filterChain;
    }

    public void requestFilterChange() {
        filterChanging = true;
    }

    public WaterMarkDrawer getWaterMarkDrawer() {
        return waterMarkDrawer;
    }


}
