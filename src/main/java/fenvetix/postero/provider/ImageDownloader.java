package fenvetix.postero.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;

public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    /**
     * The cache is static and shared by every downloader instance. It holds at most an eighth of
     * the heap in bitmaps, dropping the least recently used first.
     */
    private static LruCache<String, Bitmap> profileImageCache;

    public ImageDownloader(ImageView bmImage) {
        this.bmImage = bmImage;
        if (profileImageCache==null)
            profileImageCache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                @Override
                protected int sizeOf(String url, Bitmap bitmap) {
                    return bitmap.getByteCount();
                }
            };
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urlDisplay = urls[0];
        // A cached bitmap is returned without any network access; a failed download is never
        // cached, so it is retried next time.
        Bitmap cached = profileImageCache.get(urlDisplay);
        if (cached != null)
        {
            return cached;
        }

        Bitmap mIcon11 = null;
        InputStream in = null;
        try {
            in = new URL(urlDisplay).openStream();
            mIcon11 = BitmapFactory.decodeStream(in);
            // decodeStream can return null, which the cache cannot hold, so it is not cached.
            if (mIcon11 != null)
                profileImageCache.put(urlDisplay,mIcon11);
        } catch (Exception e) {
            // The message can be null for some exceptions, so it is converted before logging.
            Log.e("Error", String.valueOf(e.getMessage()));
        }
        finally
        {
            if (in!=null)
            {
                try{
                    in.close();
                }catch (Exception e)
                {

                }
            }
        }

        return mIcon11;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        // Runs on the UI thread, and a null result clears the image.
        bmImage.setImageBitmap(result);
    }
}
