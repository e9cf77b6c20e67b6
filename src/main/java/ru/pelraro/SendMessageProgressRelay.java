/*
 * Relays send-message progress to at most one listener and remembers the latest non-null progress,
 * so a listener attached later is brought up to date at once.
 */
package ru.pelraro;

import android.support.annotation.Nullable;

import ru.pelraro.mailbox.cmd.ProgressObserver;
import ru.pelraro.mailbox.content.SendMessageProgressDetachableStatus;

public class SendMessageProgressRelay implements ProgressObserver {

	@Nullable
	private transient ProgressObserver<SendMessageProgressDetachableStatus> progressListener;
	@Nullable
	private transient SendMessageProgressDetachableStatus lastProgress;

	@Override
	public void updateProgress(Object progress) {
		// Unchecked cast: any progress object that is not a SendMessageProgressDetachableStatus
		// throws ClassCastException here.
		publishProgress((SendMessageProgressDetachableStatus) progress);
	}

	public void setProgressListener(ProgressObserver<SendMessageProgressDetachableStatus> progressListener) {
		this.progressListener = progressListener;
		if (lastProgress != null) {
			// Replays the cached progress at once, so the listener must be non-null whenever a
			// progress is cached.
			this.progressListener.updateProgress(lastProgress);
		}
	}

	public void removeProgressListener(ProgressObserver<SendMessageProgressDetachableStatus> progressListener) {
		// An identity check, so removing an older listener does not detach a newer one set since.
		if (this.progressListener == progressListener) {
			this.progressListener = null;
		}
	}

	public void publishProgress(SendMessageProgressDetachableStatus progress) {
		// A null progress is still forwarded but does not clear the cache; clearLastProgress does
		// that.
		if (progress != null) {
			lastProgress = progress;
		}
		if (progressListener != null) {
			progressListener.updateProgress(progress);
		}
	}

	public void clearLastProgress() {
		lastProgress = null;
	}
}
