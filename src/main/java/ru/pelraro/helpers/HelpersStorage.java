/*
 * Persistent storage for helper states that returns commands to load or save the whole
 * login-to-status map.
 */
package ru.pelraro.helpers;

import android.util.SparseArray;

import java.util.Map;

import ru.pelraro.mailbox.cmd.Command;

public interface HelpersStorage {
    Command<String, Map<String, SparseArray<HelperStatus>>> loadHelpers();
    Command<?, Boolean> saveHelpers(Map<String, SparseArray<HelperStatus>> localInfo);
}
