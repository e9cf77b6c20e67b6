/*
 * Runs an IMAP search as a chain of queued commands. The constructor turns the search into an IMAP
 * term. With no term it finishes at once with an empty result. With one folder it searches only
 * that folder; otherwise it queues a database load of all folders. The folder list is stored in
 * folders and read by onStoreReady, which queues a pre-search with the term and folders. The
 * pre-search's OK data is passed with the page values to the search command, whose OK result
 * becomes the final SearchResult.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;

import com.sun.mail.imap.IMAPStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.Nullable;

import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.SearchResult;
import ru.pelraro.mailbox.cmd.database.LoadFolders;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailboxContext;

class ImapSearchFlowCommand extends ImapCommandGroup {

    private final int pageNumber;
    private final int pageSize;
    private final MailboxSearch search;
    private final ImapSearchVisitor searchVisitor;
    /**
     * Set either in the constructor for a single folder or from the LoadFolders result.
     * onStoreReady reads it, so it relies on one of those having happened first.
     */
    private List<MailBoxFolder> folders;

    public ImapSearchFlowCommand(Context context, MailboxContext mailboxContext, int n, int m, MailboxSearch search) {
        super(context, mailboxContext);
        this.pageNumber = n;
        this.pageSize = m;
        this.searchVisitor = search.acceptVisitor(new ImapSearchVisitor());
        this.search = search;

        // A null term means the search has nothing the IMAP side can express.
        if(searchVisitor.getSearchTerm() != null) {
            if (searchVisitor.isSingleFolder()) {
                folders = Collections.singletonList(searchVisitor.getFolder());
            } else {
                // LoadFolders is added at the front so the folder list is filled before the
                // store-ready step reads it.
                addCommandAtFront(new LoadFolders(context, mailboxContext.getProfile().getLogin()));
            }
        } else {
            // Queued commands are dropped so no server work runs. The result is OK with an empty
            // list, a total of 0 and the original search.
            removeAllCommands();
            finishWith(new SearchResult(Collections.emptyList(), 0, search));
        }
    }

    @Nullable
    @Override
    protected <T> T onExecuteCommand(Command<?, T> command, CommandContext commandContext) {
        T result = super.onExecuteCommand(command, commandContext);
        if (command instanceof LoadFolders) {
            AsyncDbHandler.CommonResponse<MailBoxFolder, ?> folders = (AsyncDbHandler.CommonResponse<MailBoxFolder, ?>) result;
            // A null or empty folder list ends the flow with an ERROR status instead of searching
            // nothing.
            if(folders.getList() == null || folders.getList().isEmpty()) {
                finishWithStatus(new CommandStatus.ERROR<List<Long>>());
            } else {
                this.folders = filterFolders(folders.getList());
            }
        } else if(command instanceof ImapPreSearchCommand && result instanceof CommandStatus.OK) {
            List list = (List) ((CommandStatus.OK) result).getData();
            // The pre-search data list is passed as is, together with the page number and page
            // size from the constructor.
            ImapSearchCommand.SearchParams params = new ImapSearchCommand.SearchParams(pageNumber, pageSize, list);
            addCommand(new ImapSearchCommand(getContext(), params));
        } else if(command instanceof ImapSearchCommand && result instanceof CommandStatus.OK) {
            ImapSearchCommand.SearchData data = ((CommandStatus.OK<ImapSearchCommand.SearchData>) result).getData();
            int total = data.getTotal();
            finishWith(new SearchResult(data.getMessages(), total, search));
        }
        return result;
    }

    private void finishWith(SearchResult searchResult) {
        setResult(new CommandStatus.OK<SearchResult>(searchResult));
    }

    // leaves out the folders that are not searched
    private List<MailBoxFolder> filterFolders(List<MailBoxFolder> folders) {
        // Keeps the input order and compares ids as long values. Folders whose id is the spam,
        // trash or archive constant are dropped; all others are kept.
        List<MailBoxFolder> filteredFolders = new ArrayList<MailBoxFolder>(folders.size());
        for (MailBoxFolder folder : folders) {
            if (folder.getId().longValue() != MailBoxFolder.FOLDER_ID_SPAM
                    && folder.getId().longValue() != MailBoxFolder.FOLDER_ID_TRASH
                    && folder.getId().longValue() != MailBoxFolder.FOLDER_ID_ARCHIVE) {
                filteredFolders.add(folder);
            }
        }
        return filteredFolders;
    }

    @Override
    protected void onStoreReady(IMAPStore store) {
        super.onStoreReady(store);
        // Uses whatever folder list is current at this point, whether it was a single folder or
        // the filtered loaded list.
        ImapPreSearchCommand.Params params = new ImapPreSearchCommand.Params(searchVisitor.getSearchTerm(), folders);
        addCommand(new ImapPreSearchCommand(params, store));
    }
}
