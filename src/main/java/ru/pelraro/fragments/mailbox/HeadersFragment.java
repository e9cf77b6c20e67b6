/*
 * Abstract undo-handling fragment whose subclasses supply a headers receiver of type T.
 */
package ru.pelraro.fragments.mailbox;

public abstract class HeadersFragment<T extends HeadersEvent.HeadersReceiver<?>> extends AbstractUndoHandlerFragment {


    public abstract T getHeadersEvent();

}
