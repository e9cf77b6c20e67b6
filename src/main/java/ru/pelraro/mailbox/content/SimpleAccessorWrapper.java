package ru.pelraro.mailbox.content;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the wrapped accessor's actions on the main thread, where the hosts' screens and dialogs
 * live; a call from another thread is posted there.
 */
public class SimpleAccessorWrapper extends SimpleAccessor {

    private final SimpleAccessor mAccessor;
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public SimpleAccessorWrapper(SimpleAccessor accessor) {
        super(accessor.getErrorDelegate(), accessor.getDataManager());
        mAccessor = accessor;
    }

    @Override
    protected void access(final AccessibilityAction action, final AccessCallBackHolder holder) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            mAccessor.access(action, holder);
        } else {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mAccessor.access(action, holder);
                }
            });
        }
    }
}
