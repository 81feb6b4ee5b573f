/*
 * Binds the five views of the turn setting screen to fields of the activity and clears them again.
 * inject looks each id up in the given source, casts the view to the field's type and stores it.
 * findRequiredView fails at once if the layout lacks an id.
 */
package com.nortetor.topxgungcs.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;
import com.nortetor.topxgungcs.ui.view.TitleBar;

public class TurnSettingActivity$$ViewInjector<T extends TurnSettingActivity> implements ButterKnife.Injector<T> {
    /**
     * The quoted text names the field in any error raised for that id.
     */
    @Override public void inject(final ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.title_bar, "field 'titleBar'");
        target.titleBar = finder.castView(view, R.id.title_bar, "field 'titleBar'");
        view = finder.findRequiredView(source, R.id.iv_coordinated_turn, "field 'mIvCoordinatedTurn'");
        target.mIvCoordinatedTurn = finder.castView(view, R.id.iv_coordinated_turn, "field 'mIvCoordinatedTurn'");
        view = finder.findRequiredView(source, R.id.rl_coordinated_turn, "field 'mRlCoordinatedTurn'");
        target.mRlCoordinatedTurn = finder.castView(view, R.id.rl_coordinated_turn, "field 'mRlCoordinatedTurn'");
        view = finder.findRequiredView(source, R.id.iv_spot_turn, "field 'mIvSpotTurn'");
        target.mIvSpotTurn = finder.castView(view, R.id.iv_spot_turn, "field 'mIvSpotTurn'");
        view = finder.findRequiredView(source, R.id.rl_spot_turn, "field 'mRlSpotTurn'");
        target.mRlSpotTurn = finder.castView(view, R.id.rl_spot_turn, "field 'mRlSpotTurn'");
    }

    /**
     * Drops all five view references, so the activity must not touch these fields after reset
     * until inject runs again.
     */
    @Override public void reset(T target) {
        target.titleBar = null;
        target.mIvCoordinatedTurn = null;
        target.mRlCoordinatedTurn = null;
        target.mIvSpotTurn = null;
        target.mRlSpotTurn = null;
    }
}
