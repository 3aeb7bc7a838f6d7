/*
 * Crops the full_background drawable to the screen size and keeps one copy per orientation in a
 * static LRU memory cache. InitializeCache must run before any other method, because the cache is
 * null until then. screenWidth and screenHeight must be set before GenerateBitmapBackground, which
 * passes them straight to the crop.
 */
package com.ellenor.scrapbook.library;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.util.LruCache;

import com.ellenor.scrapbook.R;

public class BitmapCache{

    private static LruCache<String, Bitmap> mMemoryCache;
    public static int screenWidth;
    public static int screenHeight;

    public static BitmapDrawable GenerateBitmapBackground(Context context){
        final Bitmap buffBitmap;
        if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            // A miss, including after eviction, crops again; landscape passes screenHeight as the
            // width and screenWidth as the height.
            if (getBitmapFromMemCache("Horizontal") == null)
            {
                buffBitmap = BitmapResizer.ResizeBitmap(R.drawable.full_background,screenHeight,screenWidth,context);
                addBitmapToMemoryCache("Horizontal", buffBitmap);
            }
            else
                buffBitmap=getBitmapFromMemCache("Horizontal");
        }
        else {
            if (getBitmapFromMemCache("Vertical") == null)
            {
                buffBitmap=BitmapResizer.ResizeBitmap(R.drawable.full_background,screenWidth,screenHeight,context);
                addBitmapToMemoryCache("Vertical",buffBitmap);
            }
            else
                buffBitmap=getBitmapFromMemCache("Vertical");
        }
        return new BitmapDrawable(buffBitmap);
    }

    public static void InitializeCache(){
        // Heap limit in KB: a 64 MB limit gives 65536 KB, so the cache may hold 16384 KB of
        // bitmaps.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = maxMemory / 4;
        // Later calls keep the existing cache and its first size.
        if(mMemoryCache == null){
            mMemoryCache =new LruCache<String, Bitmap>(cacheSize) {
                @Override
                protected int sizeOf(String key, Bitmap bitmap) {
                    // Counts in KB to match cacheSize; a 1080x1920 ARGB_8888 bitmap is 8294400
                    // bytes, which counts as 8100.
                    return bitmap.getByteCount() / 1024;
                }
            };
        }
    }

    public static void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // A bitmap already stored under the key is kept and the new one is ignored.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public static Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }
}
