package ru.pelraro.fragments.adapter;

/**
 * One item of the attachment strip of the compose screen: an attached file or an attached money
 * transfer.
 */
public interface AdapterItem {
}
