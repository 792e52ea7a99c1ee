/*
 * Paints the index strip after the rows, so it stays on top of them. It uses the list's own letter
 * order, strip width and section height, so each letter sits over the band that scrollToLetterAt
 * maps to it. Nothing is drawn on other lists or when there are no letters.
 */
package es.syberex.allocy.core.helper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import es.syberex.allocy.R;

import java.util.List;

/**
 * Draws the A-Z index of a FastScrollRecyclerView down its right edge, in the end padding that
 * the list leaves for it (fragment_user_contacts).
 */
public class FastScrollRecyclerViewItemDecoration extends RecyclerView.ItemDecoration {

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();
    /**
     * Upper bound on letter size: 12sp in pixels for the current display.
     */
    private final float maxTextSize;

    public FastScrollRecyclerViewItemDecoration(Context context) {
        maxTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                context.getResources().getDisplayMetrics());
        textPaint.setColor(ContextCompat.getColor(context, R.color.colorAlloCy));
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setFakeBoldText(true);
        // Translucent black backdrop with alpha 40 out of 255.
        backgroundPaint.setColor(Color.argb(40, 0, 0, 0));
    }

    @Override
    public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.onDrawOver(canvas, parent, state);
        if (!(parent instanceof FastScrollRecyclerView)) {
            return;
        }
        FastScrollRecyclerView list = (FastScrollRecyclerView) parent;
        List<String> letters = list.getIndexLetters();
        if (letters.isEmpty()) {
            return;
        }
        float width = list.getIndexWidth();
        float left = parent.getWidth() - width;
        float top = parent.getPaddingTop();
        float section = list.getSectionHeight(letters.size());
        canvas.drawRect(left, top, parent.getWidth(), top + section * letters.size(), backgroundPaint);
        // Letters take at most 80% of a section and never exceed 12sp, so a short list with many
        // letters shrinks them instead of letting them overlap.
        textPaint.setTextSize(Math.min(maxTextSize, section * 0.8f));
        // Centres each glyph in its section: ascent is negative, so subtracting half of descent
        // plus ascent puts the baseline below the section's middle by half the glyph height.
        float baseline = section / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
        for (int i = 0; i < letters.size(); i++) {
            canvas.drawText(letters.get(i), left + width / 2, top + section * i + baseline, textPaint);
        }
    }
}
