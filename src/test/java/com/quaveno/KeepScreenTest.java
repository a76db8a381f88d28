/*
 * Tests the mask toggle as driven from the toggle helper, the widget and switchMaskView, and
 * checks the layers the mask draws. assertMask checks that the stored flag, the shown overlay and
 * IS_SWITCHED all agree.
 */
package com.quaveno;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

public class KeepScreenTest extends AppTestBase {
    /**
     * Reads which drawable resource the switcher image was set from. NotificationTest reuses this
     * helper.
     */
    static int bulb(View view) {
        ImageView image = view.findViewById(R.id.imageViewSwitcher);
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    void assertMask(boolean on) {
        assertEquals(on, read("KEEP_SCREENON"));
        assertEquals(on, maskShown());
        // The -1 default proves that IS_SWITCHED was written, including when the mask is off.
        assertEquals(on ? 1 : 0, MainActivity.readInt(app, "IS_SWITCHED", "IS_SWITCHED", -1));
    }

    @Test
    public void toggleTurnsTheMaskOnUnboundAndOffBound() {
        NotificationIntentService.postKeepScreenToggle(app, false);
        idle();
        // The bind is posted to the main looper, so boundService is set only after idle.
        assertNotNull(DimScreenService.boundService);
        assertMask(true);
        NotificationIntentService.postKeepScreenToggle(app, false);
        idle();
        assertMask(false);
        // A repeat call with the flag off changes nothing.
        DimScreenService.switchMaskView(app);
        assertMask(false);
    }

    @Test
    public void toggleAndExitStopsTheServiceAndEndsTheProcess() {
        final List<Integer> exits = new ArrayList<>();
        // Stands in for System.exit. checkPermission allows everything else, including removing
        // this manager later, and checkExit records the status and throws so the test JVM keeps
        // running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                exits.add(status);
                throw new SecurityException("exit");
            }
        });
        try {
            NotificationIntentService.postKeepScreenToggle(app, true);
            idle();
        } finally {
            System.setSecurityManager(null);
        }
        assertMask(true);
        assertEquals(".DimScreenService", shadowOf(app).getNextStoppedService().getComponent().getShortClassName());
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        // Exactly one exit, with status 0.
        assertEquals(List.of(0), exits);
    }

    @Test
    public void widgetTapTogglesAndTheBulbFollows() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Creating the widget runs the provider's update, which shows the off bulb.
        int widgetId = widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget_layout);
        assertEquals(R.drawable.bulboff_widget, bulb(widgets.getViewFor(widgetId)));
        widgets.getViewFor(widgetId).performClick();
        idle();
        assertMask(true);
        assertEquals(R.drawable.bulbon_widget, bulb(widgets.getViewFor(widgetId)));
    }

    @Test
    public void maskDrawsTheDimAndBlueLightLayers() {
        final List<Integer> colors = new ArrayList<>();
        Canvas canvas = new Canvas() {
            @Override
            public void drawColor(int color) {
                colors.add(color);
            }
        };
        save("KEEP_SCREENON", true);
        MainActivity.saveInt(app, "DIM_VAL", "DIM_VAL", 120);
        DimScreenService.switchMaskView(app);
        // onDraw is called directly on a canvas that records each drawColor.
        DimScreenService.maskView.onDraw(canvas);
        assertEquals(List.of(Color.argb(120, 0, 0, 0)), colors);

        colors.clear();
        save("BLUE_LIGHT", true);
        MainActivity.saveInt(app, "BLUE_LIGHT_VAL", "BLUE_LIGHT_VAL", 50);
        DimScreenService.maskView.onDraw(canvas);
        // The blue-light layer is drawn after the dim layer, which stays unchanged.
        assertEquals(List.of(Color.argb(120, 0, 0, 0), Color.argb(60, 255, 255, 0)), colors);
    }
}
