/*
 * Deletes a list of attachments for one login by chaining RemoveAttachmentCmd subcommands inside a
 * BaseMailboxCommand. The constructor copies the ids into a private queue and schedules only the
 * first removal. Each finished RemoveAttachTask then takes the next id from that shared queue and
 * schedules it, so removals are added one at a time rather than all up front.
 */
package ru.pelraro.mailbox.cmd.attachments;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.RemoveAttachmentCmd;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AttachmentsRemover")
public class AttachmentsRemover extends BaseMailboxCommand {

    protected static final Log LOG = Log.getLog(AttachmentsRemover.class);
    
    private final String login; 
    /**
     * Ids not yet scheduled, taken from the head; it is a private copy, so polling never alters
     * the caller's list.
     */
    private final LinkedList<String> fileIds = new LinkedList<String>();

    protected AttachmentsRemover(Context context, MailboxContext mailboxContext, String login, List<String> fileIds) {
        super(context, mailboxContext);
        this.login = login;
        this.fileIds.addAll(fileIds);
        // On an empty input list poll returns null, so the first task is then built with a null
        // file id.
        String fileId = this.fileIds.poll();
        addCommand(new RemoveAttachTask(mContext, new RemoveAttachmentCmd.Params(getMailboxContext(), this.login, fileId)));
    }
        
    /**
     * Inner (non-static) class so that onDone can reach the outer queue, login and context to
     * schedule the next removal.
     */
    private class RemoveAttachTask extends RemoveAttachmentCmd {

        public RemoveAttachTask(Context context, RemoveAttachmentCmd.Params params){
            super(context, params);
        }
        
        @Override
        protected void onDone() {
            // On a failed status no new task is added, so any ids still in the queue are never
            // sent.
            if(statusOK()) {
                LOG.d("Attachment with id '" + ((RemoveAttachmentCmd.Params)getParams()).getFileId() + "' has been removed successfully");
                // Removals run one after another: queue the next one only after a success
                if(!AttachmentsRemover.this.fileIds.isEmpty()) {
                    String fileId = AttachmentsRemover.this.fileIds.poll();
                    AttachmentsRemover.this.addCommand(new RemoveAttachTask(AttachmentsRemover.this.mContext, 
                            new RemoveAttachmentCmd.Params(getMailboxContext(), AttachmentsRemover.this.login, 
                                    fileId)));
                }
            }
        }
        
    }

}
