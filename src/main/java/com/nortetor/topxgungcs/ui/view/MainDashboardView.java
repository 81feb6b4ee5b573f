/*
 * Draws the main gauge: a needle image that turns with an integer progress value, plus a caption
 * set from a plain string. The constructors inflate the layout and find both child views.
 * setProgress places 0..100 across a 255-degree arc, with 50 pointing straight up.
 */
package com.nortetor.topxgungcs.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortetor.topxgungcs.R;

public class MainDashboardView extends RelativeLayout {

    private int mStartAngle = 90;
    private int mSweepAngle = 255;
    private int mMinValue = 0;
    private int mMaxValue = 100;

    private ImageView ivIndex;
    private TextView tvDesc;

    public MainDashboardView(Context context) {
        super(context);
        init();
    }

    public MainDashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MainDashboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.view_dashboard_main, this);
        ivIndex = (ImageView) findViewById(R.id.iv_index);
        tvDesc = (TextView)findViewById(R.id.tv_desc);
    }

    public void setProgress(final int progress) {
        // Posted so the needle's width and height are known when the pivot is set. The pivot sits
        // at the needle's bottom centre, its base.
        post(new Runnable() {
            @Override
            public void run() {
                ivIndex.setPivotX(ivIndex.getWidth() / 2);
                ivIndex.setPivotY(ivIndex.getHeight());
                // With sweep 255 and range 0..100, progress 25 gives 255*25/100 = 63, and 63 - 127
                // = -64 degrees. Integer division truncates both terms.
                final int angle = mSweepAngle * (progress - mMinValue) / (mMaxValue - mMinValue) - mSweepAngle / 2;
                ivIndex.setRotation(angle);
            }
        });
    }

    public void setDesc(String desc){
        tvDesc.setText(desc);
    }
}
