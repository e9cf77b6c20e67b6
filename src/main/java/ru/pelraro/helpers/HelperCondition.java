/*
 * Describes one update to a helper's status: the helper id plus optional flags, where a null flag
 * means leave unchanged. The has methods report whether a flag was set, and
 * HelpersHolder.computeState reads them to decide what changes.
 */
package ru.pelraro.helpers;

/** Condition для обновления хелпера
 */
public class HelperCondition {
    private final int id;
    private Boolean enabledFlag;
    private Boolean showFlag;
    private Boolean closeFlag;


    public HelperCondition(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public boolean hasEnabled() {
        return enabledFlag != null;
    }

    /**
     * Unboxes the flag, so it throws NullPointerException unless hasEnabled is true.
     */
    public boolean isEnabled() {
        return enabledFlag;
    }

    public boolean hasShowOrClose() {
        return hasShow() || hasClose();
    }

    public boolean hasShow() {
        return showFlag != null;
    }

    public boolean isShow() {
        return showFlag;
    }

    public boolean hasClose() {
        return closeFlag != null;
    }

    public boolean isClose() {
        return closeFlag;
    }

    public HelperCondition setEnabled(boolean enabled) {
        enabledFlag = enabled;
        return this;
    }

    public HelperCondition setShown() {
        showFlag = true;
        return this;
    }
}
