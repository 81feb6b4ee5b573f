/*
 * Shows a title bar with a back button, a title, a second title naming the chosen
 * flight-controller type and a connection icon. Construction inflates the layout, binds the fields
 * through ButterKnife and sets the initial text and icon from TXGCache and TXGLinkManager. While
 * attached to a window the view is registered on the default EventBus, and its onEventMainThread
 * handlers keep the icon and the second title current. Tapping the title area opens a popup
 * listing every FlightControllerType. Picking one saves its name to the cache and, after 500 ms,
 * posts an event that this bar also receives.
 */
package com.nortetor.topxgungcs.ui.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.ListViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.nortetor.gcssdk.event.ClientConnectionFail;
import com.nortetor.gcssdk.event.ClientConnectionSuccess;
import com.nortetor.gcssdk.service.TXGLinkManager;
import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.config.TXGCache;
import com.nortetor.topxgungcs.event.FlightControllerType;
import com.nortetor.topxgungcs.event.FlightControllerTypeEvent;
import com.nortetor.topxgungcs.event.ScanEvent;
import com.nortetor.topxgungcs.utils.DisplayUtil;

import de.greenrobot.event.EventBus;

public class TitleBar extends RelativeLayout {

    @InjectView(R.id.iv_back)
    ImageView ivBack;
    @InjectView(R.id.tv_title)
    TextView tvTitle;
    @InjectView(R.id.tv_title_second)
    TextView tvTitleSecond;
    @InjectView(R.id.rl_title_content)
    RelativeLayout rlTitleContent;
    @InjectView(R.id.iv_connection_status)
    ImageView ivConnectionStatus;

    private CharSequence title;
    /**
     * Name of the selected type. It is read from the cache at startup and replaced on each
     * FlightControllerTypeEvent, and the popup adapter compares rows against it to pick their
     * colour.
     */
    private String curFlightControllerType;

