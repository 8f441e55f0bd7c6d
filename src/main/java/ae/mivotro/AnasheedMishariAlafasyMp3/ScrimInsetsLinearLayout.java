/*
 * Same scrim painting as ScrimInsetsFrameLayout for a LinearLayout: fitSystemWindows stores the
 * insets and triggers a redraw, and draw() fills the four inset bands over the children. It reads
 * its drawable from ScrimInsetsFrameLayout's styleable, so both views take the same XML attribute.
 */
package ae.mivotro.AnasheedMishariAlafasyMp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {
    private Drawable scrimDrawable;

    private Rect insets;
    private Rect scrimBounds = new Rect();

    private OnInsetsCallback insetsCallback;

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        initFromAttributes(context, attributeSet, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        initFromAttributes(context, attributeSet, defStyle);
    }


    /**
     * Drawing stays off until insets arrive; fitSystemWindows enables it only if index 0 gave a
     * drawable.
     */
    private void initFromAttributes(Context context, AttributeSet attributeSet, int defStyle) {
        final TypedArray typedArray
                = context.obtainStyledAttributes(attributeSet, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        scrimDrawable = typedArray.getDrawable(0);
        typedArray.recycle();
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn before the scrim so the scrim covers them.
        super.draw(canvas);

        int translateWidth = getWidth();
        int translateHeight = getHeight();

        if (insets == null || scrimDrawable == null) {
            return;
        }
        int saveCount = canvas.save();
        // Translating by scroll keeps the bands pinned to the visible edges while content scrolls.
        canvas.translate(getScrollX(), getScrollY());

        // Top
        scrimBounds.set(0, 0, translateWidth, insets.top);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Bottom
        scrimBounds.set(0, translateHeight - insets.bottom,
                translateWidth, translateHeight);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Left
        scrimBounds.set(0, insets.top, insets.left,
                translateHeight - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        // Right
        scrimBounds.set(translateWidth - insets.right, insets.top,
                translateWidth, translateHeight - insets.bottom);
        scrimDrawable.setBounds(scrimBounds);
        scrimDrawable.draw(canvas);

        canvas.restoreToCount(saveCount);
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        // Stores a copy of the insets; returning true consumes them, so child views don't get
        // them.
        this.insets = new Rect(insets);
        setWillNotDraw(scrimDrawable == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // While attached, the drawable can invalidate this view through the callback; it is
        // cleared on detach so the view isn't kept referenced.
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (scrimDrawable != null) {
            scrimDrawable.setCallback(null);
        }
    }

    public void setOnInsetsCallback(OnInsetsCallback callback) {
        insetsCallback = callback;
    }

    public interface OnInsetsCallback {
    }
}
