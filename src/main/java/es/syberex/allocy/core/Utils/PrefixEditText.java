package es.syberex.allocy.core.Utils;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Phone field that draws the country prefix in front of the typed text. The prefix is only
 * painted, so getText() holds just the digits the user typed.
 */
public class PrefixEditText extends AppCompatEditText {

    private static final String PREFIX = "+34 ";

    private int prefixLeft;

    public PrefixEditText(Context context) {
        super(context);
        init();
    }

    public PrefixEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PrefixEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Moves the text start past the prefix width.
     */
    private void init() {
        prefixLeft = getPaddingLeft();
        int prefixWidth = (int) Math.ceil(getPaint().measureText(PREFIX));
        setPadding(prefixLeft + prefixWidth, getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        getPaint().setColor(getCurrentTextColor());
        canvas.drawText(PREFIX, prefixLeft + getScrollX(), getLineBounds(0, null), getPaint());
    }
}
