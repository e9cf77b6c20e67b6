/*
 * Holds the settings for one send-status notification: flags, two resource ids, an error message
 * and a NotificationCompat.Builder. Values are set on the nested mutable builder and copied into
 * final fields when build() is called, so a built instance never changes its fields. Any field
 * left unset keeps the Java default: false, 0 or null.
 */
package ru.pelraro.mailapp.service.sendmessage;

import android.support.v4.app.NotificationCompat;

public class NotificationOptions {
	private final boolean draft;
	private final boolean noAuthError;
	private final boolean skippable;
	private final boolean retryable;
	private final int titleResId;
	private final int messageResId;
	private final String errorMessage;
	private final NotificationCompat.Builder builder;

	/**
	 * Package-private, so instances come only from build(). The fields are read once here, so
	 * changing the builder later does not change this instance, though the
	 * NotificationCompat.Builder reference still points to the same object.
	 */
	NotificationOptions(NotificationOptionsBuilder builder) {
		this.draft = builder.draft;
		this.noAuthError = builder.noAuthError;
		this.skippable = builder.skippable;
		this.retryable = builder.retryable;
		this.titleResId = builder.titleResId;
		this.messageResId = builder.messageResId;
		this.errorMessage = builder.errorMessage;
		this.builder = builder.builder;
	}

	/**
	 * Yields all flags false, both resource ids 0, and a null error message and builder.
	 */
	public static NotificationOptions createDefault() {
		return builder().build();
	}

	public static NotificationOptionsBuilder builder() {
		return new NotificationOptionsBuilder();
	}

	public boolean isDraft() {
		return draft;
	}

	public boolean isNoAuthError() {
		return noAuthError;
	}

	public boolean isSkippable() {
		return skippable;
	}

	public boolean isRetryable() {
		return retryable;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public int getMessageResId() {
		return messageResId;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public NotificationCompat.Builder getBuilder() {
		return builder;
	}

	public static class NotificationOptionsBuilder {
		private boolean draft;
		private boolean noAuthError;
		private boolean skippable;
		private boolean retryable;
		private int titleResId;
		private int messageResId;
		private String errorMessage;
		private NotificationCompat.Builder builder;

		public NotificationOptionsBuilder setDraft(boolean draft) {
			this.draft = draft;
			return this;
		}

		public NotificationOptionsBuilder setNoAuthError(boolean noAuthError) {
			this.noAuthError = noAuthError;
			return this;
		}

		/**
		 * Takes no argument, so skippable can only be turned on; the same builder cannot set it
		 * back to false.
		 */
		public NotificationOptionsBuilder setSkippable() {
			this.skippable = true;
			return this;
		}

		public NotificationOptionsBuilder setRetryable(boolean retryable) {
			this.retryable = retryable;
			return this;
		}

		public NotificationOptionsBuilder setTitleResId(int resId) {
			this.titleResId = resId;
			return this;
		}

		public NotificationOptionsBuilder setMessageResId(int resId) {
			this.messageResId = resId;
			return this;
		}

		public NotificationOptionsBuilder setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
			return this;
		}

		public NotificationOptionsBuilder setBuilder(NotificationCompat.Builder builder) {
			this.builder = builder;
			return this;
		}

		/**
		 * Each call makes a new snapshot, so one builder can yield several instances that differ
		 * only where setters ran in between.
		 */
		public NotificationOptions build() {
			return new NotificationOptions(this);
		}
	}
}
