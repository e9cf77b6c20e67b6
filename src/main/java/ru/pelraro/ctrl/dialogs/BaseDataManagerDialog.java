/*
 * Abstract dialog base that obtains a CommonDataManager from the activity each time the fragment
 * attaches.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;

import ru.pelraro.mailbox.content.impl.CommonDataManager;

public abstract class BaseDataManagerDialog extends AbstractAccessDialogFragment {
    private CommonDataManager dataManager;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Looked up again on every attach, so it comes from the activity currently hosting the
        // fragment.
        dataManager = CommonDataManager.from(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
