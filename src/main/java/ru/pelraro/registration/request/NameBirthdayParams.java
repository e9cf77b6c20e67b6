/*
 * Collects the name and birthday from the account data when constructed, so later edits of the
 * data do not change what an instance sends.
 */
package ru.pelraro.registration.request;

import java.util.Calendar;

import ru.pelraro.mailbox.cmd.server.HttpMethod;
import ru.pelraro.mailbox.cmd.server.Param;
import ru.pelraro.registration.ui.AccountData;

/**
 * The name and birthday fields every registration request sends: "name.first", "name.last" and
 * "birthday" (yyyy-MM-dd, none when not given).
 */
public class NameBirthdayParams {

    @Param(method = HttpMethod.POST, name = "name.first")
    private final String mFirstName;
    @Param(method = HttpMethod.POST, name = "name.last")
    private final String mLastName;
    @Param(method = HttpMethod.POST, name = "birthday")
    private final String mBirthday;

    public NameBirthdayParams(AccountData data) {
        mFirstName = data.getFirstName();
        mLastName = data.getLastName();
        Calendar birthday = data.getBirthday();
        // Calendar months count from 0, hence the +1: 5 March 1990 has MONTH 2 and gives
        // "1990-03-05". The US locale keeps the digits ASCII whatever the device's locale.
        mBirthday = birthday == null ? null : String.format(java.util.Locale.US, "%04d-%02d-%02d",
                birthday.get(Calendar.YEAR), birthday.get(Calendar.MONTH) + 1, birthday.get(Calendar.DAY_OF_MONTH));
    }
}
