package de.zennedex.screenittrial;

import android.support.v4.content.FileProvider;

import java.lang.reflect.Field;
import java.util.Map;

/** FileProvider caches the storage root of the first test in the JVM, and each Robolectric test has its own. */
public final class FileProviderRoots {

    private FileProviderRoots() {
    }

    public static void forget() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}
