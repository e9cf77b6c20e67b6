package ru.pelraro.fragments.adapter;

/**
 * An item of an attachments strip: a file or a money transfer.
 */
public interface AdapterItem {
}
