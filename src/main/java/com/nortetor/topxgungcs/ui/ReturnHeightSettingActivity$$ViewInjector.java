/*
 * Binds the four views of the return-height screen to the activity's fields and releases them
 * again. inject looks up each id in the given source through the finder, which requires the view
 * to exist, and casts it to the type of the field it fills. reset sets the same four fields to
 * null, so the activity stops holding the views.
 */
package com.nortetor.topxgungcs.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;

public class ReturnHeightSettingActivity$$ViewInjector<T extends com.nortetor.topxgungcs.ui.ReturnHeightSettingActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.et_return_height, "field 'etReturnHeight'");
    target.etReturnHeight = finder.castView(view, R.id.et_return_height, "field 'etReturnHeight'");
    view = finder.findRequiredView(source, R.id.tv_set_returnheight, "field 'tvSetReturnheight'");
    target.tvSetReturnheight = finder.castView(view, R.id.tv_set_returnheight, "field 'tvSetReturnheight'");
    view = finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.title_bar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.iv_faq, "field 'ivFaq'");
    target.ivFaq = finder.castView(view, R.id.iv_faq, "field 'ivFaq'");
  }

  @Override public void reset(T target) {
    target.etReturnHeight = null;
    target.tvSetReturnheight = null;
    target.titleBar = null;
    target.ivFaq = null;
  }
}
