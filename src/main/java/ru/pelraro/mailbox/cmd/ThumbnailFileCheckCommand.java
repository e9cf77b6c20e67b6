/*
 * Checks, on the file I/O executor, which thumbnails in an index range point to files that are
 * missing or empty. Params hold the list plus a half-open range [start, end). The command walks
 * that range and returns the list positions whose file size is not positive.
 */
package ru.pelraro.mailbox.cmd;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.fragments.mailbox.newmail.filepicker.ThumbnailViewModel;
import ru.pelraro.utils.FileUtils;

public class ThumbnailFileCheckCommand extends Command {

    public static class Params {

        public static Params of(@NonNull List<ThumbnailViewModel> data) {
            return new Params(data);
        }

        private List<ThumbnailViewModel> thumbnails;

        /**
         * Defaults to 0, and end defaults to 0 too, so a Params built without setting a range
         * produces an empty result.
         */
        private int start;

        private int end;

        private Params(@NonNull List<ThumbnailViewModel> data) {
            thumbnails = data;
        }

        List<ThumbnailViewModel> getThumbnails() {
            return thumbnails;
        }

        int getStart() {
            return start;
        }

        int getEnd() {
            return end;
        }

        public Params setStart(int start) {
            this.start = start;
            return this;
        }

        public Params setEnd(int end) {
            this.end = end;
            return this;
        }

        /**
         * Selects one position: setRange(4) gives start 4 and end 5, so only index 4 is checked.
         */
        public Params setRange(int position) {
            start = position;
            end = position + 1;
            return this;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Params params = (Params) o;

            if (start != params.start) return false;
            if (end != params.end) return false;
            // The list is compared by its own equals, so two Params with equal thumbnail lists and
            // the same range match.
            return thumbnails != null ? thumbnails.equals(params.thumbnails) : params.thumbnails == null;
        }

        @Override
        public int hashCode() {
            int result = thumbnails != null ? thumbnails.hashCode() : 0;
            result = 31 * result + start;
            result = 31 * result + end;
            return result;
        }
    }

    public ThumbnailFileCheckCommand(Params params) {
        super(params);
    }

    @Nullable
    @Override
    protected Object onExecute(CommandContext context) {
        return findMissingIndexes(context);
    }

    @NonNull
    @Override
    protected CommandExecutor selectCodeExecutor(CommandContext context) {
        return context.getSingleCommandExecutor("FILE_IO");
    }

    @Nullable
    protected List<Integer> findMissingIndexes(CommandContext context) {
        List<Integer> result = new ArrayList<>();
        final List<ThumbnailViewModel> thumbnails = ((Params) getParams()).getThumbnails();

        // End is exclusive and must not exceed the list size, or get throws. The returned indexes
        // are absolute list positions, not offsets from start.
        for (int i = ((Params) getParams()).getStart(); i < ((Params) getParams()).getEnd(); i++) {

            if (!hasFileContent(thumbnails.get(i))) {
                result.add(i);
            }
        }

        return result;
    }

    private static boolean hasFileContent(ThumbnailViewModel model) {
        // Only a positive size counts as content, so an empty file is reported as missing.
        return FileUtils.getFileSize(model.getUri().getPath()) > 0;
    }
}
