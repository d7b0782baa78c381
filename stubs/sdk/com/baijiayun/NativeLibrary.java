// Stand-in for com.baijiayun.NativeLibrary (the maker's WebRTC fork). The engine's native half is
// supplied by Robolectric shadows, so "loading" only records that initialize ran.
package com.baijiayun;

public class NativeLibrary {
    public interface NativeLibraryLoader {
        boolean load(String name);
    }

    /** Loads nothing: the native methods are served by the engine stand-in. */
    public static class DefaultLoader implements NativeLibraryLoader {
        @Override
        public boolean load(String name) {
            return true;
        }
    }

    private static volatile boolean loaded = false;

    public static synchronized void initialize(NativeLibraryLoader loader, String libName) {
        if (!loaded) {
            loaded = loader.load(libName);
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }
}
