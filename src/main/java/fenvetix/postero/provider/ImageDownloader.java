package fenvetix.postero.provider;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;

public class ImageDownloader extends AsyncTask<String, Void, Bitmap> {
    ImageView bmImage;
    /**
     * The cache is static and shared by every downloader instance, with no size limit and no
     * synchronisation across tasks.
     */
    private static HashMap<String, Bitmap> profileImageCache;

    public ImageDownloader(ImageView bmImage) {
        this.bmImage = bmImage;
        if (profileImageCache==null)
            profileImageCache = new HashMap<String, Bitmap>();
    }

    @Override
    protected Bitmap doInBackground(String... urls) {
        String urlDisplay = urls[0];
        // A cached bitmap is returned without any network access; a failed download is never
        // cached, so it is retried next time.
        if (profileImageCache.containsKey(urlDisplay))
        {
            return profileImageCache.get(urlDisplay);
        }

        Bitmap mIcon11 = null;
        InputStream in = null;
        try {
            in = new URL(urlDisplay).openStream();
            mIcon11 = BitmapFactory.decodeStream(in);
            // decodeStream can return null, and a null result is then cached for this URL.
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
