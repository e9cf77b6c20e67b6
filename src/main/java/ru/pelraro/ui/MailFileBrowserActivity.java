package ru.pelraro.ui;

import ru.pelraro.filemanager.FileBrowserActivity;

/**
 * The file browser as the mail app opens it (attaching files, saving an attachment, picking a
 * notification sound): the library's browser declared in the app's manifest with the app's
 * file manager theme.
 */
public class MailFileBrowserActivity extends FileBrowserActivity {
}
