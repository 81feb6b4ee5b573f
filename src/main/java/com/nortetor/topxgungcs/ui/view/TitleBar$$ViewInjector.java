/*
 * Binds TitleBar's view fields by id. inject looks up each required child view in the source,
 * casts it to the field's type and assigns it to the package-private field. reset sets the same
 * five fields back to null.
 */
package com.nortetor.topxgungcs.ui.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;

public class TitleBar$$ViewInjector<T extends TitleBar> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with an exception that quotes the description string when the id is
    // missing, so the layout must contain all five ids.
    view = finder.findRequiredView(source, R.id.iv_back, "field 'ivBack'");
    target.ivBack = finder.castView(view, R.id.iv_back, "field 'ivBack'");
    view = finder.findRequiredView(source, R.id.tv_title, "field 'tvTitle'");
    target.tvTitle = finder.castView(view, R.id.tv_title, "field 'tvTitle'");
    view = finder.findRequiredView(source, R.id.tv_title_second, "field 'tvTitleSecond'");
    target.tvTitleSecond = finder.castView(view, R.id.tv_title_second, "field 'tvTitleSecond'");
    view = finder.findRequiredView(source, R.id.rl_title_content, "field 'rlTitleContent'");
    target.rlTitleContent = finder.castView(view, R.id.rl_title_content, "field 'rlTitleContent'");
    view = finder.findRequiredView(source, R.id.iv_connection_status, "field 'ivConnectionStatus'");
    target.ivConnectionStatus = finder.castView(view, R.id.iv_connection_status, "field 'ivConnectionStatus'");
  }

  /**
   * Clears the same fields that inject assigns, so the target no longer holds the inflated views.
   */
  @Override public void reset(T target) {
    target.ivBack = null;
    target.tvTitle = null;
    target.tvTitleSecond = null;
    target.rlTitleContent = null;
    target.ivConnectionStatus = null;
  }
}
