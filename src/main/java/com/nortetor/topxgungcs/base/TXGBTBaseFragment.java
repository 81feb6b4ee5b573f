package com.nortetor.topxgungcs.base;

import android.support.v4.app.Fragment;

/**
 * Base of the app's fragments. It does not register with EventBus: a fragment that takes events
 * registers itself.
 */
public class TXGBTBaseFragment extends Fragment {
}
