/*
 * Warms the avatar cache for the people on one message: first the sender, then every To and CC
 * address. Each is requested through the image loader's per-address facade. The command runs on
 * the executor named FILE_IO and returns OK once the requests have been issued; that status does
 * not depend on what the loader calls return.
 */
package ru.pelraro.mailbox.cmd.prefetch;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import ru.pelraro.ImageLoader;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.util.bitmapfun.upgrade.ImageLoaderFacade;
import ru.pelraro.util.log.Log;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.utils.address.ParsedAddress;

public class AvatarLoadCommand extends Command {

    private static final Log log = Log.getLog(AvatarLoadCommand.class);

    private Context context;

    @Override
    protected Object onExecute(CommandContext context) {
        return loadAvatars(context);
    }

    public AvatarLoadCommand(Context context, AvatarLoadParams params) {
        super(params);
        this.context = context;
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
        // Routes execution to the single-command executor that the command context holds under the
        // key FILE_IO.
        return commandContext.getSingleCommandExecutor("FILE_IO");
    }

    protected CommandStatus loadAvatars(CommandContext context) {
        MailMessageContent message = ((AvatarLoadParams) getParams()).getContent();
        ImageLoader loader = ImageLoader.getInstance(this.context);
        // The sender's facade is keyed by getFrom, while the display name comes from the first
        // entry parsed out of getFromFull.
        ImageLoaderFacade senderFacade = loader.getFacade(message.getFrom());
        log.d("load avatars for message with id = " + message.getId());
        senderFacade.getAvatarDrawable(getFirstAddressName(message.getFromFull()), this.context);
        loadAddressAvatars(message.getTo(), loader);
        loadAddressAvatars(message.getCC(), loader);
        // OK is returned after the requests are made; the drawables they return are not used here.
        return new CommandStatus.OK<Void>();
    }

    /**
     * Returns the first parsed entry's name, or an empty string when the input is null or parses
     * to no entries; for a header holding two addresses, only the first one's name is used.
     */
    private String getFirstAddressName(String addresses) {
        if (addresses == null) {
            return "";
        } else {
            ParsedAddress[] parsedAddresses = AddressParser.parse(addresses);
            return parsedAddresses.length > 0 ? parsedAddresses[0].getName() : "";
        }
    }

    /**
     * Null input is skipped; otherwise each parsed entry gets one avatar request, keyed by its
     * email and labelled with its name, in parse order.
     */
    private void loadAddressAvatars(String addresses, ImageLoader loader) {
        if (addresses != null) {
            ParsedAddress[] parsedAddresses = AddressParser.parse(addresses);
            for (int i = 0; i < parsedAddresses.length; i++) {
                String displayName = parsedAddresses[i].getName();
                loader.getFacade(parsedAddresses[i].getEmail()).getAvatarDrawable(displayName, this.context);
            }
        }
    }

    /**
     * Wraps the message whose addresses are loaded; equality and hash depend only on that message,
     * so two params with equal content, or both with null, compare equal.
     */
    public static class AvatarLoadParams {
        private final MailMessageContent content;

        public AvatarLoadParams(@Nullable MailMessageContent content) {
            this.content = content;
        }

        public MailMessageContent getContent() {
            return content;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            AvatarLoadParams that = (AvatarLoadParams) o;

            return !(content != null ? !content.equals(that.content) : that.content != null);

        }

        @Override
        public int hashCode() {
            return content != null ? content.hashCode() : 0;
        }
    }
}
