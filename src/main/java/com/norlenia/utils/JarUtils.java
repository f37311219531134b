/*
 * Loads a fixed set of PNG images out of the jar that holds the classes, decodes them into Bitmaps
 * and keeps them in a static cache keyed by Image constant. init starts a background thread that
 * fills the cache for every constant and then closes the jar. extractBitmap first waits briefly
 * for that thread through checkState, then reads from the cache or loads the image on the caller's
 * thread. The init state, the cache and the single JarFile are static and shared by all threads;
 * getJar opens the jar lazily and closeJar releases it. An image that cannot be read is replaced
 * by the fallback bitmap mPixelBitmap.
 */
package com.norlenia.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.norlenia.ads.AdStyleManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class JarUtils {
    private static final String  TAG        = "NORLENIA:JarUtils";
    /**
     * Monitor that checkState waits on and the init thread notifies once the cache is full.
     */
    private static final String  LOCK       = "lock";
    private static final int     STATE_INITED = 0; 
    private static final int     STATE_NOT_INITED = 1;
    private static final int     STATE_IN_PROGRESS = 2;
    /**
     * Concurrent map because the init thread writes entries while callers of extractBitmap read
     * them.
     */
    private static       Map<Image, Bitmap>  mCache = new ConcurrentHashMap<Image, Bitmap>();
    /**
     * Volatile so callers reading outside any lock see the init thread's final write; init moves
     * it from NOT_INITED to IN_PROGRESS, the thread moves it to INITED, and drop moves it back to
     * NOT_INITED.
     */
    private static volatile int  mInitState  = STATE_NOT_INITED;
    private static byte[] mPixel      = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNgYAAAAAMAASsJTYQAAAAASUVORK5CYII=", 0);
    /**
     * Decoded once at class load; extractBitmap(String) returns it whenever reading or decoding
     * throws.
     */
    private static Bitmap mPixelBitmap= BitmapFactory.decodeByteArray(mPixel, 0, mPixel.length);
    /**
     * Opened by getJar and closed and nulled by closeJar; both are synchronized on the class.
     */
    private static JarFile JAR = null;
    
    /**
     * The flags pick the entry path in cachedBitmap, with themed checked first: themed gives
     * "density/theme/name", otherwise densited gives "density/name", otherwise the bare name; so
     * CLOSE_BANNER resolves to "<density prefix>/close.png" and INTERSTITIAL_BACK to
     * "fscr_back.png".
     */
    public enum Image {
        CLOSE_BANNER("close.png",               false, true),
        CLOSE_VIEW("close.png",                 true,  true),
        BACK("back.png",                        true,  true),
        FORWARD("forward.png",                  true,  true),
        FORWARD_DISABLED("forward_disabled.png",true,  true),
        REFRESH("refresh.png",                  true,  true),
        EXTERNAL("external.png",                true,  true),
        BACKGROUND("bkgrnd.png",                true,  true),
        OK("ok.png",                            true,  true),
        PLAY("play.png",                        false, true),
        PAUSE("pause.png",                      false, true),
        INFO("info.png",                        false, true),
        CROSS("cross.png",                      false, true),
        INTERSTITIAL_BACK("fscr_back.png",      false, false);
        
        private final String mValue;
        private final boolean mThemed;
        private final boolean mDensited;
        
        private Image(String value, boolean themed, boolean densited) {
            mValue = value;
            mThemed = themed;
            mDensited = densited;
        }

        private String value() {
            return mValue;
        }
        
        private boolean isThemed() {
            return mThemed;
        }
        
        public boolean isDensited() {
            return mDensited;
        }
    }

    /**
     * Resets only the state; cached bitmaps stay until the next init clears them, and an init
     * thread still running will set INITED when it finishes.
     */
    public static synchronized void drop() {
        mInitState = STATE_NOT_INITED;
    }
    
    /*
     * Loads all images from the jar into the cache on a background thread.
     */
    public static synchronized void init(final Context context) {
        // Only NOT_INITED starts a thread, and the class lock keeps two callers from both starting
        // one.
        if (mInitState != STATE_NOT_INITED) {
            return;
        }
        mInitState = STATE_IN_PROGRESS;
        // Cleared so that an init after drop reloads every image instead of reusing old entries.
        mCache.clear();
        Thread initializer = new Thread(new Runnable() {
            @Override
            public void run() {
                for (Image image : Image.values()) {
                    cachedBitmap(context, image);
                }
                int size = 0;
                for (Bitmap b : mCache.values()) {
                    // getRowBytes is the byte count of one row, so the logged total sums one row
                    // per bitmap.
                    size += b.getRowBytes();
                }
                Log.debug(TAG, "Total size of bitmaps: " + size / 1000 + "Kb"); 
                // The jar is closed before the state becomes INITED, so no caller sees INITED
                // while the thread still holds the jar.
                closeJar();
                mInitState = STATE_INITED;
                synchronized (LOCK) {
                    LOCK.notifyAll();
                } 
            }
        });
        initializer.start();
    }

    /**
     * Starts init if needed, then blocks for up to 5 seconds. After a timeout or interrupt it
     * returns anyway, and cachedBitmap loads the image on this thread. The state is checked again
     * under the lock, so an init that ended meanwhile is not waited for; notifyAll wakes every
     * waiter.
     */
    private static void checkState(Context context) {
        if (mInitState != STATE_INITED) {
            init(context);
            synchronized (LOCK) {
                try {
                    if (mInitState != STATE_INITED) {
                        LOCK.wait(5000);
                    }
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    public static Bitmap extractBitmap(Context context, Image image) {
        checkState(context);
        Bitmap bitmap = cachedBitmap(context, image);
        // The jar is closed after each lookup so no file handle stays open between calls. The next
        // cache miss reopens it. While init still reads from it, init closes it when done.
        if (mInitState != STATE_IN_PROGRESS) {
            closeJar();
        }
        return bitmap;
    }

    private static Bitmap cachedBitmap(Context context, Image image) {
        // Check and put are separate steps, so two threads missing at once both load the image and
        // the later put wins.
        if (mCache.containsKey(image)) {
            return mCache.get(image);
        }
        String imageName = image.value();
        Bitmap result = null;
        if (image.isThemed()) {
            result = extractThemeDensityBitmap(context, imageName);
        } else if (image.isDensited()) {
            result = extractDensityBitmap(context, imageName);
        } else {
            result = extractBitmap(imageName);
        }
        mCache.put(image, result);
        return result;
    }

    private static Bitmap extractDensityBitmap(Context context, String source) {
        source = DeviceUtils.getDeviceDensityPrefix(context) + "/" + source;
        return extractBitmap(source);
    }
    
    private static Bitmap extractThemeDensityBitmap(Context context, String source) {
        source = DeviceUtils.getDeviceDensityPrefix(context) + "/" + AdStyleManager.getCurrentTheme() + "/" + source;
        return extractBitmap(source);
    }
    
    private static Bitmap extractBitmap(String source) {
        InputStream inputStream = null;
        try {
            // The source only locates the jar on first open; afterwards the same JarFile serves
            // every entry, and a null jar or missing entry throws into the catch below.
            JarFile jar = getJar(source);
            JarEntry jarEntry = jar.getJarEntry(source); 
            inputStream = jar.getInputStream(jarEntry);
            return BitmapFactory.decodeStream(inputStream);
        } catch (Throwable e) {
            Log.error(TAG, "Cannot extract bitmap '" + source + "': " + e.getMessage());
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (Exception e) {
                }
            }
        }
        return mPixelBitmap;
    }

    /**
     * A jar resource URL's file part looks like "file:/path/app.jar!/hdpi/close.png"; stripping
     * "file:" and everything from "!" leaves "/path/app.jar". Returns null when the class loader
     * finds no such resource.
     */
    private static synchronized JarFile getJar(String source) throws IOException {
        if (JAR != null) {
            return JAR;
        }
        URL url = DeviceUtils.class.getClassLoader().getResource(source);
        if (url == null) {
            return null;
        }
        String file = url.getFile();
        if (file == null) {
            return null;
        }
        if (file.startsWith("file:")) {
            // jar
            file = file.substring(5);
        }
        int pos = file.indexOf("!");
        if (pos > 0) {
            file = file.substring(0, pos);
        }
        JAR = new JarFile(file);
        return JAR;
    }

    private static synchronized void closeJar() {
        if (JAR == null) {
            Log.debug(TAG, "Resource file lready closed");
            return;
        }
        try {
            JAR.close();
        } catch (IOException e) {
            Log.error(TAG, "Unable to close jar: " + e.getMessage());
        }
        // Nulled even when close failed, so the next getJar reopens the file.
        JAR = null;
    }
}
