package ru.pelraro.config.mapper;

import ru.pelraro.mailapp.AuthInfo;
import ru.pelraro.mailbox.content.Configuration;

/**
 * The mass-operation toolbar shown when the folder has no unread mail ("no_unread_mail").
 */
public class MassOpConfigWithoutUnreadMapper {
    public Configuration.MassOperationToolBarConfiguration map(AuthInfo.SettingsInfo.MassOperations.Actions actions) {
        AuthInfo.SettingsInfo.MassOperations.Actions.NoUnreadActions noUnread = actions.getNoUnreadMail();
        return MassOpConfigWithUnreadMapper.toToolBarConfiguration(noUnread.getMain(), noUnread.getOverflow());
    }
}
