/*
 * Shows live flight telemetry on one instrument screen and keeps it current from messages posted
 * on the default EventBus. onCreateView inflates the layout, binds the view fields and wires the
 * back button and the collapsible fault panel. onViewCreated registers the fragment for events,
 * and onDestroyView unregisters it before clearing the bindings, so events only reach it while its
 * views exist. onEventMainThread picks the payload type: status messages fill the dashboards,
 * voltage, flight time, lock icon, mode and fault list; pose messages fill speed and height; GPS
 * messages fill the satellite count and its background. The fault adapter is shared state: it is
 * created by the first status message, and the panel toggle checks it before opening.
 */
package com.nortetor.topxgungcs.ui.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.event.MessageEvent;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgGPSData;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgPose;
import com.nortetor.gcssdk.protocol.telemeasuringdata.MsgStatusMonitor;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseFragment;
import com.nortetor.topxgungcs.ui.view.MainDashboardView;
import com.nortetor.topxgungcs.ui.view.TitleBar;
import com.nortetor.topxgungcs.utils.CommonUtil;
import com.nortetor.topxgungcs.widget.FixGridView;
import com.nortetor.topxgungcs.widget.expandablelayout.ExpandableLayout;

import de.greenrobot.event.EventBus;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.List;

public class InstrumentFragment extends TXGBTBaseFragment {

    @InjectView(R.id.title_bar)
    TitleBar titleBar;
    @InjectView(R.id.tv_vertical_speed)
    TextView tvVerticalSpeed;
    @InjectView(R.id.tv_height)
    TextView tvHeight;
    @InjectView(R.id.tv_distance)
    TextView tvDistance;
    @InjectView(R.id.tv_speed)
    TextView tvSpeed;
    @InjectView(R.id.tv_fly_time)
    TextView tvFlyTime;
    @InjectView(R.id.tv_fly_mode)
    TextView tvFlyMode;
    @InjectView(R.id.tv_battery_voltage)
    TextView tvBatteryVoltage;
    @InjectView(R.id.tv_gps_star)
    TextView tvGpsStar;
    @InjectView(R.id.iv_plane_status)
    ImageView ivPlaneStatus;
    @InjectView(R.id.dbv_shock_index)
    MainDashboardView dbvShockIndex;
    @InjectView(R.id.dbv_throttle)
    MainDashboardView dbvThrottle;

    @InjectView(R.id.tv_fault_num)
    TextView tvFaultNum;
    @InjectView(R.id.iv_arr)
    ImageView ivArr;
    @InjectView(R.id.gv_fault)
    FixGridView gvFault;
    @InjectView(R.id.el_fault)
    ExpandableLayout elFault;

    @InjectView(R.id.ll_fault)
    LinearLayout llFault;
    @InjectView(R.id.sv_root)
    ScrollView svRoot;


