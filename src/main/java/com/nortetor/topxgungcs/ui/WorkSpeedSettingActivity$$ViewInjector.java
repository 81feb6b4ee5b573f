/*
 * Binds the four views of the work speed screen (title bar, speed field, set button and help icon)
 * to the activity's fields. Each id is looked up in the source, cast to its field's type and
 * stored, and a missing id makes the lookup fail.
 */
package com.nortetor.topxgungcs.ui;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.ui.view.TitleBar;

public class WorkSpeedSettingActivity$$ViewInjector<T extends WorkSpeedSettingActivity> implements ButterKnife.Injector<T> {
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'");
        target.titleBar = finder.castView(view, R.id.title_bar, "field 'titleBar'");
        view = finder.findRequiredView(source, R.id.et_work_speed, "field 'etWorkSpeed'");
        target.etWorkSpeed = finder.castView(view, R.id.et_work_speed, "field 'etWorkSpeed'");
        view = finder.findRequiredView(source, R.id.tv_set_workspeed, "field 'tvSetWorkspeed'");
        target.tvSetWorkspeed = finder.castView(view, R.id.tv_set_workspeed, "field 'tvSetWorkspeed'");
        view = finder.findRequiredView(source, R.id.iv_faq, "field 'ivFaq'");
        target.ivFaq = finder.castView(view, R.id.iv_faq, "field 'ivFaq'");
    }

    /**
     * Sets the same four fields back to null; inject must run again before the activity uses them.
     */
    @Override public void reset(T target) {
        target.titleBar = null;
        target.etWorkSpeed = null;
        target.tvSetWorkspeed = null;
        target.ivFaq = null;
    }
}
