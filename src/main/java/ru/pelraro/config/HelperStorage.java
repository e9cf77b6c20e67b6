/*
 * Reads and updates helper state by helper id for the current mailbox.
 */
package ru.pelraro.config;

import ru.pelraro.helpers.HelperCondition;
import ru.pelraro.helpers.HelperStatus;

public interface HelperStorage {

    HelperStatus getHelper(int helperId);

    void setHelper(HelperCondition helperCondition);

}
