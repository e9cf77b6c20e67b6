/*
 * Walks the folder tree of a connected IMAP store depth-first and turns every readable folder into
 * a MailBoxFolder in one flat list, with each parent placed before its children. Each folder's id
 * is taken from the cache first, then from IMAP special-use attributes, then from the name
 * registry in folderIds; a folder named INBOX in any case gets 0. Message counters are read unless
 * the strategy is SKIP_COUNTERS. After execution, MissingFolderChecker looks for the inbox, spam,
 * sent, drafts and trash ids in the result. A tracker event with the account domain and the
 * missing ids is sent when any are absent and the context is not AnalyticsExempt.
 */
package ru.pelraro.mailbox.cmd.imap;

import android.content.Context;
import android.text.TextUtils;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.Folder;
import javax.mail.MessagingException;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsExempt;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "ImapLoadFoldersCommand")
class ImapLoadFoldersCommand extends ImapCommand {

    private static final Log LOG = Log.getLog(ImapLoadFoldersCommand.class);

    /**
     * Name registry filled by registerDefaultIds and read through idForName as the last fallback
     * in resolveFolderId.
     */
    private final PanelHost folderIds = new PanelHost();
    private final Context context;
    private final FolderIdCache idCache;
    /**
     * With SKIP_COUNTERS, buildFolder never sets the message or unread counts.
     */
    private final RequestStrategy strategy;

    @Override
    protected Object execute(IMAPStore store) throws MessagingException, IOException, CancelledException {
        return loadFolders(store);
    }

    public ImapLoadFoldersCommand(Context context, FolderIdCache idCache, String container, IMAPStore store, RequestStrategy strategy) {
        super(container, store);
        this.context = context;
        this.idCache = idCache;
        this.strategy = strategy;
    }

    public ImapLoadFoldersCommand(Context context, FolderIdCache idCache, String container, IMAPStore store) {
        // Uses the DEFAULT strategy, which reads counters for every folder that holds messages.
        this(context, idCache, container, store, RequestStrategy.DEFAULT);
    }

    protected List<MailBoxFolder> loadFolders(IMAPStore store) throws MessagingException, CancelledException {
        // Must run before the walk, because resolveFolderId falls back to folderIds for folders
        // that neither the cache nor the attributes resolve.
        registerDefaultIds();
        List<MailBoxFolder> folders = new ArrayList<MailBoxFolder>();
        // Starts at the store's root folder with a null parent, so top-level folders are not
        // marked as subfolders.
        collectFolders(folders, idCache, (IMAPFolder) store.getDefaultFolder(), null);
        return folders;
    }

    private void registerDefaultIds() {
        folderIds.register(MailBoxFolder.FOLDER_ID_ARCHIVE, MailBoxFolder.FOLDER_ID_TRASH, MailBoxFolder.FOLDER_ID_INBOX, MailBoxFolder.FOLDER_ID_SENT, MailBoxFolder.FOLDER_ID_DRAFTS, MailBoxFolder.FOLDER_ID_SPAM);
    }

    /**
     * Lists the direct children of folder, appends each one and then recurses into it before
     * moving on to the next sibling. The list therefore ends up in pre-order: for A containing x
     * and y, followed by B, the order is A, A/x, A/y, B. A MessagingException for one folder is
     * logged and the loop continues with the next sibling. CancelledException is not caught and
     * ends the whole walk.
     */
    private void collectFolders(List<MailBoxFolder> where, FolderIdCache cache, IMAPFolder folder, MailBoxFolder parent) throws MessagingException, CancelledException {
        throwIfCancelled();
        Folder[] folders = folder.list();
        for (Folder f : folders) {
            IMAPFolder ef = (IMAPFolder) f;
            throwIfCancelled();
            try {
                MailBoxFolder cf = buildFolder(cache, ef);
                // The index is the folder's position in the flat list, read before the add, so the
                // first folder gets 0.
                cf.setIndex(where.size());
                where.add(cf);
                collectChildren(where, cache, ef, cf);
                // Parent links are set after the recursion has returned; folders directly under
                // the root have a null parent and are left unmarked.
                if (parent != null) {
                    cf.setSubFolder(true);
                    cf.setParentId(parent.getId());
                }
            } catch (MessagingException e) {
                LOG.w("Cannot read folder '" + ef.getFullName() + "'. Skipping.");
            }
        }
    }

