/*
 * Binds each of MainActivity's eleven view fields to the view found under its resource id, and
 * later clears them. inject resolves every id through the ButterKnife Finder against the given
 * source and stores the cast result on the target. reset nulls the same fields. The activity calls
 * inject after setting its content view, because the lookups need the inflated layout.
 */
package com.nortetor.topxgungcs.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;

public class MainActivity$$ViewInjector<T extends com.nortetor.topxgungcs.ui.MainActivity> implements ButterKnife.Injector<T> {
  /**
   * Each field takes two steps. findRequiredView looks the id up in the source and fails with the
   * quoted field description if it is absent. castView then converts the view to the field's
   * declared type, failing with the same description if the type does not match. One missing or
   * mistyped view stops the binding at that field.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
      View view;
    view = finder.findRequiredView(source, R.id.tv_flight_controller_type, "field 'tvFlightControllerType'");
    target.tvFlightControllerType = finder.castView(view, R.id.tv_flight_controller_type, "field 'tvFlightControllerType'");
    view = finder.findRequiredView(source, R.id.tv_dashboard, "field 'tvDashboard'");
    target.tvDashboard = finder.castView(view, R.id.tv_dashboard, "field 'tvDashboard'");
    view = finder.findRequiredView(source, R.id.tv_setting, "field 'tvSetting'");
    target.tvSetting = finder.castView(view, R.id.tv_setting, "field 'tvSetting'");
    view = finder.findRequiredView(source, R.id.tv_restore_defaults, "field 'tvRestoreDefaults'");
    target.tvRestoreDefaults = finder.castView(view, R.id.tv_restore_defaults, "field 'tvRestoreDefaults'");
    view = finder.findRequiredView(source, R.id.tv_firmware_update, "field 'tvFirmwareUpdate'");
    target.tvFirmwareUpdate = finder.castView(view, R.id.tv_firmware_update, "field 'tvFirmwareUpdate'");
    view = finder.findRequiredView(source, R.id.tv_connect_device, "field 'tvConnectDevice'");
    target.tvConnectDevice = finder.castView(view, R.id.tv_connect_device, "field 'tvConnectDevice'");
    view = finder.findRequiredView(source, R.id.ll_ag_setting, "field 'llAgSetting'");
    target.llAgSetting = finder.castView(view, R.id.ll_ag_setting, "field 'llAgSetting'");
    view = finder.findRequiredView(source, R.id.tv_current_app_version, "field 'tvCurrentAppVersion'");
    target.tvCurrentAppVersion = finder.castView(view, R.id.tv_current_app_version, "field 'tvCurrentAppVersion'");
    view = finder.findRequiredView(source, R.id.iv_product_pic, "field 'ivProductPic'");
    target.ivProductPic = finder.castView(view, R.id.iv_product_pic, "field 'ivProductPic'");
    view = finder.findRequiredView(source, R.id.tv_black_box, "field 'tvBlackbox'");
    target.tvBlackbox = finder.castView(view, R.id.tv_black_box, "field 'tvBlackbox'");
    view = finder.findRequiredView(source, R.id.iv_logo, "field 'ivLogo'");
    target.ivLogo = finder.castView(view, R.id.iv_logo, "field 'ivLogo'");
  }

  /**
   * Nulls the same eleven fields that inject sets, so the target no longer holds its views; the
   * fields must not be used again until inject runs.
   */
  @Override public void reset(T target) {
    target.tvFlightControllerType = null;
    target.tvDashboard = null;
    target.tvSetting = null;
    target.tvRestoreDefaults = null;
    target.tvFirmwareUpdate = null;
    target.tvConnectDevice = null;
    target.llAgSetting = null;
    target.tvCurrentAppVersion = null;
    target.ivProductPic = null;
    target.tvBlackbox = null;
    target.ivLogo = null;
  }
}
