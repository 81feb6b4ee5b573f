package com.nortetor.topxgungcs.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.ui.view.TitleBar;

/**
 * The help page of one topic of the setting screens.
 */
public class HelpActivity extends TXGBTBaseActivity {

    private static final String EXTRA_TOPIC = "topic";

    public static void startHelpActivity(Context context, String topic) {
        Intent intent = new Intent(context, HelpActivity.class);
        intent.putExtra(EXTRA_TOPIC, topic);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setOnBackListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        TextView tvHelp = (TextView) findViewById(R.id.tv_help);
        tvHelp.setText(getHelpText(getIntent().getStringExtra(EXTRA_TOPIC)));
    }

    private static int getHelpText(String topic) {
        if ("ReturnHeight".equals(topic)) {
            return R.string.help_ReturnHeight;
        } else if ("WorkSpeed".equals(topic)) {
            return R.string.help_WorkSpeed;
        } else if ("AuxiliaryFixedHeightRadar".equals(topic)) {
            return R.string.help_AuxiliaryFixedHeightRadar;
        } else if ("LiquidLevelSensor".equals(topic)) {
            return R.string.help_LiquidLevelSensor;
        } else if ("SpraySpeed".equals(topic)) {
            return R.string.help_SpraySpeed;
        } else if ("MinSpraySpeed".equals(topic)) {
            return R.string.help_MinSpraySpeed;
        } else if ("ControllerAdjust".equals(topic)) {
            return R.string.help_ControllerAdjust;
        }
        return R.string.help_none;
    }
}
