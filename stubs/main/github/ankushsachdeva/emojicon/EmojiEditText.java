// Part of the stand-in for the emojicon library (com.github.ankushsachdeva:emojicon, JitPack only,
// and called here by the obfuscated names of a shrunk build). The edit text emoji are typed into: a
// plain EditText here.
package github.ankushsachdeva.emojicon;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

public class EmojiEditText extends EditText {

    public EmojiEditText(Context context) {
        super(context);
    }

    public EmojiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the context listener; the stand-in draws no emoji images, so it is not called. */
    public void a(ContextListener listener) {
    }
}
