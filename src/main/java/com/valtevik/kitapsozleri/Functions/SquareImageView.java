/*
 * Image view that, after normal measuring, takes its measured height as its width too, so it shows
 * as a square sized by its height.
 */
package com.valtevik.kitapsozleri.Functions;

import android.content.Context;

import androidx.appcompat.widget.AppCompatImageView;

public class SquareImageView extends AppCompatImageView {
    public SquareImageView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthmeasurespec, int heightmeasurespec) {
        super.onMeasure(widthmeasurespec, heightmeasurespec);

        int width = getMeasuredHeight();
        setMeasuredDimension(width, width);
    }
}