    /**
     * Stays null until the first MsgStatusMonitor arrives, and after that is the same adapter
     * attached to gvFault.
     */
    ArrayAdapter<String> arrayAdapter;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_instrument, container, false);
        // Must come before any listener setup below, since every annotated field is null until the
        // injector fills it from v.
        ButterKnife.inject(this, v);

        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getActivity() != null)
                    getActivity().finish();
            }
        });

        // Runs on each step of the expand or collapse, so the arrow and scroll follow the current
        // state. Scrolling to the bottom while expanded brings the fault grid into view.
        elFault.setOnExpansionUpdateListener(new ExpandableLayout.OnExpansionUpdateListener() {
            @Override
            public void onExpansionUpdate(float expansionFraction) {
                if(elFault.isExpanded()) {
                    ivArr.setImageResource(R.drawable.ic_dropdown);
                    svRoot.fullScroll(ScrollView.FOCUS_DOWN);
                } else {
                    ivArr.setImageResource(R.drawable.ic_forward);
                }
            }
        });

        llFault.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The panel can only open once a status message has produced at least one fault,
                // so an empty grid is never expanded.
                if(arrayAdapter != null && arrayAdapter.getCount() > 0)
                elFault.toggle();
            }
        });

        // Both dashboards start at zero until the first status message supplies real values.
        dbvShockIndex.setProgress(0);
        dbvThrottle.setProgress(0);

        return v;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Registered here and unregistered in onDestroyView, so event delivery is tied to the
        // view's lifetime, not to the fragment's.
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus calls this method on the main thread, so the views can be updated directly.
     * Payloads other than the three checked types are ignored.
     */
    public void onEventMainThread(MessageEvent event){
        if(event.getData() instanceof MsgStatusMonitor){
            MsgStatusMonitor msg = (MsgStatusMonitor) event.getData();

            dbvShockIndex.setDesc(msg.shock_exp + "");
            // The int cast drops any fraction for the gauge, while the description keeps the full
            // value.
            dbvShockIndex.setProgress((int) msg.shock_exp);

            dbvThrottle.setDesc(msg.throttle_out + "");
            dbvThrottle.setProgress(msg.throttle_out);

            // Rounds half-up to one decimal; for example 12.36 becomes 12.4.
            BigDecimal bd = new BigDecimal(msg.batt_voltage);
            tvBatteryVoltage.setText(bd.setScale(1,BigDecimal.ROUND_HALF_UP).floatValue() + "");

            // Splits the total seconds into two-digit hours, minutes and seconds. For example,
            // 3725 gives hour 1, minute (3725 − 3600) / 60 = 2 and second 3725 % 60 = 5, shown as
            // "01:02:05".
            int hour = msg.flightTime / 3600;
            int minute = (msg.flightTime - hour * 3600) / 60;
            int second = msg.flightTime % 60;
            DecimalFormat df = new DecimalFormat("00");
            String flightTime = df.format(hour) + ":" + df.format(minute) + ":" + df.format(second);
            tvFlyTime.setText(flightTime);

            tvDistance.setText(msg.D_RTL + "");

            if(msg.hasLocked()){
                ivPlaneStatus.setImageResource(R.drawable.ic_lock);
            } else {
                ivPlaneStatus.setImageResource(R.drawable.ic_lock_open);
            }

            tvFlyMode.setText(msg.getFlyMode(getContext()));

            List<String> faultList = msg.getFaultList(getContext());
            // The first message creates and attaches the adapter with its faults.
            if(arrayAdapter != null){
                // Clearing and refilling keeps the adapter already attached to the grid, so the
                // grid needs no new adapter on each message.
                arrayAdapter.clear();
                arrayAdapter.addAll(faultList);
            } else {
                arrayAdapter = new ArrayAdapter<>(getContext(), R.layout.item_fault,R.id.tv_fault);
                arrayAdapter.addAll(faultList);
                gvFault.setAdapter(arrayAdapter);
            }

            tvFaultNum.setText(faultList.size() + "");

            if(faultList.size() == 0){
                // INVISIBLE keeps the arrow's space in the row, so the layout does not shift as
                // the fault count changes between zero and nonzero.
                ivArr.setVisibility(View.INVISIBLE);
            } else {
                ivArr.setVisibility(View.VISIBLE);
            }

        } else if(event.getData() instanceof MsgPose) {
            MsgPose msgPose = (MsgPose) event.getData();
            // Ground speed is the length of the east and north components; for example, 3 and 4
            // give sqrt(9 + 16) = 5, which is then kept to two decimals.
            tvSpeed.setText(CommonUtil.keep2Decimal((float)Math.sqrt(Math.pow(msgPose.speed_east,2)+Math.pow(msgPose.speed_north,2)))+"");
            tvVerticalSpeed.setText(msgPose.climbRate + "");
            tvHeight.setText(msgPose.relaAlt + "");
        } else if(event.getData() instanceof MsgGPSData){
            MsgGPSData msgGPSData = (MsgGPSData) event.getData();
            tvGpsStar.setText(msgGPSData.sat_Num + "");

            // background reflects the GPS state level
            if(msgGPSData.state == 0){
                // A state outside 0 to 3 matches no branch and leaves the previous background in
                // place.
                tvGpsStar.setBackgroundResource(R.drawable.bg_gps_lv0);
            } else if(msgGPSData.state == 1){
                tvGpsStar.setBackgroundResource(R.drawable.bg_gps_lv1);
            } else if(msgGPSData.state == 2){
                tvGpsStar.setBackgroundResource(R.drawable.bg_gps_lv2);
            } else if(msgGPSData.state == 3){
                tvGpsStar.setBackgroundResource(R.drawable.bg_gps_lv3);
            }

        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops event delivery before ButterKnife.reset nulls the view fields that
        // onEventMainThread writes to.
        EventBus.getDefault().unregister(this);
        ButterKnife.reset(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


}
