package ru.pelraro.fragments.mailbox;

/**
 * The parts of the mail list whose content hashes are kept, so an update that changed neither is
 * not shown again.
 */
public enum MailListHash {
    MAIL,
    META_THREAD
}
