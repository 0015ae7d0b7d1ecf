/*
 * Builds a group filter whose first stage is always a TextureFlipFilter for the given crop and
 * flip. At most one effect stage follows, picked by filterType. Any other type leaves the flip
 * stage alone. Every stage receives the same crop values. The list comes from a static helper
 * because Java needs the super call first, before any instance method could run.
 */
package com.ralviria.recordlib.service.hardware.ksyfilter;

import com.ralviria.recordlib.service.hardware.filter.KSYImageGroupFilter;
import com.ralviria.recordlib.service.streamer.RecorderConstants;

import java.util.ArrayList;
import java.util.List;

public class EffectGroupFilter extends KSYImageGroupFilter {
    public EffectGroupFilter(boolean flipped, int filterType, float cropX, float cropY, float cropWidth, float cropHeight) {
        super(buildFilterList(flipped, filterType, cropX, cropY, cropWidth, cropHeight));
    }

    private static List<KSYImageFilter> buildFilterList(boolean flipped, int filterType, float cropX, float cropY, float cropWidth, float cropHeight) {
        List<KSYImageFilter> list = new ArrayList<>();
        //先做图像翻转
        list.add(new TextureFlipFilter(flipped, cropX, cropY, cropWidth, cropHeight));
        // The branches compare filterType in order, and only the first match adds a stage.
        if (filterType == RecorderConstants.FILTER_BEAUTY_SOFT) {
            BeautyFilter beautyFilter = new BeautyFilter(cropX, cropY, cropWidth, cropHeight);
            list.add(beautyFilter);
        } else if (filterType == RecorderConstants.FILTER_BEAUTY_DENOISE) {
            SketchFilter sketchFilter = new SketchFilter(cropX, cropY, cropWidth, cropHeight);
            list.add(sketchFilter);
        } else if (filterType == RecorderConstants.FILTER_BEAUTY_ILLUSION) {
            EmbossFilter embossFilter = new EmbossFilter(cropX, cropY, cropWidth, cropHeight);
            list.add(embossFilter);
        } else if (filterType == RecorderConstants.FILTER_SKINWHITEN) {
            ToneFilter toneFilter = new ToneFilter(cropX, cropY, cropWidth, cropHeight);
            list.add(toneFilter);
        } else if (filterType == RecorderConstants.FILTER_BEAUTY_ILLUSION) {
            EmbossFilter embossFilter = new EmbossFilter(cropX, cropY, cropWidth, cropHeight);
            list.add(embossFilter);
        }
        return list;
    }

    public void setFlipped(boolean flipped) {
        // Index 0 is always the flip stage, because buildFilterList adds it before any effect.
        TextureFlipFilter flipFilter = (TextureFlipFilter) mFilters.get(0);
        flipFilter.setFlipped(flipped);
    }
}
