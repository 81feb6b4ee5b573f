/*
 * Looks up each view the instrument fragment needs by its id in the given source, casts it to the
 * field's type and stores it in the target fragment, then nulls those same fields again when
 * reset. The inject method must run after the fragment's layout exists, because every lookup is
 * required. The reset method mirrors inject field for field, so the fragment keeps no references
 * to views after its view hierarchy is gone. Both methods are reached through ButterKnife.inject
 * and ButterKnife.reset, which the fragment calls in onCreateView and onDestroyView.
 */
package com.nortetor.topxgungcs.ui.fragment;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.ui.view.MainDashboardView;
import com.nortetor.topxgungcs.ui.view.TitleBar;
import com.nortetor.topxgungcs.widget.FixGridView;
import com.nortetor.topxgungcs.widget.expandablelayout.ExpandableLayout;

/**
 * Bound to InstrumentFragment and its subclasses, because it writes straight into the fragment's
 * package-private view fields.
 */
public class InstrumentFragment$$ViewInjector<T extends com.nortetor.topxgungcs.ui.fragment.InstrumentFragment> implements ButterKnife.Injector<T> {
  /**
   * Reuses one local view for every lookup, and each field is assigned only after its view is
   * found and cast. The quoted field name is the description Butter Knife puts into its error
   * message when an id is absent or the view has the wrong type.
   */
  @Override public void inject(ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // A required lookup fails instead of returning null, so a layout without title_bar stops
    // injection here and leaves the later fields unset.
    view = finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'");
    target.titleBar = finder.castView(view, R.id.title_bar, "field 'titleBar'");
    view = finder.findRequiredView(source, R.id.tv_vertical_speed, "field 'tvVerticalSpeed'");
    target.tvVerticalSpeed = finder.castView(view, R.id.tv_vertical_speed, "field 'tvVerticalSpeed'");
    view = finder.findRequiredView(source, R.id.tv_height, "field 'tvHeight'");
    target.tvHeight = finder.castView(view, R.id.tv_height, "field 'tvHeight'");
    view = finder.findRequiredView(source, R.id.tv_distance, "field 'tvDistance'");
    target.tvDistance = finder.castView(view, R.id.tv_distance, "field 'tvDistance'");
    view = finder.findRequiredView(source, R.id.tv_speed, "field 'tvSpeed'");
    target.tvSpeed = finder.castView(view, R.id.tv_speed, "field 'tvSpeed'");
    view = finder.findRequiredView(source, R.id.tv_fly_time, "field 'tvFlyTime'");
    target.tvFlyTime = finder.castView(view, R.id.tv_fly_time, "field 'tvFlyTime'");
    view = finder.findRequiredView(source, R.id.tv_fly_mode, "field 'tvFlyMode'");
    target.tvFlyMode = finder.castView(view, R.id.tv_fly_mode, "field 'tvFlyMode'");
    view = finder.findRequiredView(source, R.id.tv_battery_voltage, "field 'tvBatteryVoltage'");
    target.tvBatteryVoltage = finder.castView(view, R.id.tv_battery_voltage, "field 'tvBatteryVoltage'");
    view = finder.findRequiredView(source, R.id.tv_gps_star, "field 'tvGpsStar'");
    target.tvGpsStar = finder.castView(view, R.id.tv_gps_star, "field 'tvGpsStar'");
    view = finder.findRequiredView(source, R.id.iv_plane_status, "field 'ivPlaneStatus'");
    target.ivPlaneStatus = finder.castView(view, R.id.iv_plane_status, "field 'ivPlaneStatus'");
    view = finder.findRequiredView(source, R.id.dbv_shock_index, "field 'dbvShockIndex'");
    target.dbvShockIndex = finder.castView(view, R.id.dbv_shock_index, "field 'dbvShockIndex'");
    view = finder.findRequiredView(source, R.id.dbv_throttle, "field 'dbvThrottle'");
    target.dbvThrottle = finder.castView(view, R.id.dbv_throttle, "field 'dbvThrottle'");
    view = finder.findRequiredView(source, R.id.tv_fault_num, "field 'tvFaultNum'");
    target.tvFaultNum = finder.castView(view, R.id.tv_fault_num, "field 'tvFaultNum'");
    view = finder.findRequiredView(source, R.id.iv_arr, "field 'ivArr'");
    target.ivArr = finder.castView(view, R.id.iv_arr, "field 'ivArr'");
    view = finder.findRequiredView(source, R.id.gv_fault, "field 'gvFault'");
    target.gvFault = finder.castView(view, R.id.gv_fault, "field 'gvFault'");
    view = finder.findRequiredView(source, R.id.el_fault, "field 'elFault'");
    target.elFault = finder.castView(view, R.id.el_fault, "field 'elFault'");
    view = finder.findRequiredView(source, R.id.ll_fault, "field 'llFault'");
    target.llFault = finder.castView(view, R.id.ll_fault, "field 'llFault'");
    // The scroll root is bound last. The fragment's expansion listener uses it to scroll to the
    // bottom when the fault panel opens.
    view = finder.findRequiredView(source, R.id.sv_root, "field 'svRoot'");
    target.svRoot = finder.castView(view, R.id.sv_root, "field 'svRoot'");
  }

  /**
   * Nulls exactly the eighteen fields set by inject. After this call, any code that touches one of
   * those views before the next inject gets a NullPointerException.
   */
  @Override public void reset(T target) {
    target.titleBar = null;
    target.tvVerticalSpeed = null;
    target.tvHeight = null;
    target.tvDistance = null;
    target.tvSpeed = null;
    target.tvFlyTime = null;
    target.tvFlyMode = null;
    target.tvBatteryVoltage = null;
    target.tvGpsStar = null;
    target.ivPlaneStatus = null;
    target.dbvShockIndex = null;
    target.dbvThrottle = null;
    target.tvFaultNum = null;
    target.ivArr = null;
    target.gvFault = null;
    target.elFault = null;
    target.llFault = null;
    target.svRoot = null;
  }
}
