package ru.pelraro.fragments.mailbox;

/**
 * What the folder drawer shows: the folders of the account, the account carousel and the
 * appwall sections.
 */
public interface FoldersView {
}
