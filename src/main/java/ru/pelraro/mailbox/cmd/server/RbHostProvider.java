/*
 * Host provider fixed to the rb_default_scheme and rb_default_host resources. On top of the base
 * parameters it adds current=google and the first-run type, and it leaves out the idfa.
 */
package ru.pelraro.mailbox.cmd.server;

import android.content.Context;
import android.net.Uri;

import com.my.mail.R;

import ru.pelraro.FirstRunTypeProvider;

public class RbHostProvider extends PreferenceHostProvider {

    public RbHostProvider(Context context, String key) {
        super(context, key, R.string.rb_default_scheme, R.string.rb_default_host);
    }

    public RbHostProvider(Context context, String key, DefaultParamsPolicy policy) {
        super(context, key, R.string.rb_default_scheme, R.string.rb_default_host, null, policy);
    }

    @Override
    protected void appendParams(Uri.Builder builder) {
        super.appendParams(builder);
        // Both constructors pass null params, so the base adds no current or first from a bundle
        // and these values are the only ones.
        builder.appendQueryParameter("current", "google")
                .appendQueryParameter("first", FirstRunTypeProvider.from(getContext()).getFirstRunType());
    }

    /**
     * do not send idfa for rb server
     *
     * @param builder url builder
     */
    @Override
    protected void appendIdfa(Uri.Builder builder) {

    }
}
