/*
 * Builds the plain-text block that describes a message's link and cloud attachments. A
 * DescriptionBuilder reads a MailMessageContent through a Context. appendLinkAttaches fills the
 * header section and appendCloudAttaches fills the footer section. build joins the two sections,
 * putting two separators between them only when both are non-empty. toString returns the joined
 * text. emptyDescription calls no append method, so its text is empty.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.my.mail.R;

import java.util.Collection;

import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.MailMessageContent;

public class AttachmentsDescription {

	private String text;

	/**
	 * Example with separator "\n": header "A" and footer "B" give "A\n\nB". With an empty header
	 * the text is just "B", with no leading separators.
	 */
	private AttachmentsDescription(DescriptionBuilder builder) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(builder.header);
		if (!TextUtils.isEmpty(builder.header) && !TextUtils.isEmpty(builder.footer)) {
			stringBuilder.append(builder.separator).append(builder.separator);
		}
		stringBuilder.append(builder.footer);
		text = stringBuilder.toString();
	}

	public static DescriptionBuilder newBuilder(Context context, MailMessageContent content) {
		return new DescriptionBuilder(context, content);
	}

	public static AttachmentsDescription emptyDescription(Context context) {
		return newBuilder(context, new MailMessageContent()).build();
	}

	@Override
	public String toString() {
		return text;
	}

	/**
	 * The separator defaults to "\n". The append methods read it while they build their lines, and
	 * build reads it again for the join, so call setSeparator before any append method.
	 */
	static class DescriptionBuilder {
		private String separator = "\n";
		private String header = "";
		private String footer = "";
		private Context context;
		private MailMessageContent content;

		public DescriptionBuilder(Context context, MailMessageContent content) {
			this.context = context;
			this.content = content;
		}

		/**
		 * Each call replaces the footer rather than adding to it, and an empty collection leaves
		 * the footer unchanged. Numbering starts at 1. Each numbered line is followed by the
		 * attach's referer on its own line.
		 */
		public DescriptionBuilder appendCloudAttaches() {
			Collection<AttachCloud> attaches = content.getAttachmentsCloud();
			if (!attaches.isEmpty()) {
				int position = 1;
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder
						.append("--").append(separator)
						.append(context.getString(R.string.files_cloud_header));
				for (AttachCloud attach : attaches) {
					appendAttachLine(stringBuilder, position++, attach);
					stringBuilder.append(separator).append(attach.getReferer(context));
				}
				footer = stringBuilder.toString();
			}
			return this;
		}

		/**
		 * Each call replaces the header. It is laid out as a "--" line, a title, the numbered
		 * files, then the download line and the expiry line.
		 */
		public DescriptionBuilder appendLinkAttaches() {
			Collection<AttachLink> attaches = content.getAttachLinksList();
			if (!attaches.isEmpty()) {
				int position = 1;
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder
						.append("--").append(separator)
						.append(context.getString(R.string.files_mail_ru_header));
				for (AttachLink attach : attaches) {
					appendAttachLine(stringBuilder, position++, attach);
				}
				// This is empty when the message has no link group id, leaving the label followed
				// only by a space.
				String downloadUrl = getLinkGroupUrl();
				stringBuilder.append(separator)
						.append(context.getString(R.string.files_mail_ru_download_link))
						.append(' ')
						.append(downloadUrl);
				// Only the part of the due date before its first comma is shown; a due date
				// without a comma is shown whole.
				String expirationDate = content.getAttachLinkDueDate().split(",")[0];
				stringBuilder.append(separator)
						.append(context.getString(R.string.files_mail_ru_expires))
						.append(" ")
						.append(expirationDate);
				header = stringBuilder.toString();
			}
			return this;

		}

		public DescriptionBuilder setSeparator(String separator) {
			this.separator = separator;
			return this;
		}

		/**
		 * Produces separator, position, ". ", the full name, then the formatted size in
		 * parentheses with no space before it, for example "\n2. report.pdf(<size>)".
		 */
		private void appendAttachLine(StringBuilder stringBuilder, int position, AttachInformation attach) {
			stringBuilder.append(separator)
					.append(position)
					.append(". ")
					.append(attach.getFullName())
					.append("(")
					.append(Attach.getFormattedSize(attach.getFileSizeInBytes(), context.getApplicationContext()))
					.append(")");
		}

		/**
		 * Returns "" when either the link list or the group id is null; otherwise it returns the
		 * download URL for the group.
		 */
		private String getLinkGroupUrl() {
			Collection<AttachLink> attachLinks = content.getAttachLinksList();
			String attachLinkGroupId = content.getAttachLinkGroupId();
			if (attachLinks != null && attachLinkGroupId != null) {
				return buildDownloadUrl(attachLinkGroupId);
			}
			return "";
		}

		/**
		 * The scheme and host come from string resources, and the identifier is appended as a
		 * single path segment, for example "<scheme>://<host>/<group id>".
		 */
		private String buildDownloadUrl(String identifier) {
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(context.getString(R.string.files_default_scheme));
			builder.authority(context.getString(R.string.files_default_host));
			builder.appendPath(identifier);
			return builder.toString();
		}

		public AttachmentsDescription build() {
			return new AttachmentsDescription(this);
		}
	}

}