    public TitleBar(Context context) {
        super(context);
        init();
    }

    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
        initAttributeSet(attrs);
    }

    public TitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
        initAttributeSet(attrs);
    }

    private void initAttributeSet(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.TitleBar);
        // Reads the first attribute of the TitleBar styleable. An empty or missing title leaves
        // the layout's own text in place.
        title = array.getText(0);
        if (!TextUtils.isEmpty(title)) {
            setTitlte(title);
        }
        // The TypedArray must be recycled after reading.
        array.recycle();
    }

    private void init() {
        inflate(getContext(), R.layout.layout_titlebar, this);
        // Must run before initView, because initView uses the injected fields.
        ButterKnife.inject(this);
        initView();
    }

    private void initView() {
        curFlightControllerType = TXGCache.getFlightControllerType();
        if (!TextUtils.isEmpty(curFlightControllerType)) {
            tvTitleSecond.setText(curFlightControllerType);
        } else {
            tvTitleSecond.setText(R.string.select_flight_controller_type);
        }
        // A tap only posts a ScanEvent for another listener to handle. The icon is enabled only
        // while disconnected, so taps have an effect only in the unlinked state.
        ivConnectionStatus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                EventBus.getDefault().post(new ScanEvent());
            }
        });
        // This sets only the initial state. Later changes arrive as ClientConnectionSuccess and
        // ClientConnectionFail events.
        if(TXGLinkManager.getIntance().isConected()){
            ivConnectionStatus.setImageResource(R.drawable.ic_insert_link);
            ivConnectionStatus.setEnabled(false);
        }else{
            ivConnectionStatus.setImageResource(R.drawable.ic_insert_unlink);
            ivConnectionStatus.setEnabled(true);
        }
        rlTitleContent.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showFlightControllerTypePopup();
            }
        });
    }

    private void showFlightControllerTypePopup() {
        // The host context must be an Activity, or this cast throws. Its window is dimmed to 0.7
        // here and brought back to 1.0 by the dismiss listener.
        setWindowBackgroundAlpha((Activity) getContext(), 0.7f);
        View contentView = LayoutInflater.from(getContext()).inflate(
                R.layout.view_flight_controller_type_pop, null);
        final ListViewCompat listViewCompat = (ListViewCompat) contentView.findViewById(R.id.lv_type_list);
        listViewCompat.setAdapter(new FCTypeAdapter());
        // The width is 260dp converted to pixels. The height wraps the list.
        final PopupWindow popupWindow = new PopupWindow(contentView, DisplayUtil.dip2px(getContext(), 260), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        listViewCompat.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing the popup runs the dismiss listener, which restores the window alpha
                // before the new type is applied.
                popupWindow.dismiss();
                final FlightControllerType flightControllerType = (FlightControllerType) listViewCompat.getAdapter().getItem(position);
                TXGCache.setFlightControllerType(flightControllerType.getName());
                final FlightControllerTypeEvent flightControllerTypeEvent = new FlightControllerTypeEvent();
                flightControllerTypeEvent.flightControllerType = flightControllerType;
                // The event is posted 500 ms later on the default EventBus. Every registered
                // subscriber, this bar included, updates then.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        EventBus.getDefault().post(flightControllerTypeEvent);
                    }
                }, 500);
            }
        });
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setWindowBackgroundAlpha((Activity) getContext(), 1.0f);
            }
        });
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // With outside touches enabled and a background drawable set, tapping outside the popup
        // dismisses it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        // centre the popup horizontally below the title bar
        int xPos = -popupWindow.getWidth() / 2 + getWidth() / 2;
        // For example, a 1080px bar and a 780px popup (260dp at density 3) give xPos = -390 + 540
        // = 150, which lines up the two centres.
        popupWindow.showAsDropDown(this, xPos, 0);
    }

    /**
     * Lists every FlightControllerType value in declaration order. Each row's id is its position,
     * and getItem returns the enum constant the click handler casts.
     */
    class FCTypeAdapter extends BaseAdapter {

        FlightControllerType[] flightControllerTypeList = FlightControllerType.values();

        public FCTypeAdapter() {
        }

        @Override
        public int getCount() {
            return flightControllerTypeList.length;
        }

        @Override
        public Object getItem(int position) {
            return flightControllerTypeList[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused, so each row's text and colour must be set again on every
            // call.
            if (convertView == null) {
                convertView = View.inflate(getContext(), R.layout.item_flight_controller_type_pop, null);
            }
            TextView nameTv = (TextView) convertView.findViewById(R.id.tv_name);
            ImageView view = (ImageView)convertView.findViewById(R.id.iv_checked);
            FlightControllerType flightControllerType = flightControllerTypeList[position];
            nameTv.setText(flightControllerType.getName());
            // Types are matched by name, the same string kept in TXGCache, so the current type
            // shows in the highlight colour.
            if(flightControllerType.getName().equals(curFlightControllerType)){
                nameTv.setTextColor(getResources().getColor(R.color.color_main));
            }else{
                nameTv.setTextColor(getResources().getColor(R.color.color_text_main));
            }
            return convertView;
        }
    }

    /**
     * Any alpha other than exactly 1 turns on FLAG_DIM_BEHIND, and 1 turns it off. The attributes
     * take effect only when written back with setAttributes.
     */
    public static void setWindowBackgroundAlpha(Activity activity, float bgAlpha) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = bgAlpha;
        if (bgAlpha == 1) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        activity.getWindow().setAttributes(lp);


    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregistering here pairs with the register in onAttachedToWindow, so a detached bar
        // receives no further events.
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    /**
     * EventBus calls these onEventMainThread handlers on the main thread, so they can update the
     * views directly.
     */
    public void onEventMainThread(ClientConnectionFail event){
        ivConnectionStatus.setImageResource(R.drawable.ic_insert_unlink);
        ivConnectionStatus.setEnabled(true);
    }

    public void onEventMainThread(ClientConnectionSuccess event){
        ivConnectionStatus.setImageResource(R.drawable.ic_insert_link);
        ivConnectionStatus.setEnabled(false);
    }

    /**
     * Updating curFlightControllerType makes the next popup highlight the newly chosen type.
     */
    public void onEventMainThread(FlightControllerTypeEvent event){
        curFlightControllerType = event.flightControllerType.getName();
        tvTitleSecond.setText(event.flightControllerType.getName());
    }

    public void setOnBackListener(OnClickListener onBackListener) {
        ivBack.setOnClickListener(onBackListener);
    }

    /**
     * Also called by initAttributeSet to apply a title given in XML.
     */
    public void setTitlte(CharSequence title) {
        tvTitle.setText(title);
    }

    public void setSecondTitle(String title) {
        tvTitleSecond.setText(title);
    }
}
