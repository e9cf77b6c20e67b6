package ru.pelraro.mailbox.content;

import android.text.TextUtils;

import org.apache.commons.collections4.Predicate;

/**
 * Keeps the distributors that can be recognised: those with a name and at least one variable.
 * A distributor without variables would match any device.
 */
public class DistributorPredicate implements Predicate<Distributor> {

    @Override
    public boolean evaluate(Distributor distributor) {
        return distributor != null && !TextUtils.isEmpty(distributor.getName()) && !distributor.getVariablies().isEmpty();
    }
}
