/*
 * Checks that TvDream, created as a Robolectric service and attached to a window through
 * Device.dream, runs its scene in saver mode while dreaming and releases it when that window is
 * torn down. The main looper is drained after attaching and after destroying, so posted work runs
 * before each assertion.
 */
package ru.melredor.orbita;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TvDreamTest {
    @Test
    public void dreamingShowsTheSaverAndDetachingStopsIt() throws Exception {
        TvDream dream = Robolectric.buildService(TvDream.class).create().get();
        ActivityController<Activity> window = Device.dream(dream);
        shadowOf(Looper.getMainLooper()).idle();
        // The scene is taken before teardown, because the field is cleared afterwards; the kept
        // reference still lets the test check that its overlay stopped.
        TvScene scene = ReflectionHelpers.getField(dream, "scene");
        assertEquals(TvOverlay.Mode.SAVER, scene.overlay.mode);
        assertTrue("dreaming starts the scene", scene.overlay.active);
        assertTrue(scene.root.isAttachedToWindow());
        // Teardown follows the lifecycle order of pause, stop and destroy.
        window.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(scene.overlay.active);
        assertNull(ReflectionHelpers.getField(dream, "scene"));
    }
}
