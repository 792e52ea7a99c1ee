/*
 * Claims touches in a strip along the right edge and turns their height into a letter, then
 * scrolls so that letter's first row sits at the top. The strip exists only while the adapter is
 * the contacts adapter and its map is not empty. getIndexLetters, getIndexWidth and
 * getSectionHeight also feed the decoration, so drawing and hit-testing share one layout.
 */
package es.syberex.allocy.core.helper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.syberex.allocy.core.Views.MyRecyclerViewContactsAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * RecyclerView with an A-Z index down its right edge (drawn by
 * FastScrollRecyclerViewItemDecoration): touching a letter scrolls to the first row of that
 * letter. The letters and their rows come from the contacts adapter's map.
 */
public class FastScrollRecyclerView extends RecyclerView {

    /**
     * Strip width in dp, turned into pixels with the screen density in getIndexWidth.
     */
    private static final float INDEX_WIDTH_DP = 24f;
    private boolean touchingIndex = false;

    public FastScrollRecyclerView(@NonNull Context context) {
        super(context);
    }

    public FastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public FastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Letter to first row, empty without the contacts adapter. */
    Map<String, Integer> getMapIndex() {
        Adapter<?> adapter = getAdapter();
        if (adapter instanceof MyRecyclerViewContactsAdapter) {
            return ((MyRecyclerViewContactsAdapter) adapter).getMapIndex();
        }
        return Collections.emptyMap();
    }

    /** The index letters in alphabetical order, top to bottom. */
    List<String> getIndexLetters() {
        List<String> letters = new ArrayList<>(getMapIndex().keySet());
        Collections.sort(letters);
        return letters;
    }

    float getIndexWidth() {
        return INDEX_WIDTH_DP * getResources().getDisplayMetrics().density;
    }

    float getSectionHeight(int letters) {
        // Splits the padded height evenly. Example: 1000 px with no padding and 25 letters gives
        // 40 px per letter.
        return (float) (getHeight() - getPaddingTop() - getPaddingBottom()) / letters;
    }

    private boolean isOnIndex(MotionEvent e) {
        // A touch counts when its x lies in the strip's width at the right edge.
        return !getMapIndex().isEmpty() && e.getX() >= getWidth() - getIndexWidth();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // Claiming the down event here stops the list and its rows from acting on touches in the
        // strip.
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN && isOnIndex(e)) {
            return true;
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Decided once per gesture, on down, so a drag that drifts out of the strip keeps
            // picking letters until it ends.
            touchingIndex = isOnIndex(e);
        }
        if (!touchingIndex) {
            return super.onTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                scrollToLetterAt(e.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchingIndex = false;
                break;
        }
        // Every event of a strip gesture is consumed.
        return true;
    }

    private void scrollToLetterAt(float y) {
        List<String> letters = getIndexLetters();
        Adapter<?> adapter = getAdapter();
        if (letters.isEmpty() || adapter == null) {
            return;
        }
        // Example: top padding 20, section height 40 and y 150 give (150-20)/40 = 3.25, which is
        // section 3, the fourth letter; a y above or below the strip is clamped to the first or
        // last letter.
        int section = (int) ((y - getPaddingTop()) / getSectionHeight(letters.size()));
        section = Math.max(0, Math.min(section, letters.size() - 1));
        Integer row = getMapIndex().get(letters.get(section));
        // Skips rows the adapter does not have, such as row 0 in an empty list.
        if (row == null || row >= adapter.getItemCount()) {
            return;
        }
        LayoutManager layoutManager = getLayoutManager();
        // Offset 0 puts the row at the top; plain scrollToPosition only brings it into view, which
        // may leave it at the bottom.
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(row, 0);
        } else {
            scrollToPosition(row);
        }
    }
}
