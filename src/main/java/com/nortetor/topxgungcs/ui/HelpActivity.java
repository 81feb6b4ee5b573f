package com.nortetor.topxgungcs.ui;

import android.app.Activity;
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
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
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
        if (topic == null) {
            return R.string.help_none;
        }
        switch (topic) {
            case "ReturnHeight":
                return R.string.help_ReturnHeight;
            case "WorkSpeed":
                return R.string.help_WorkSpeed;
            case "AuxiliaryFixedHeightRadar":
                return R.string.help_AuxiliaryFixedHeightRadar;
            case "LiquidLevelSensor":
                return R.string.help_LiquidLevelSensor;
            case "SpraySpeed":
                return R.string.help_SpraySpeed;
            case "MinSpraySpeed":
                return R.string.help_MinSpraySpeed;
            case "ControllerAdjust":
                return R.string.help_ControllerAdjust;
            default:
                return R.string.help_none;
        }
    }
}