    /**
     * Returns true only when the server explicitly sent \HasNoChildren. If the attribute is
     * absent, the folder is treated as possibly having children.
     */
    private boolean hasNoChildren(IMAPFolder folder) throws MessagingException {
        String[] attr = folder.getAttributes();
        boolean hasNoChildren = false;
        for (String s : attr) {
            if ("\\HasNoChildren".equals(s)) {
                hasNoChildren = true;
                break;
            }
        }
        return hasNoChildren;
    }

    private MailBoxFolder buildFolder(FolderIdCache cache, IMAPFolder fromFolder) throws MessagingException {
        MailBoxFolder mailBoxFolder = new MailBoxFolder();
        mailBoxFolder.setName(fromFolder.getName());
        String fullName = fromFolder.getFullName();
        // An empty or null full name falls back to the short name.
        mailBoxFolder.setFullName(TextUtils.isEmpty(fullName) ? mailBoxFolder.getName() : fullName);
        // The account name is the params object, which for this command is the container String
        // given to the constructor.
        mailBoxFolder.setAccountName((String) getParams());
        mailBoxFolder.setId(resolveFolderId(cache, fromFolder));
        mailBoxFolder.setAccessType(0);
        // Folders that can only hold other folders get 0/0 without asking the server. Under
        // SKIP_COUNTERS both counts keep whatever MailBoxFolder starts with.
        if (strategy != RequestStrategy.SKIP_COUNTERS) {
            if ((fromFolder.getType() & Folder.HOLDS_MESSAGES) != 0) {
                mailBoxFolder.setMessagesCount(fromFolder.getMessageCount());
                mailBoxFolder.setUnreadMessagesCount(fromFolder.getUnreadMessageCount());
            } else {
                mailBoxFolder.setMessagesCount(0);
                mailBoxFolder.setUnreadMessagesCount(0);
            }
        }
        return mailBoxFolder;
    }

    private void collectChildren(List<MailBoxFolder> where, FolderIdCache cache, IMAPFolder folder, MailBoxFolder parent) throws MessagingException, CancelledException {
        // Recursion needs two conditions: the folder must be able to hold subfolders, and the
        // server must not have flagged \HasNoChildren. Otherwise the LIST request for a leaf
        // folder is skipped.
        if ((folder.getType() & Folder.HOLDS_FOLDERS) != 0) {
            if (!hasNoChildren(folder)) {
                collectFolders(where, cache, folder, parent);
            }
        }
    }

    /**
     * Each step runs only while the id is still -1. Take a folder "Sent Items" that is missing
     * from the cache: if it has the \Sent attribute it gets FOLDER_ID_SENT; without the attribute
     * it falls through to folderIds.idForName("Sent Items"). The INBOX check uses the short name,
     * ignores case, and bypasses the cache.
     */
    private long resolveFolderId(FolderIdCache cache, IMAPFolder folder) throws MessagingException {
        long mailFolderId;
        if ("INBOX".equalsIgnoreCase(folder.getName())) {
            mailFolderId = 0L;
        } else {
            mailFolderId = -1;
            // A null cache is allowed and skips straight to the attribute lookup.
            if (cache != null) {
                mailFolderId = cache.lookupId(folder.getFullName());
            }
            if (mailFolderId == -1) {
                mailFolderId = idFromAttributes(folder);
            }
            if (mailFolderId == -1) {
                mailFolderId = folderIds.idForName(folder.getName());
            }
        }
        return mailFolderId;
    }

