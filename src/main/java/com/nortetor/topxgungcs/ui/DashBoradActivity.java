package com.nortetor.topxgungcs.ui;

import android.os.Bundle;

import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.base.TXGBTBaseActivity;
import com.nortetor.topxgungcs.ui.fragment.InstrumentFragment;

/**
 * The dashboard: hosts InstrumentFragment, whose title bar's back closes this screen.
 */
public class DashBoradActivity extends TXGBTBaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dash_borad);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fl_content, new InstrumentFragment())
                    .commit();
        }
    }
}
