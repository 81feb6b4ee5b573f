/*
 * Binds the eleven PumpCalActivity views (the title bar, two speed labels, two help icons, two
 * switches, two percent labels and two seek bars) from a view source. inject finds each required
 * id and casts it into the field of the matching type, and reset sets every one of those fields
 * back to null.
 */
package com.nortetor.topxgungcs.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.ui.view.TitleBar;

public class PumpCalActivity$$ViewInjector<T extends PumpCalActivity> implements ButterKnife.Injector<T> {
  /**
   * Each lookup and cast for a field uses the same id and the same description string, so a
   * failure names the field that could not be bound.
   */
  @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The title bar is cast to the app's TitleBar type, so this id must point at that custom view
    // in the layout.
    view = finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.title_bar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.tv_spraying_speed, "field 'tvSprayingSpeed'");
    target.tvSprayingSpeed = finder.castView(view, R.id.tv_spraying_speed, "field 'tvSprayingSpeed'");
    view = finder.findRequiredView(source, R.id.iv_faq_spraying_speed, "field 'ivFaqSprayingSpeed'");
    target.ivFaqSprayingSpeed = finder.castView(view, R.id.iv_faq_spraying_speed, "field 'ivFaqSprayingSpeed'");
    view = finder.findRequiredView(source, R.id.cb_switch_spraying_speed, "field 'cbSwitchSprayingSpeed'");
    target.cbSwitchSprayingSpeed = finder.castView(view, R.id.cb_switch_spraying_speed, "field 'cbSwitchSprayingSpeed'");
    view = finder.findRequiredView(source, R.id.tv_spray_speed_precent, "field 'tvSpraySpeedPrecent'");
    target.tvSpraySpeedPrecent = finder.castView(view, R.id.tv_spray_speed_precent, "field 'tvSpraySpeedPrecent'");
    // The seek bars are bound in the same way as the labels. PumpCalActivity sets their range,
    // enabled state and listeners only after inject has filled these fields.
    view = finder.findRequiredView(source, R.id.sb_spray_speed, "field 'sbSpraySpeed'");
    target.sbSpraySpeed = finder.castView(view, R.id.sb_spray_speed, "field 'sbSpraySpeed'");
    view = finder.findRequiredView(source, R.id.tv_min_spraying_speed, "field 'tvMinSprayingSpeed'");
    target.tvMinSprayingSpeed = finder.castView(view, R.id.tv_min_spraying_speed, "field 'tvMinSprayingSpeed'");
    view = finder.findRequiredView(source, R.id.iv_faq_min_spraying_speed, "field 'ivFaqMinSprayingSpeed'");
    target.ivFaqMinSprayingSpeed = finder.castView(view, R.id.iv_faq_min_spraying_speed, "field 'ivFaqMinSprayingSpeed'");
    view = finder.findRequiredView(source, R.id.cb_switch_min_spraying_speed, "field 'cbSwitchMinSprayingSpeed'");
    target.cbSwitchMinSprayingSpeed = finder.castView(view, R.id.cb_switch_min_spraying_speed, "field 'cbSwitchMinSprayingSpeed'");
    view = finder.findRequiredView(source, R.id.tv_min_spray_speed_precent, "field 'tvMinSpraySpeedPrecent'");
    target.tvMinSpraySpeedPrecent = finder.castView(view, R.id.tv_min_spray_speed_precent, "field 'tvMinSpraySpeedPrecent'");
    view = finder.findRequiredView(source, R.id.sb_min_spray_speed, "field 'sbMinSpraySpeed'");
    target.sbMinSpraySpeed = finder.castView(view, R.id.sb_min_spray_speed, "field 'sbMinSpraySpeed'");
  }

  /**
   * Clears the same eleven fields that inject sets, in the same order, so the activity keeps no
   * reference to a discarded view tree.
   */
  @Override public void reset(T target) {
    target.titleBar = null;
    target.tvSprayingSpeed = null;
    target.ivFaqSprayingSpeed = null;
    target.cbSwitchSprayingSpeed = null;
    target.tvSpraySpeedPrecent = null;
    target.sbSpraySpeed = null;
    target.tvMinSprayingSpeed = null;
    target.ivFaqMinSprayingSpeed = null;
    target.cbSwitchMinSprayingSpeed = null;
    target.tvMinSpraySpeedPrecent = null;
    target.sbMinSpraySpeed = null;
  }
}
