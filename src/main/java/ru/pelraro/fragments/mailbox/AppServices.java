package ru.pelraro.fragments.mailbox;

import ru.pelraro.mailbox.content.EditorFactory;

/**
 * The thread-wide actions of the thread screen (its header and popup menu): they act on the
 * whole thread, as the thread list's edit mode does. The screen lists the thread's mails, not
 * threads, so the ids it hands over are the thread's own id and go to the thread editor as they
 * are.
 */
class AppServices extends ThreadsEditModeController {

    AppServices(MailsAbstractFragment fragment) {
        super(fragment);
    }

    @Override
    protected EditorFactory createEditorFactory(Comparable<?>[] threadIds) {
        String[] ids = new String[threadIds.length];
        for (int i = 0; i < threadIds.length; i++) {
            ids[i] = String.valueOf(threadIds[i]);
        }
        return new EditorFactory.ThreadEditorFactory(ids);
    }
}
