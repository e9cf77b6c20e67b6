/*
 * Answers "/folders/current_folder" with the id of the currently selected folder as an int
 * variable.
 */
package ru.pelraro.mailapp.markdown.resolvers;

import android.content.Context;
import android.support.annotation.Nullable;

import java.util.regex.Matcher;

import ru.pelraro.mailapp.markdown.variable.IntVariable;
import ru.pelraro.mailapp.markdown.variable.Variable;
import ru.pelraro.mailbox.content.impl.CommonDataManager;

public class CurrentFolderResolver extends BaseResolver {

    public CurrentFolderResolver(Context context) {
        super("/folders/current_folder", context);
    }

    @Nullable
    @Override
    protected Variable resolveMatch(Matcher matcher) {
        // The long id is narrowed to int, which keeps only its low 32 bits. Ids beyond the int
        // range would therefore change value.
        return new IntVariable((int) getCurrentFolderId(getContext()));
    }

    /**
     * This is protected, so a subclass can supply the folder id from another source.
     */
    protected long getCurrentFolderId(Context context) {
        return CommonDataManager.from(context).getCurrentFolderId();
    }
}
