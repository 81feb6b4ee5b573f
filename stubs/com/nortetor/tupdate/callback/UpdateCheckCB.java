// Stand-in for the app-update service's client library: the callback of an update check.
package com.nortetor.tupdate.callback;

import com.nortetor.tupdate.model.Update;

public interface UpdateCheckCB {
    void onCheckStart();

    void hasUpdate(Update update);

    void noUpdate();

    void onCheckError(Throwable t);

    void onUserCancel();

    void onCheckIgnore(Update update);
}
