// Stand-in for a missing part of the streaming library (com.ralviria.recordlib is served by no registry):
// once a second, draws the current time into a bitmap and sets it as the time watermark.
package com.ralviria.recordlib.service.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimerTask;

class WmiTimeTask extends TimerTask {

    final KSYStreamer owner;
    private final SimpleDateFormat mFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

    WmiTimeTask(KSYStreamer streamer) {
        this.owner = streamer;
    }

    @Override
    public void run() {
        if (owner.ksyStreamer == null || !owner.mWmiTimeEnable) {
            return;
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(owner.mWmiTimeFontColor);
        paint.setTextSize(32);
        String text = mFormat.format(new Date());
        Paint.FontMetrics fm = paint.getFontMetrics();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, (int) Math.ceil(paint.measureText(text))),
                Math.max(1, (int) Math.ceil(fm.bottom - fm.top)), Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawText(text, 0, -fm.top, paint);
        owner.ksyStreamer.setWaterMarkTime(bitmap, owner.mWmiTimeX, owner.mWmiTimeY, owner.mWmiTimeW,
                owner.mWmiTimeAlpha);
    }
}
