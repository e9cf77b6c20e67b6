package ru.pelraro.config.mapper;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailapp.AuthInfo;
import ru.pelraro.mailbox.content.Configuration;

/**
 * The mass-operation toolbar shown while the folder has unread mail ("has_unread_mail").
 */
public class MassOpConfigWithUnreadMapper {
    public Configuration.MassOperationToolBarConfiguration map(AuthInfo.SettingsInfo.MassOperations.Actions actions) {
        AuthInfo.SettingsInfo.MassOperations.Actions.UnreadActions unread = actions.getHasUnreadMail();
        return toToolBarConfiguration(unread.getMain(), unread.getOverflow());
    }

    static Configuration.MassOperationToolBarConfiguration toToolBarConfiguration(String main, List<String> overflow) {
        List<Configuration.MassOperation> operations = new ArrayList<>();
        for (String operation : overflow) {
            operations.add(Configuration.MassOperation.from(operation));
        }
        return new Configuration.MassOperationToolBarConfiguration(Configuration.MassOperation.from(main), operations);
    }
}
