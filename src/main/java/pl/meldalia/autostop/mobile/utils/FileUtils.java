/*
 * Small file helpers: createFolder builds a directory chain one level at a time, and removeFile
 * deletes a single file, only logging when the path is null or empty or the delete fails.
 */
package pl.meldalia.autostop.mobile.utils;

import android.util.Log;

import java.io.File;
import java.io.IOException;

public class FileUtils {
    protected static final String LOG_TAG = "" + FileUtils.class.getSimpleName();

    public static boolean createFolder(String path) throws IOException {
        boolean result = false;
        // Each segment is appended to a path rooted at "/", so "data/app/x" is created as "/data",
        // then "/data/app", then "/data/app/x". The first mkdir that fails returns false and
        // leaves the deeper levels uncreated.
        String[] dirs = path.split("/");
        String currPath = "";
        for (String dir : dirs) {
            currPath += "/" + dir;
            File fileDir = new File(currPath);
            if (!fileDir.exists()) {
                result = fileDir.mkdir();
                if (!result) {
                    Log.e(LOG_TAG,
                            "::createFolder::Unable to create directory "
                                    + fileDir);
                    return result;
                }
            }
        }
        result = true;
        return result;
    }

    public static void removeFile(String path) {
        if (path == null || path.isEmpty()) {
            Log.w(LOG_TAG, "Wrong filepath=" + path);
            return;
        }

        File file = new File(path);
        if (file.exists()) {
            if (!file.delete()) {
                Log.w(LOG_TAG, "Filepath=" + path + " was not removed");
            }
        }
    }

}
