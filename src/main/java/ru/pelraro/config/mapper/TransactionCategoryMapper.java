/*
 * Converts each alias with MailItemTransactionCategory.from into the array at the same index; an
 * empty list gives an empty array.
 */
package ru.pelraro.config.mapper;

import java.util.List;

import ru.pelraro.mailbox.content.MailItemTransactionCategory;

public class TransactionCategoryMapper {
    public MailItemTransactionCategory[] parseCategories(List<String> aliases) {
        MailItemTransactionCategory[] categories = new MailItemTransactionCategory[aliases.size()];
        for (int i = 0; i < aliases.size(); i++) {
            categories[i] = MailItemTransactionCategory.from(aliases.get(i));
        }
        return categories;
    }
}
