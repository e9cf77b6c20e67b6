package ru.pelraro.fragments.mailbox;

import android.content.Context;

import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegateFactory;
import ru.pelraro.mailbox.content.BaseAccessEvent;

/**
 * An access event of a presenter: it runs in the presenter's fragment, its refusals go to the
 * presenter's error delegate, and the fragment stops keeping it once it is done.
 *
 * @param <V> the view the presenter shows things in
 * @param <P> the fragment presenter that hosts the event
 * @param <A> the presenter
 */
public abstract class BasePresenterEvent<V extends Presenter.ViewHost, P extends FragmentPresenter<?>,
        A extends Presenter & AccessibilityErrorDelegateFactory> extends BaseAccessEvent<A> {

    private static final long serialVersionUID = -5024471530120927719L;

    protected BasePresenterEvent(A presenter) {
        super(presenter);
    }

    @Override
    protected Context getHostContext(A presenter) {
        return ((FragmentPresenter<?>) presenter.getFilePickerHost()).getContext();
    }

    @Override
    protected AccessibilityErrorDelegate getErrorDelegate() {
        A presenter = getFragment();
        return presenter == null ? null : presenter.createDelegate();
    }

    @Override
    public void onEventComplete() {
        A presenter = getFragment();
        if (presenter != null) {
            presenter.getFilePickerHost().removeDetachable(this);
        }
    }
}
