/*
 * Binds the two views of UpdateFirmwareActivity by resource id. inject finds the update list and
 * the local-update button in the source through the Finder, casts each view and assigns it to the
 * target's package-visible field. reset sets both fields back to null.
 */
package com.nortetor.topxgungcs.ui;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.nortetor.topxgungcs.R;

public class UpdateFirmwareActivity$$ViewInjector<T extends UpdateFirmwareActivity> implements ButterKnife.Injector<T> {

    @Override
    public void inject(ButterKnife.Finder finder, final T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.lv_update_info, "field 'lvUpdateInfo'");
        target.lvUpdateInfo = finder.castView(view, R.id.lv_update_info, "field 'lvUpdateInfo'");

        view = finder.findRequiredView(source, R.id.au_btn_localupdate, "field 'localUpdateBtn'");
        target.localUpdateBtn = finder.castView(view, R.id.au_btn_localupdate, "field 'localUpdateBtn'");
    }

    @Override
    public void reset(T target) {
        target.lvUpdateInfo = null;
        target.localUpdateBtn = null;
    }
}
