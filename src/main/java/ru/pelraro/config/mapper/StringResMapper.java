/*
 * Flattens account items into StringResEntry records. Each field of an accepted item becomes one
 * entry that carries the field's key and value plus the item's domain, provider, restore URL and
 * URL.
 */
package ru.pelraro.config.mapper;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailapp.AuthInfo.StringRes.AccountItem;
import ru.pelraro.mailapp.AuthInfo.StringRes.AccountItem.AccountItemField;
import ru.pelraro.mailbox.content.StringResEntry;

public class StringResMapper {
    public Collection<StringResEntry> toStringResEntries(List<AccountItem> accountItems) {
        ArrayList<StringResEntry> resEntries = new ArrayList<>();
        for (AccountItem accountItem : accountItems) {
            String url = accountItem.getUrl();
            String domainName = accountItem.getDomainName();
            String providerName = accountItem.getProviderName();
            String passwordRestoreUrl = accountItem.getPasswordRestoreUrl();
            // Items with a domain name are only taken when it is four characters long.
            if (TextUtils.isEmpty(domainName) || domainName.length() == 4) {
                for (AccountItemField field : accountItem.getFields()) {
                    resEntries.add(new StringResEntry(field.getKey(), field.getValue(), domainName, providerName, passwordRestoreUrl, url));
                }
            }
        }
        return resEntries;
    }
}
