/*
 * Binds the six views of the sensor switch screen into the activity's fields: the title bar, the
 * help and switch images for the radar and for the liquid-level sensor, and the text for the
 * current height. inject finds each id through the finder, which requires the view to be present,
 * and casts it to the field's type. reset sets all six fields back to null, so the activity no
 * longer holds references to the views.
 */
package com.nortetor.topxgungcs.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;

public class SensorSwitchActivity$$ViewInjector<T extends com.nortetor.topxgungcs.ui.SensorSwitchActivity> implements ButterKnife.Injector<T> {
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.title_bar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.iv_faq_radar, "field 'ivFaqRadar'");
    target.ivFaqRadar = finder.castView(view, R.id.iv_faq_radar, "field 'ivFaqRadar'");
    view = finder.findRequiredView(source, R.id.iv_switch_radar, "field 'ivSwitchRadar'");
    target.ivSwitchRadar = finder.castView(view, R.id.iv_switch_radar, "field 'ivSwitchRadar'");
    view = finder.findRequiredView(source, R.id.tv_current_probo_height, "field 'tvCurrentProboHeight'");
    target.tvCurrentProboHeight = finder.castView(view, R.id.tv_current_probo_height, "field 'tvCurrentProboHeight'");
    view = finder.findRequiredView(source, R.id.iv_faq_sensor, "field 'ivFaqSensor'");
    target.ivFaqSensor = finder.castView(view, R.id.iv_faq_sensor, "field 'ivFaqSensor'");
    view = finder.findRequiredView(source, R.id.iv_switch_sensor, "field 'ivSwitchSensor'");
    target.ivSwitchSensor = finder.castView(view, R.id.iv_switch_sensor, "field 'ivSwitchSensor'");
  }

  /**
   * Each field set in inject is cleared here, so a field added there needs a matching line.
   */
  @Override public void reset(T target) {
    target.titleBar = null;
    target.ivFaqRadar = null;
    target.ivSwitchRadar = null;
    target.tvCurrentProboHeight = null;
    target.ivFaqSensor = null;
    target.ivSwitchSensor = null;
  }
}