    /**
     * Returns the id of the first recognised special-use attribute in server order, or -1 when
     * none match. Unrecognised attributes are ignored.
     */
    private long idFromAttributes(final IMAPFolder folder) throws MessagingException {
        long folderId = -1;
        for (String a : folder.getAttributes()) {
            switch (a) {
            case "\\Trash":
                folderId = MailBoxFolder.FOLDER_ID_TRASH;
                break;
            case "\\Sent":
                folderId = MailBoxFolder.FOLDER_ID_SENT;
                break;
            case "\\Drafts":
                folderId = MailBoxFolder.FOLDER_ID_DRAFTS;
                break;
            case "\\Spam":
                folderId = MailBoxFolder.FOLDER_ID_SPAM;
                break;
            case "\\Inbox":
                folderId = MailBoxFolder.FOLDER_ID_INBOX;
                break;
            }
            // Stops at the first match, so a folder with both \Trash and \Sent keeps whichever the
            // server listed first.
            if (folderId != -1) {
                break;
            }
        }
        return folderId;
    }

    public enum RequestStrategy {
        DEFAULT,
        SKIP_COUNTERS
    }

    public String getDomain() {
        return ((String) getParams()).split("@")[1];
    }

    public Context getContext() {
        return context;
    }

    @Override
    @Analytics
    protected void onExecutionComplete() {
        // joinMissingIds must run before isAllPresent, because it is the call that sets the
        // checker's hasMissing flag.
        super.onExecutionComplete();
        Context context = getContext();
        Map<String, String> errorParams = new LinkedHashMap<String, String>();
        errorParams.put("domain", String.valueOf(getDomain()));
        MissingFolderChecker checker = new MissingFolderChecker();
        // The Object cast picks the overload that treats the result as a CommandStatus. A non-OK
        // status yields null here, which String.valueOf records as "null".
        errorParams.put("folder", String.valueOf(checker.joinMissingIds((Object) getResult())));
        boolean isAllFolderPresent = checker.isAllPresent();
        if (!(context instanceof AnalyticsExempt) && !isAllFolderPresent) {
            AnalyticsTracker tracker = AnalyticsTracker.getTracker(context);
            tracker.track("IMAPmatchingError_Error", errorParams);
        }
    }

    /**
     * Stateful: isAllPresent reflects only the last joinMissingIds call, and a fresh checker
     * reports all present.
     */
    public static class MissingFolderChecker {

        private boolean hasMissing;

        public String joinMissingIds(Object result) {
            return joinMissingIds((CommandStatus<? extends List<MailBoxFolder>>) result);
        }

        /**
         * Only an OK status is inspected. Any other status clears hasMissing, so a failed load is
         * never reported as missing folders. For example, an OK list containing inbox, sent and
         * trash gives the spam and drafts ids joined with "," in that order.
         */
        public String joinMissingIds(CommandStatus<? extends List<MailBoxFolder>> result) {
            String missingIds = null;
            if (result instanceof CommandStatus.OK) {
                Set<Long> missingFolderIds = findMissingIds(result.getData());
                hasMissing = !missingFolderIds.isEmpty();
                missingIds = TextUtils.join(",", missingFolderIds);
            } else {
                hasMissing = false;
            }
            return missingIds;
        }

        private Set<Long> findMissingIds(List<MailBoxFolder> folders) {
            // The LinkedHashSet keeps this fixed order (inbox, spam, sent, drafts, trash) in the
            // joined string.
            Set<Long> shouldPresent = new LinkedHashSet<Long>(Arrays.asList(new Long[]{MailBoxFolder.FOLDER_ID_INBOX, MailBoxFolder.FOLDER_ID_SPAM, MailBoxFolder.FOLDER_ID_SENT, MailBoxFolder.FOLDER_ID_DRAFTS, MailBoxFolder.FOLDER_ID_TRASH}));
            for (MailBoxFolder folder : folders) {
                shouldPresent.remove(folder.getId());
            }
            return shouldPresent;
        }

        public boolean isAllPresent() {
            return !hasMissing;
        }
    }
}
