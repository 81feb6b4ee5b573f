/*
 * Draws a gauge whose needle image rotates with an integer progress value, plus a caption set from
 * a string resource. The constructors inflate the layout and look up the needle and caption views.
 * setProgress maps progress linearly onto a 255-degree arc centred on upright.
 */
package com.nortetor.topxgungcs.ui.view;

import android.content.Context;
import android.support.annotation.StringRes;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortetor.topxgungcs.R;

public class ControllerDashboardView extends RelativeLayout {

    /**
     * Not read by any method here; the rotation depends only on the sweep and the value range.
     */
    private int mStartAngle = 90;
    private int mSweepAngle = 255;
    private int mMinValue = 0;
    private int mMaxValue = 100;

    private ImageView ivIndex;
    private TextView tvDesc;

    public ControllerDashboardView(Context context) {
        super(context);
        init();
    }

    public ControllerDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ControllerDashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_dashboard_controller, this);
        ivIndex = (ImageView) findViewById(R.id.iv_index);
        tvDesc = (TextView)findViewById(R.id.tv_desc);
    }

    public void setProgress(final int progress) {
        // Deferred with post so the UI thread applies it, normally after layout has given the
        // needle a size. The bottom-centre pivot makes it swing about its base.
        post(new Runnable() {
            @Override
            public void run() {
                ivIndex.setPivotX(ivIndex.getWidth() / 2);
                ivIndex.setPivotY(ivIndex.getHeight());
                // Integer maths with the multiply done first. For example, progress 0 gives 0 -
                // 127 = -127 degrees, 50 gives 127 - 127 = 0 (upright) and 100 gives 255 - 127 =
                // 128. Values outside 0..100 are not clamped.
                final int angle = mSweepAngle * (progress - mMinValue) / (mMaxValue - mMinValue) - mSweepAngle / 2;
                ivIndex.setRotation(angle);
            }
        });
    }

    public void setDesc(@StringRes int res){
        tvDesc.setText(res);
    }
}
