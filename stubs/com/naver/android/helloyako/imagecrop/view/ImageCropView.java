package com.naver.android.helloyako.imagecrop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Stand-in for the image crop view of the helloyako imagecrop library, which is not served here:
 * a small working replacement with only the members the app calls. It shows the image of a file,
 * frames the square in its centre and crops exactly that square. The library's zoom and pan
 * gestures are not reproduced.
 */
public class ImageCropView extends ImageView {

    // Larger images are decoded at a reduced size, which is plenty for an avatar.
    private static final int MAX_SIDE = 1024;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap bitmap;

    public ImageCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setColor(Color.WHITE);
        framePaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    /** Loads and shows the image in the file at path; an unreadable file shows nothing. */
    public void setImageFilePath(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / options.inSampleSize > MAX_SIDE) {
            options.inSampleSize *= 2;
        }
        bitmap = BitmapFactory.decodeFile(path, options);
        setImageBitmap(bitmap);
    }

    /** The largest square in the centre of the loaded image, or null when none is loaded. */
    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2,
                (bitmap.getHeight() - side) / 2, side, side);
    }

    /** Keeps the image and its crop frame this many pixels from the top and bottom edges. */
    public void setGridTopBottomMargin(int margin) {
        setPadding(getPaddingLeft(), margin, getPaddingRight(), margin);
    }

    /** Keeps the image and its crop frame this many pixels from the left and right edges. */
    public void setGridLeftRightMargin(int margin) {
        setPadding(margin, getPaddingTop(), margin, getPaddingBottom());
    }

    /** Mode 0, the frame without inner lines, is the only one drawn. */
    public void setGridInnerMode(int mode) {
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Drawable drawable = getDrawable();
        if (bitmap == null || drawable == null) {
            return;
        }
        // The cropped square, in the drawable's own size, mapped to where the image is drawn.
        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        int side = Math.min(width, height);
        RectF frame = new RectF((width - side) / 2f, (height - side) / 2f,
                (width + side) / 2f, (height + side) / 2f);
        getImageMatrix().mapRect(frame);
        frame.offset(getPaddingLeft(), getPaddingTop());
        canvas.drawRect(frame, framePaint);
    }
}
