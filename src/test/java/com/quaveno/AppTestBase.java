package com.quaveno;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A bind creates the real service (robolectric.bindRealServices in the pom). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // The app's statics outlive a test in Robolectric's sandbox.
        DimScreenService.boundService = null;
        DimScreenService.maskView = null;
        // The app's AsyncTasks run on the calling thread, so their work is done when they return.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    boolean read(String key) {
        return MainActivity.readBoolean(app, key, key, false);
    }

    void save(String key, boolean value) {
        MainActivity.saveBoolean(app, key, key, value);
    }

    boolean maskShown() {
        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View view : windows.getViews()) {
            if (view instanceof DimOverlayView) {
                return true;
            }
        }
        return false;
    }
}
