/*
 * Supplies sort keys for list entries. Entries in section 0 are keyed by the send date of the
 * message at index layer in the regular messages adapter, and every other section uses the parent
 * factory's key.
 */
package ru.pelraro.fragments.adapter;

import ru.pelraro.mailbox.content.MailMessage;

/**
 * Реализация фабрики сортировочных данных сообщений.
 */
public class MessageSortKeyFactory extends PlateValueFactory {

    @Override
    public ListItem<?> create(StrategyPositionConverter.DelegatingAdapter config, int layer, int section, Comparable position) {
        final ListItem<?> result;
        if (section == 0) {
            // The cast throws ClassCastException if the config holds any other adapter.
            final MailMessage message = ((RegularMailMessagesAdapter) config.getAdapter()).getItem(layer);
            result = new PanelHost<>(layer, section, position, message.getSendDate());
        } else {
            result = super.create(config, layer, section, position);
        }
        return result;
    }

}
