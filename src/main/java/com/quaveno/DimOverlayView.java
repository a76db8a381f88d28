/*
 * A view that dims whatever lies under it with translucent black at the stored alpha and, when the
 * blue-light preference is on, adds a yellow layer over it.
 */
package com.quaveno;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class DimOverlayView extends View {

    /**
     * The black layer's alpha as Color.argb reads it; the starting value of 1 is almost clear.
     */
    int alpha = 1;

    public DimOverlayView(Context context) {
        super(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.argb(alpha, 0, 0, 0));
        if(MainActivity.readBoolean(getContext(), "BLUE_LIGHT", "BLUE_LIGHT",false)){
            // The yellow alpha is the stored value plus 10, so 40 gives 50 and even 0 paints
            // faintly.
            int alphaBL=MainActivity.readInt(getContext(), "BLUE_LIGHT_VAL", "BLUE_LIGHT_VAL",0)+10;
            canvas.drawColor(Color.argb(alphaBL, 255, 255, 0));
        }
    }

    /**
     * This is an int overload, not View.setAlpha(float). It sets the black layer's alpha and
     * invalidates so onDraw repaints with it.
     */
    public void setAlpha(int opacity) {
        alpha = opacity;
        invalidate();
    }

}
