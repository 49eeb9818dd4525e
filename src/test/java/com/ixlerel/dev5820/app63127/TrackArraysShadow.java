package com.ixlerel.dev5820.app63127;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.HashMap;
import java.util.Map;

/**
 * Lets a test replace string array resources (e.g. the track arrays, to add a podcast feed):
 * use with {@code @Config(shadows = TrackArraysShadow.class)}; other arrays come from the app.
 */
@Implements(Resources.class)
public class TrackArraysShadow extends ShadowResources {
    /**
     * This map is static, so it is shared by every Resources instance in a test until the resetter
     * clears it.
     */
    private static final Map<Integer, String[]> ARRAYS = new HashMap<>();

    @RealObject
    private Resources resources;

    public static void put(int id, String... items) {
        // The varargs array is stored as given, and a later put with the same id replaces it.
        ARRAYS.put(id, items);
    }

    /** Called by Robolectric after each test, so that no test sees another's arrays. */
    @Resetter
    public static void clear() {
        ARRAYS.clear();
    }

    @Implementation
    protected String[] getStringArray(int id) {
        final String[] items = ARRAYS.get(id);
        // @Direct calls the real Resources method, not this shadow, so ids that are not overridden
        // still come from the app without recursing back here.
        return items != null ? items
                : reflector(ResourcesReflector.class, resources).getStringArray(id);
    }

    @ForType(Resources.class)
    interface ResourcesReflector {
        @Direct
        String[] getStringArray(int id);
    }
}
