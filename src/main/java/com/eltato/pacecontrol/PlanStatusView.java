/*
 * Draws two copies of the runner drawable on a horizontal track: a grey ghost and a tinted runner,
 * pushed apart by an offset that grows with planStatus. XML attributes give the initial
 * centralPoint and planStatus; onSizeChanged derives the track geometry from the padding and
 * width, and updateRunnerPosition turns the two values into pixel positions and a tint that onDraw
 * uses. Both setters recompute and invalidate. The geometry fields stay zero until onSizeChanged
 * has run.
 */
package com.eltato.pacecontrol;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class PlanStatusView extends View
{
    /** Position of the preferred status. This is in a [0-1] range. */
    private float centralPoint;
    /** Current status of the plan. */
    private float planStatus;
    private Drawable runnerDrawable;
    private Drawable ghostDrawable;
    private int runnerWidth;
    private int runnerHeight;
    private int paddingStart;
    private int paddingTop;
    /**
     * Width minus the padding and one runner width, so a runner whose left edge sits at the track
     * end still fits inside the padding.
     */
    private int trackWidth;
    private int trackBottom;
    /**
     * Signed half of trackWidth * planStatus; the runner moves by +offset and the ghost by
     * -offset.
     */
    private int runnerOffset;
    private int runnerLeft;
    private int runnerRight;

    public PlanStatusView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        readAttributes(attrs, 0);
    }

    private void updateRunnerPosition()
    {
        // With |planStatus| = 0.5, centralPoint 0.2 and trackWidth 400, displayProgress is 0.2 +
        // 0.3 * 0.5 = 0.35, so runnerLeft is padding + 140; the pair drifts toward the middle as
        // |planStatus| grows.
        float progress = Math.abs(planStatus);
        float displayProgress = centralPoint + (0.5f - centralPoint) * progress;
        runnerLeft = paddingStart + (int) ((float) trackWidth * displayProgress);
        runnerRight = runnerLeft + runnerWidth;
        // The int cast comes before the halving, so 401 * 0.5 = 200.5 becomes 200 and then 100;
        // with planStatus -0.5 the offset is -100.
        runnerOffset = (int) ((float) trackWidth * planStatus) / 2;

        int tintColor;
        if(planStatus < 0.0f)
        {
            // For planStatus in [-1, 0] green and blue run from 0x5f to 0xff together: -0.5 gives
            // 80, so each channel is 95 + 80 = 175, and 0 gives plain white.
            int greenBlue = (int) (planStatus * 160.0f) + 160;
            tintColor = 0xffff5f5f + greenBlue * 0x00000101;
        }
        else
        {
            // For planStatus in [0, 1] red and blue fall from 0xff to 0x3f: 0.5 gives 96, so each
            // channel is 63 + 96 = 159, and 1 leaves pure 0xff3fff3f.
            int redBlue = 192 - (int) (planStatus * 192.0f);
            tintColor = 0xff3fff3f + redBlue * 0x00010001;
        }

        // MULTIPLY scales the drawable's own colours, so white leaves it unchanged.
        runnerDrawable.setColorFilter(tintColor, PorterDuff.Mode.MULTIPLY);
    }

    private void readAttributes(AttributeSet attrs, int defStyleAttr)
    {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.PlanStatusView, defStyleAttr, 0);
        try
        {
            // Attribute indices: 0 is the central point, 1 is the plan status.
            this.centralPoint = array.getFloat(R.styleable.PlanStatusView_centralPoint, 0.5f);
            this.planStatus = array.getFloat(R.styleable.PlanStatusView_planStatus, 0.0f);
        }
        finally
        {
            array.recycle();
        }

        Resources res = getResources();

        // mutate gives each copy its own state, so tinting the runner does not recolour the ghost
        // or other users of the same resource.
        runnerDrawable = res.getDrawable(R.drawable.runner).mutate();
        ghostDrawable = res.getDrawable(R.drawable.runner).mutate();

        runnerWidth = runnerDrawable.getIntrinsicWidth();
        runnerHeight = runnerDrawable.getIntrinsicHeight();

        // Lets drawable invalidations redraw this view.
        runnerDrawable.setCallback(this);
        ghostDrawable.setCallback(this);
        ghostDrawable.setColorFilter(0xff9f9f9f, PorterDuff.Mode.MULTIPLY);
    }

    public float getCentralPoint()
    {
        return centralPoint;
    }

    public float getPlanStatus()
    {
        return planStatus;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // The ghost moves opposite to the runner, so the gap between them is twice the offset.
        ghostDrawable.setBounds(
                runnerLeft - runnerOffset,
                paddingTop,
                runnerRight - runnerOffset,
                trackBottom
        );
        ghostDrawable.draw(canvas);
        runnerDrawable.setBounds(
                runnerLeft + runnerOffset,
                paddingTop,
                runnerRight + runnerOffset,
                trackBottom
        );
        runnerDrawable.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);

        // The smallest useful size is one runner high and two runners wide, plus the padding.
        int desiredHeight = getPaddingTop() + getPaddingBottom() + runnerHeight;
        int desiredWidth = getPaddingLeft() + getPaddingRight() + 2 * runnerWidth;

        // Under UNSPECIFIED the width becomes ten runners plus padding; otherwise a too-small
        // width is raised to the minimum, which resolveSizeAndState then caps at the spec size
        // (with the too-small flag under AT_MOST).
        if(widthSize <= desiredWidth
                || (widthMode != MeasureSpec.AT_MOST && widthMode != MeasureSpec.EXACTLY))
        {
            if(widthMode == MeasureSpec.UNSPECIFIED)
                widthSize = desiredWidth + 8 * runnerWidth;
            else
                widthSize = desiredWidth;
        }

        setMeasuredDimension(
                resolveSizeAndState(widthSize, widthMeasureSpec, 0),
                resolveSizeAndState(desiredHeight, heightMeasureSpec, 0)
        );
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        paddingStart = getPaddingLeft();
        paddingTop = getPaddingTop();
        // Uses the laid-out width, so positions are only valid from here on.
        trackWidth = getWidth() - paddingStart - getPaddingRight() - runnerWidth;
        trackBottom = paddingTop + runnerHeight;

        updateRunnerPosition();
    }

    public void setCentralPoint(float centralPoint)
    {
        this.centralPoint = centralPoint;
        updateRunnerPosition();
        // Redraws with the new positions and tint.
        invalidate();
    }

    public void setPlanStatus(float planStatus)
    {
        this.planStatus = planStatus;
        updateRunnerPosition();
        invalidate();
    }
}
