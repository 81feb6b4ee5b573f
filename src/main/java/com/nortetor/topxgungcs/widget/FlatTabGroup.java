package com.nortetor.topxgungcs.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.nortetor.topxgungcs.R;

/**
 * A row of tabs, one per item string (set in code or with the tabItems attribute). Only a tap on
 * a tab reaches the listener; setSelection just shows a position.
 */
public class FlatTabGroup extends RadioGroup {

    public interface OnTabCheckedListener {
        void onChecked(FlatTabGroup group, int position);
    }

    private String[] itemString = new String[0];
    private OnTabCheckedListener onTabCheckedListener;

    public FlatTabGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FlatTabGroup);
        CharSequence[] items = array.getTextArray(R.styleable.FlatTabGroup_tabItems);
        array.recycle();
        if (items != null) {
            String[] strings = new String[items.length];
            for (int i = 0; i < items.length; i++) {
                strings[i] = items[i].toString();
            }
            setItemString(strings);
        }
    }

    public void setOnTabCheckedListener(OnTabCheckedListener onTabCheckedListener) {
        this.onTabCheckedListener = onTabCheckedListener;
    }

    public void setItemString(String[] itemString) {
        this.itemString = itemString;
        removeAllViews();
        int height = (int) (48 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < itemString.length; i++) {
            final int position = i;
            RadioButton tab = new RadioButton(getContext());
            tab.setButtonDrawable((Drawable) null);
            tab.setBackgroundResource(R.drawable.bg_flat_tab);
            tab.setTextColor(getResources().getColorStateList(R.color.flat_tab_text));
            tab.setGravity(Gravity.CENTER);
            tab.setText(itemString[i]);
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (onTabCheckedListener != null) {
                        onTabCheckedListener.onChecked(FlatTabGroup.this, position);
                    }
                }
            });
            // RadioGroup gives the tab an id when it is added
            addView(tab, new LayoutParams(0, height, 1));
        }
    }

    public String[] getItemString() {
        return itemString;
    }

    /**
     * Checks the tab at position without telling the listener; -1 (or any position without a
     * tab) clears the selection.
     */
    public void setSelection(int position) {
        if (position >= 0 && position < getChildCount()) {
            check(getChildAt(position).getId());
        } else {
            clearCheck();
        }
    }
}
