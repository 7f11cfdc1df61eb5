/*
 * Builds drawables from app-supplied image bytes or from bundled resources, and caches the decoded
 * bitmaps by path in a static map. parse fills the cache and get reads it; every returned drawable
 * is a new BitmapDrawable around the shared cached bitmap. Sizes given in dp are converted to
 * pixel bounds through Utils.dpsToPixel.
 */
package pt.pritedor.unicorn.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.HashMap;

import pt.pritedor.unicorn.globals.Globals;

public class DrawableUtils {
    /**
     * Static, so it is shared by all callers for the life of the process; nothing shown removes
     * entries from it.
     */
    private static HashMap<String, Bitmap> images = new HashMap<>();

    /**
     * Returns null when path has not been cached by parse. Otherwise it wraps the cached bitmap in
     * a new drawable, so bounds set on one result do not affect another.
     */
    public static Drawable get(Activity activity, String path) {
        Drawable drawable = null;
        if (images.containsKey(path)) {
            Bitmap bitmap = images.get(path);
            drawable = new BitmapDrawable(activity.getResources(), bitmap);
        }
        return drawable;
    }

    /**
     * Only names carrying the 9-character "drawable." prefix are resolved, so "drawable.logo"
     * looks up the resource "logo". A missing resource gives id 0 and a null result, as does any
     * name without the prefix.
     */
    public static Drawable getDrawable(Context context, String name) {
        Drawable drawable = null;

        Resources resources = context.getResources();

        if (name != null && name.startsWith("drawable.")) {
            name = name.substring(9);
            int id = resources.getIdentifier(name, "drawable", context.getPackageName());

            if (id != 0) drawable = resources.getDrawable(id);
        }

        return drawable;
    }


    public static Drawable parse(Activity activity, String path, int drawableId, int width, int height) {
        if (images.containsKey(path)) {
            Drawable cached = get(activity, path);
            // A width of 0 keeps the drawable's default bounds. height is only read when width is
            // non-zero.
            if (width != 0) {
                cached.setBounds(0, 0, Utils.dpsToPixel(activity, width), Utils.dpsToPixel(activity, height));
            }
            return cached;
        }

        Bitmap bitmap = null;
        // App-supplied bytes take precedence; drawableId is only used when no bytes exist for
        // path.
        byte[] bytes = Globals.getAppBytes(path);
        if (bytes != null) {
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        }
        else if (drawableId != 0) {
            bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableId);
        }

        // A failed decode is not cached, so the next call with the same path tries again. The
        // drawable below is still built, even though its bitmap is null.
        if (bitmap != null) {
            images.put(path, bitmap);
        }

        Drawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        if (width != 0) {
            drawable.setBounds(0, 0, Utils.dpsToPixel(activity, width), Utils.dpsToPixel(activity, height));
        }

        return drawable;
    }

    /**
     * Bypasses the cache and decodes the resource on every call. An id of 0 returns null instead
     * of an empty drawable.
     */
    public static Drawable parse(Activity activity, int drawableId, int width, int height) {
        if (drawableId == 0) return null;

        Bitmap bitmap = BitmapFactory.decodeResource(activity.getResources(), drawableId);

        Drawable drawable = new BitmapDrawable(activity.getResources(), bitmap);
        if (width != 0) {
            drawable.setBounds(0, 0, Utils.dpsToPixel(activity, width), Utils.dpsToPixel(activity, height));
        }

        return drawable;
    }

}
