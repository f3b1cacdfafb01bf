package pl.meldalia.autostop.mobile.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class BitmapUtils {

    private static final String LOG_TAG = BitmapUtils.class.getSimpleName();

    /**
     * Called on the main thread with the downloaded bitmap, or with null when the download or the
     * decoding failed.
     */
    public interface DownloadImageCallBack {
        void callBack(Bitmap bitmap);
    }

    /**
     * Decodes the whole file at its full size. Returns null when the file is missing or is not an
     * image.
     */
    public static Bitmap getBitmapFromFile(String path) {
        return BitmapFactory.decodeFile(path);
    }

    /**
     * Mirrors the bitmap left to right, the flip of type 2, the only type the app asks for.
     */
    public static Bitmap flip(Bitmap src, int type) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Rotates clockwise by the given degrees; 90 and 270 swap width and height.
     */
    public static Bitmap rotateBitmap(Bitmap src, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
    }

    /**
     * Scales the bitmap so that its longer side becomes maxSize, keeping the aspect ratio. For
     * example 4000x3000 with maxSize 1000 gives 1000x750. Smaller bitmaps are scaled up the same
     * way.
     */
    public static Bitmap resizedBitmap(Bitmap src, int maxSize) {
        int width = src.getWidth();
        int height = src.getHeight();
        float ratio = (float) width / (float) height;

        if (ratio > 1) {
            width = maxSize;
            height = Math.max(1, Math.round(maxSize / ratio));
        } else {
            height = maxSize;
            width = Math.max(1, Math.round(maxSize * ratio));
        }
        return Bitmap.createScaledBitmap(src, width, height, true);
    }

    /**
     * Writes the bitmap to path, replacing any existing file. Returns false and logs the error when
     * the file cannot be written.
     */
    public static boolean saveBitmap(Bitmap bitmap, Bitmap.CompressFormat format, int quality, String path) {
        FileOutputStream out = null;
        boolean result = false;
        try {
            out = new FileOutputStream(path);
            result = bitmap.compress(format, quality, out);
        } catch (IOException e) {
            Log.e(LOG_TAG, "saveBitmap::Unable to write " + path, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "saveBitmap::Unable to close " + path, e);
                }
            }
        }
        return result;
    }

    /**
     * Downloads and decodes the image at url off the main thread, then hands it to callBack on the
     * main thread. Must be called from the main thread.
     */
    public static void downloadImageTask(String url, final DownloadImageCallBack callBack) {
        new AsyncTask<String, Void, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = null;
                InputStream in = null;
                try {
                    in = new URL(params[0]).openStream();
                    bitmap = BitmapFactory.decodeStream(in);
                } catch (IOException e) {
                    Log.w(LOG_TAG, "downloadImageTask::Unable to download " + params[0], e);
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            Log.w(LOG_TAG, "downloadImageTask::Unable to close stream", e);
                        }
                    }
                }
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                callBack.callBack(bitmap);
            }
        }.execute(url);
    }
}
