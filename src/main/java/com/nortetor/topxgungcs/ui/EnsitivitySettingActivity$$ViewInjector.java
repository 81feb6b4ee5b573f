/*
 * Binds the twelve view fields of the sensitivity settings screen to views in its layout, and can
 * clear them again. inject looks up each view by its resource id in the given source, casts it to
 * the field's declared type and stores it on the target. reset sets the same fields back to null.
 * ButterKnife.inject(this) in the activity's onCreate routes here right after the content view is
 * set, so every id must exist in that layout.
 */
package com.nortetor.topxgungcs.ui;

import android.view.View;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;

public class EnsitivitySettingActivity$$ViewInjector<T extends EnsitivitySettingActivity> implements ButterKnife.Injector<T> {
  /**
   * Every lookup is required: under ButterKnife, a missing id fails the whole injection, and the
   * quoted field name appears in that error. The order of lookups does not matter, because each
   * pair of lines only touches its own field.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.sb_sensrate_p, "field 'sbSensrateP'");
    target.sbSensrateP = finder.castView(view, R.id.sb_sensrate_p, "field 'sbSensrateP'");
    view = finder.findRequiredView(source, R.id.tv_sensrate_p, "field 'tvSensrateP'");
    target.tvSensrateP = finder.castView(view, R.id.tv_sensrate_p, "field 'tvSensrateP'");
    view = finder.findRequiredView(source, R.id.sb_sensrate_d, "field 'sbSensrateD'");
    target.sbSensrateD = finder.castView(view, R.id.sb_sensrate_d, "field 'sbSensrateD'");
    view = finder.findRequiredView(source, R.id.tv_sensrate_d, "field 'tvSensrateD'");
    target.tvSensrateD = finder.castView(view, R.id.tv_sensrate_d, "field 'tvSensrateD'");
    view = finder.findRequiredView(source, R.id.sb_altrate_p, "field 'sbAltrateP'");
    target.sbAltrateP = finder.castView(view, R.id.sb_altrate_p, "field 'sbAltrateP'");
    view = finder.findRequiredView(source, R.id.tv_altrate_p, "field 'tvAltrateP'");
    target.tvAltrateP = finder.castView(view, R.id.tv_altrate_p, "field 'tvAltrateP'");
    view = finder.findRequiredView(source, R.id.tv_set_ensitivity, "field 'tvSetEnsitivity'");
    target.tvSetEnsitivity = finder.castView(view, R.id.tv_set_ensitivity, "field 'tvSetEnsitivity'");
    view = finder.findRequiredView(source, R.id.tv_wheelbase, "field 'tvWheelbase'");
    target.tvWheelbase = finder.castView(view, R.id.tv_wheelbase, "field 'tvWheelbase'");
    view = finder.findRequiredView(source, R.id.iv_arr, "field 'ivArr'");
    target.ivArr = finder.castView(view, R.id.iv_arr, "field 'ivArr'");
    view = finder.findRequiredView(source, R.id.ll_wheelbase, "field 'llWheelbase'");
    target.llWheelbase = finder.castView(view, R.id.ll_wheelbase, "field 'llWheelbase'");
    view = finder.findRequiredView(source, R.id.rg_wheelbase, "field 'rgWheelbase'");
    target.rgWheelbase = finder.castView(view, R.id.rg_wheelbase, "field 'rgWheelbase'");
    view = finder.findRequiredView(source, R.id.el_rg_wheelbase, "field 'elRgWheelbase'");
    target.elRgWheelbase = finder.castView(view, R.id.el_rg_wheelbase, "field 'elRgWheelbase'");
  }

  /**
   * Drops every reference the activity holds to its views. Whenever a field is added to or removed
   * from inject, the same change must be made in this list.
   */
  @Override public void reset(T target) {
    target.sbSensrateP = null;
    target.tvSensrateP = null;
    target.sbSensrateD = null;
    target.tvSensrateD = null;
    target.sbAltrateP = null;
    target.tvAltrateP = null;
    target.tvSetEnsitivity = null;
    target.tvWheelbase = null;
    target.ivArr = null;
    target.llWheelbase = null;
    target.rgWheelbase = null;
    target.elRgWheelbase = null;
  }
}
