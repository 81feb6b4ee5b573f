/*
 * Binds the two text views of OutControlProtectionActivity from a view source. inject looks up
 * each required id and casts it into the matching field, and reset sets both fields back to null
 * so the activity stops holding those views.
 */
package com.nortetor.topxgungcs.ui;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;

public class OutControlProtectionActivity$$ViewInjector<T extends OutControlProtectionActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.tv_lv1_protect_value, "field 'protectValueTV'");
    target.protectValueTV = finder.castView(view, R.id.tv_lv1_protect_value, "field 'protectValueTV'");
    view = finder.findRequiredView(source, R.id.aocp_tv_dec, "field 'decTV'");
    target.decTV = finder.castView(view, R.id.aocp_tv_dec, "field 'decTV'");
  }

  @Override public void reset(T target) {
    target.protectValueTV = null;
    target.decTV = null;
  }
}
