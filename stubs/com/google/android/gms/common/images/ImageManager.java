/*
 * Stand-in for com.google.android.gms.common.images.ImageManager (Google Play services), which
 * loads an image by its Uri into an ImageView or hands it to a listener. Images on the device
 * (file:, content:, android.resource:) are read at once; http(s) images are fetched off the main
 * thread. The image is delivered on the main looper either way.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class ImageManager {

    public interface OnImageLoadedListener {
        void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable);
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    private ImageManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static ImageManager create(Context context) {
        // A new manager on each call in this stub; Play services hands back one shared instance.
        return new ImageManager(context);
    }

    /**
     * A Uri that gives no image leaves the view as it is.
     */
    public void loadImage(final ImageView imageView, Uri uri) {
        load(uri, new OnImageLoadedListener() {
            @Override
            public void onImageLoaded(Uri uri, Drawable drawable, boolean isRequestedDrawable) {
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        });
    }

    /**
     * The listener gets a null drawable (and false) when the Uri is null or gives no image.
     */
    public void loadImage(OnImageLoadedListener listener, Uri uri) {
        load(uri, listener);
    }

    private void load(final Uri uri, final OnImageLoadedListener listener) {
        String scheme = uri == null ? null : uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    deliver(uri, decode(uri), listener);
                }
            }).start();
        } else {
            // Local images are read on the calling thread in this stub, while Play services loads
            // every image off the main thread.
            deliver(uri, decode(uri), listener);
        }
    }

    private void deliver(final Uri uri, final Drawable drawable, final OnImageLoadedListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onImageLoaded(uri, drawable, drawable != null);
            }
        });
    }

    private Drawable decode(Uri uri) {
        if (uri == null) {
            return null;
        }
        InputStream in = null;
        try {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme)) {
                in = new URL(uri.toString()).openStream();
            } else {
                in = mContext.getContentResolver().openInputStream(uri);
            }
            Bitmap bitmap = in == null ? null : BitmapFactory.decodeStream(in);
            return bitmap == null ? null : new BitmapDrawable(mContext.getResources(), bitmap);
        } catch (IOException e) {
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing more to read
                }
            }
        }
    }
}
