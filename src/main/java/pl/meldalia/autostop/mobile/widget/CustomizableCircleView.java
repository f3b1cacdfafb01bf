package pl.meldalia.autostop.mobile.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.mikhaellopez.circularimageview.CircularImageView;

/**
 * A CircularImageView that can also show its whole image. By default it draws like its parent: the
 * centre square of the image, scaled to fill the circle. After setDontScaleImage(true) the image is
 * not cropped to a square: it is fitted whole into the view, keeping its aspect ratio, and only
 * clipped by the circle, which suits wide pictures such as 10:6 vehicle photos.
 */
public class CustomizableCircleView extends CircularImageView {

    private boolean mDontScaleImage = false;
    private final Path mCirclePath = new Path();

    public CustomizableCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDontScaleImage(boolean dontScaleImage) {
        mDontScaleImage = dontScaleImage;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (!mDontScaleImage) {
            super.onDraw(canvas);
            return;
        }

        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            return;
        }

        float centerX = getWidth() / 2f;
        float centerY = getHeight() / 2f;
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        // Fit the whole image into the square around the circle.
        float scale = Math.min(2 * radius / drawable.getIntrinsicWidth(), 2 * radius / drawable.getIntrinsicHeight());
        int halfWidth = Math.round(drawable.getIntrinsicWidth() * scale / 2);
        int halfHeight = Math.round(drawable.getIntrinsicHeight() * scale / 2);

        mCirclePath.reset();
        mCirclePath.addCircle(centerX, centerY, radius, Path.Direction.CW);

        canvas.save();
        canvas.clipPath(mCirclePath);
        drawable.setBounds(Math.round(centerX) - halfWidth, Math.round(centerY) - halfHeight,
                Math.round(centerX) + halfWidth, Math.round(centerY) + halfHeight);
        drawable.draw(canvas);
        canvas.restore();
    }
}
