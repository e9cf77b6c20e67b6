package ru.pelraro.share.attach;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.share.NewMailParameters;

/**
 * Makes attachment entries for the compose screen from the files the app's own pickers return
 * (paths) and from the cloud app's result (content uris).
 */
public final class AttachmentEntriesFactory {

    private AttachmentEntriesFactory() {
    }

    public static List<MailAttacheEntry> fromPathList(List<String> paths) {
        return fromPaths(paths);
    }

    public static List<MailAttacheEntry> fromPathSet(Set<String> paths) {
        return fromPaths(paths);
    }

    /**
     * Entries for the paths that are not attached yet: a path already among the attachments is
     * skipped, so attaching the same file twice adds it once.
     */
    public static List<MailAttacheEntry> fromNewPaths(List<String> paths, List<MailAttacheEntry> attached) {
        Set<String> attachedPaths = new HashSet<>();
        for (MailAttacheEntry entry : attached) {
            attachedPaths.add(entry.getFilePath());
        }
        List<String> newPaths = new ArrayList<>();
        for (String path : paths) {
            if (!attachedPaths.contains(new File(path).getAbsolutePath())) {
                newPaths.add(path);
            }
        }
        return fromPaths(newPaths);
    }

    /**
     * The files picked in the cloud app: each content uri of the result (its data, or each item of
     * its clip data) read as a shared file.
     */
    public static List<MailAttacheEntry> fromCloudResult(Context context, Intent data) {
        List<MailAttacheEntry> entries = new ArrayList<>();
        if (data == null) {
            return entries;
        }
        NewMailParameters parameters = IntentAttachmentsReader.from(context).read(data);
        if (parameters != null) {
            entries.addAll(parameters.getAttachments());
        }
        return entries;
    }

    private static List<MailAttacheEntry> fromPaths(Collection<String> paths) {
        List<MailAttacheEntry> entries = new ArrayList<>();
        if (paths == null) {
            return entries;
        }
        for (String path : paths) {
            File file = new File(path);
            entries.add(new MailAttacheEntryLocalFile(file.length(), file.getName(), file.getAbsolutePath(),
                    Uri.fromFile(file).toString(), null));
        }
        return entries;
    }
}
