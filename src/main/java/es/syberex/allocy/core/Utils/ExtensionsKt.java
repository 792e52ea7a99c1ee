/*
 * Static helpers that test and close a possibly null Cursor and show a contact photo in an
 * ImageView.
 */
package es.syberex.allocy.core.Utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import es.syberex.allocy.R;

/**
 * Small static helpers for cursors and contact photos.
 */
public final class ExtensionsKt {

    private ExtensionsKt() {
    }

    /**
     * True for a non-null cursor with rows; the cursor position is not moved.
     */
    public static boolean hasData(Cursor cursor) {
        // Because the position is untouched, a following while (moveToNext()) loop still starts at
        // the first row.
        return cursor != null && cursor.getCount() > 0;
    }

    public static void closeCursor(Cursor cursor) {
        // The null and isClosed tests make repeat calls harmless.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Shows the bitmap as a circle, or the grey user placeholder when there is none.
     */
    public static void loadPhoto(ImageView imageView, Bitmap bitmap) {
        if (bitmap != null) {
            RoundedBitmapDrawable drawable = RoundedBitmapDrawableFactory.create(imageView.getResources(), bitmap);
            // The corner radius becomes half the smaller side, so a non-square bitmap still shows
            // as a circle.
            drawable.setCircular(true);
            imageView.setImageDrawable(drawable);
        } else {
            imageView.setImageResource(R.drawable.user_grey_300);
        }
    }
}
