/*
 * Stores a bitmap in the bitmap cache for one image request, together with an optional file, by
 * calling putBitmap with the Android context on the "CACHE_IO" executor. It returns null.
 * StoreParams bundles the request info, the drawable, the file and the cache, and equality covers
 * all four.
 */
package ru.pelraro.mailbox.cmd.cache;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.File;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.util.bitmapfun.upgrade.BitmapCache;
import ru.pelraro.util.bitmapfun.upgrade.ImageRequest;

public class StoreBitmap extends Command {
	public static class StoreParams {
		private final ImageRequest info;
		private final BitmapDrawable bitmap;
		private final File file;
		private final BitmapCache cache;

		/**
		 * The storage argument is kept in the cache field that store later reads.
		 */
		public StoreParams(@NonNull ImageRequest info, @NonNull BitmapDrawable bitmap, File file, @NonNull BitmapCache storage) {
			this.info = info;
			this.bitmap = bitmap;
			this.file = file;
			this.cache = storage;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			StoreParams that = (StoreParams) o;

			if (!info.equals(that.info)) return false;
			if (!bitmap.equals(that.bitmap)) return false;
			if (file != null ? !file.equals(that.file) : that.file != null) return false;
			return cache.equals(that.cache);

		}

		@Override
		public int hashCode() {
			// The fields are folded with multiplier 31 in the same order equals checks them, and a
			// null file contributes 0.
			int result = info.hashCode();
			result = 31 * result + bitmap.hashCode();
			result = 31 * result + (file != null ? file.hashCode() : 0);
			result = 31 * result + cache.hashCode();
			return result;
		}
	}

	private final Context context;

	public StoreBitmap(Context context, StoreParams params) {
		super(params);
		this.context = context;
	}

	@Nullable
	@Override
	protected Object onExecute(CommandContext context) {
		return store(context);
	}

	@NonNull
	@Override
	protected CommandExecutor selectCodeExecutor(CommandContext context) {
		return context.getSingleCommandExecutor("CACHE_IO");
	}

	@Nullable
	protected Void store(CommandContext context) {
		((StoreParams) getParams()).cache.putBitmap(((StoreParams) getParams()).info, ((StoreParams) getParams()).bitmap, this.context, ((StoreParams) getParams()).file);
		// Any exception from putBitmap propagates; only a successful put reaches this null result.
		return null;
	}

}
