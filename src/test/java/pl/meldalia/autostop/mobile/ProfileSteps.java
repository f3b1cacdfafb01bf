package pl.meldalia.autostop.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import pl.meldalia.autostop.mobile.profile.CropperImageActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/** Steps of the profile, vehicle and about tests: the user's and the camera's side. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ProfileSteps extends AppSteps {

    /** Each test starts with an empty server, and without the user and dialogs an earlier test left in the App. */
    @org.junit.Before
    public void startClean() throws Exception {
        sServer.reset();
        // the login screens of earlier tests are never destroyed here, so their Facebook helpers
        // would still hear (and sign in again with) the sessions this test opens
        java.lang.reflect.Field helpers = com.facebook.Session.class.getDeclaredField("sHelperCallbacks");
        helpers.setAccessible(true);
        ((List<?>) helpers.get(null)).clear();
        App.getDialogManager().dismissAllDialogs();
        App.getUserService().clearAppUserAndDbUserData();
    }

    /** Clicks the side menu's row with the label; answers the intent it starts. */
    static Intent sideMenu(Activity activity, String label) {
        ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (allTexts(drawer.getChildAt(i)).contains(label)) {
                drawer.getChildAt(i).performClick();
                Screen.idle();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no side menu item " + label);
    }

    /** Clicks the save button and lets its progress animation (two steps under 1 s) run out. */
    static void save(Activity activity, int button) {
        activity.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** Waits for the dialog showing the text, then clicks its OK button. */
    static void confirmDialog(final Activity activity, final String text) throws Exception {
        Screen.waitFor(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing() && Screen.texts(activity).contains(text);
        });
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screen.idle();
    }

    /** A picture: left half one colour, right half the other. */
    static Bitmap picture(int width, int height, int left, int right) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(left);
        Paint paint = new Paint();
        paint.setColor(right);
        canvas.drawRect(width / 2, 0, width, height, paint);
        return bitmap;
    }

    /**
     * The camera app: the photo view's click starts it; it writes the picture (JPEG with the EXIF
     * orientation; nothing if null) where EXTRA_OUTPUT points and answers OK; then the cropper's
     * OK button.
     */
    static void takePhoto(ActivityController<? extends Activity> profile, int photoView, Bitmap picture, int orientation)
            throws Exception {
        Activity activity = profile.get();
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.CaptureActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(camera, filter);
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);

        activity.findViewById(photoView).performClick();
        Intent capture = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        profile.pause();
        OutputStream out = activity.getContentResolver().openOutputStream((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        if (picture != null) {
            File jpeg = File.createTempFile("photo", ".jpg");
            OutputStream file = Files.newOutputStream(jpeg.toPath());
            picture.compress(Bitmap.CompressFormat.JPEG, 95, file);
            file.close();
            ExifInterface exif = new ExifInterface(jpeg.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
            out.write(Files.readAllBytes(jpeg.toPath()));
        }
        out.close();
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);

        Intent crop = shadowOf(activity).getNextStartedActivity();
        assertEquals(CropperImageActivity.class.getName(), crop.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropperImageActivity.class, crop).setup().get();
        cropper.findViewById(R.id.Button_OK).performClick();
        shadowOf(activity).receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        profile.resume();
        Screen.idle();
    }

    static Bitmap serverImage(String path) throws Exception {
        InputStream in = new URL(properties().getProperty("rest.server.base.url") + path).openStream();
        Bitmap bitmap = BitmapFactory.decodeStream(in);
        in.close();
        assertNotNull(bitmap);
        return bitmap;
    }

    /** Red, green or blue: the strongest channel of the pixel at the given fractions of the size. */
    static char colourAt(Bitmap bitmap, float x, float y) {
        int pixel = bitmap.getPixel((int) (x * (bitmap.getWidth() - 1)), (int) (y * (bitmap.getHeight() - 1)));
        int red = (pixel >> 16) & 0xff;
        int green = (pixel >> 8) & 0xff;
        int blue = pixel & 0xff;
        return red > 200 && green < 60 && blue < 60 ? 'R' : green > 200 && red < 60 && blue < 60 ? 'G'
                : blue > 200 && red < 60 && green < 60 ? 'B' : '?';
    }

    /** The device's media provider, which a camera intent's file Uri goes through (targetSdk < 30). */
    public static class MediaProvider extends ContentProvider {
        private final List<File> mFiles = new ArrayList<File>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            mFiles.add(new File(arg));
            Bundle result = new Bundle();
            result.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + mFiles.size()));
            return result;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(mFiles.get(Integer.parseInt(uri.getLastPathSegment()) - 1),
                    ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
