/*
 * Stands in for another MimeMessage. A subclass can change single methods while reading, writing
 * and sending still act on the delegate's headers, content and flags. The superclass is built from
 * the delegate's session only, so the wrapper's inherited header and content fields stay empty.
 * Only the overridden public methods reach the delegate's data. Protected MimeMessage hooks such
 * as updateHeaders are not overridden, so calls to them on the wrapper work on that empty state.
 */
package ru.pelraro.mailbox.cmd.imap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Enumeration;

import javax.activation.DataHandler;
import javax.mail.Address;
import javax.mail.Flags;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.search.SearchTerm;

/**
 * Forwards every call to the wrapped message.
 */
class MimeMessageWrapper extends MimeMessage {

    /**
     * Receives all of the overridden calls. It is final, so it is fixed at construction.
     */
    private final MimeMessage delegate;

    public MimeMessageWrapper(MimeMessage delegate) {
        // getSession is called before the field is set, so a null delegate throws
        // NullPointerException here. The session passed up is the same one getSession later
        // returns.
        super(delegate.getSession());
        this.delegate = delegate;
    }

    @Override
    public Address[] getFrom() throws MessagingException {
        // Reads From from the delegate's headers. The wrapper's own inherited headers are not
        // consulted.
        return delegate.getFrom();
    }

    @Override
    public void setFrom(Address address) throws MessagingException {
        delegate.setFrom(address);
    }

    @Override
    public void setFrom(String address) throws MessagingException {
        // The delegate parses the string, so an address that does not parse fails there.
        delegate.setFrom(address);
    }

    @Override
    public void setFrom() throws MessagingException {
        // The no-argument form lets the delegate choose a local address from its own session's
        // properties.
        delegate.setFrom();
    }

    @Override
    public void addFrom(Address[] addresses) throws MessagingException {
        delegate.addFrom(addresses);
    }

    @Override
    public Address getSender() throws MessagingException {
        return delegate.getSender();
    }

    @Override
    public void setSender(Address address) throws MessagingException {
        delegate.setSender(address);
    }

    @Override
    public Address[] getRecipients(Message.RecipientType type) throws MessagingException {
        return delegate.getRecipients(type);
    }

    @Override
    public Address[] getAllRecipients() throws MessagingException {
        // Transport.send reads the destinations through this method, so the delegate's To, Cc and
        // Bcc decide where the message goes.
        return delegate.getAllRecipients();
    }

    @Override
    public void setRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException {
        delegate.setRecipients(type, addresses);
    }

    @Override
    public void setRecipients(Message.RecipientType type, String addresses) throws MessagingException {
        // The comma-separated string is parsed by the delegate, and any parse error comes from it.
        delegate.setRecipients(type, addresses);
    }

    @Override
    public void addRecipients(Message.RecipientType type, Address[] addresses) throws MessagingException {
        delegate.addRecipients(type, addresses);
    }

    @Override
    public void addRecipients(Message.RecipientType type, String addresses) throws MessagingException {
        delegate.addRecipients(type, addresses);
    }

    @Override
    public Address[] getReplyTo() throws MessagingException {
        return delegate.getReplyTo();
    }

    @Override
    public void setReplyTo(Address[] addresses) throws MessagingException {
        delegate.setReplyTo(addresses);
    }

    @Override
    public String getSubject() throws MessagingException {
        return delegate.getSubject();
    }

    @Override
    public void setSubject(String subject) throws MessagingException {
        // Encoding of a non-ASCII subject is done by the delegate. The variant below fixes the
        // charset it uses.
        delegate.setSubject(subject);
    }

    @Override
    public void setSubject(String subject, String charset) throws MessagingException {
        delegate.setSubject(subject, charset);
    }

    @Override
    public Date getSentDate() throws MessagingException {
        return delegate.getSentDate();
    }

    @Override
    public void setSentDate(Date d) throws MessagingException {
        // For a plain MimeMessage delegate, a null date removes the Date header.
        delegate.setSentDate(d);
    }

    @Override
    public Date getReceivedDate() throws MessagingException {
        return delegate.getReceivedDate();
    }

    @Override
    public int getSize() throws MessagingException {
        // Size and line count describe the delegate's content. A plain MimeMessage returns -1 when
        // it cannot tell.
        return delegate.getSize();
    }

    @Override
    public int getLineCount() throws MessagingException {
        return delegate.getLineCount();
    }

    @Override
    public String getContentType() throws MessagingException {
        // The type comes from the delegate's Content-Type header, which saveChanges fills in after
        // content is set.
        return delegate.getContentType();
    }

    @Override
    public boolean isMimeType(String mimeType) throws MessagingException {
        return delegate.isMimeType(mimeType);
    }

    @Override
    public String getDisposition() throws MessagingException {
        return delegate.getDisposition();
    }

    @Override
    public void setDisposition(String disposition) throws MessagingException {
        delegate.setDisposition(disposition);
    }

    @Override
    public String getEncoding() throws MessagingException {
        return delegate.getEncoding();
    }

    @Override
    public String getContentID() throws MessagingException {
        return delegate.getContentID();
    }

    @Override
    public void setContentID(String cid) throws MessagingException {
        delegate.setContentID(cid);
    }

    @Override
    public String getContentMD5() throws MessagingException {
        return delegate.getContentMD5();
    }

    @Override
    public void setContentMD5(String md5) throws MessagingException {
        delegate.setContentMD5(md5);
    }

    @Override
    public String getDescription() throws MessagingException {
        return delegate.getDescription();
    }

    @Override
    public void setDescription(String description) throws MessagingException {
        delegate.setDescription(description);
    }

    @Override
    public void setDescription(String description, String charset) throws MessagingException {
        delegate.setDescription(description, charset);
    }

    @Override
    public String[] getContentLanguage() throws MessagingException {
        return delegate.getContentLanguage();
    }

    @Override
    public void setContentLanguage(String[] languages) throws MessagingException {
        delegate.setContentLanguage(languages);
    }

    @Override
    public String getMessageID() throws MessagingException {
        return delegate.getMessageID();
    }

    @Override
    public String getFileName() throws MessagingException {
        return delegate.getFileName();
    }

    @Override
    public void setFileName(String filename) throws MessagingException {
        delegate.setFileName(filename);
    }

    @Override
    public InputStream getInputStream() throws IOException, MessagingException {
        // Both streams come from the delegate. The decoded stream and the raw stream follow its
        // transfer encoding.
        return delegate.getInputStream();
    }

    @Override
    public InputStream getRawInputStream() throws MessagingException {
        return delegate.getRawInputStream();
    }

    @Override
    public DataHandler getDataHandler() throws MessagingException {
        return delegate.getDataHandler();
    }

    @Override
    public Object getContent() throws IOException, MessagingException {
        // The returned object, such as a String or a Multipart, is the delegate's content.
        return delegate.getContent();
    }

    @Override
    public void setDataHandler(DataHandler dh) throws MessagingException {
        delegate.setDataHandler(dh);
    }

    @Override
    public void setContent(Object o, String type) throws MessagingException {
        // Replaces the delegate's body. Its content headers are brought up to date on the next
        // saveChanges.
        delegate.setContent(o, type);
    }

    @Override
    public void setText(String text) throws MessagingException {
        delegate.setText(text);
    }

    @Override
    public void setText(String text, String charset) throws MessagingException {
        delegate.setText(text, charset);
    }

    @Override
    public void setText(String text, String charset, String subtype) throws MessagingException {
        delegate.setText(text, charset, subtype);
    }

    @Override
    public void setContent(Multipart mp) throws MessagingException {
        delegate.setContent(mp);
    }

    @Override
    public Message reply(boolean replyToAll) throws MessagingException {
        // The reply is whatever the delegate builds and is not wrapped, so overrides in a subclass
        // of this class do not apply to it.
        return delegate.reply(replyToAll);
    }

    @Override
    public Message reply(boolean replyToAll, boolean setAnswered) throws MessagingException {
        return delegate.reply(replyToAll, setAnswered);
    }

    @Override
    public void writeTo(OutputStream os) throws IOException, MessagingException {
        // Every byte written, headers and body, comes from the delegate. Transport writes the
        // message out through this method.
        delegate.writeTo(os);
    }

    @Override
    public void writeTo(OutputStream os, String[] ignoreList) throws IOException, MessagingException {
        delegate.writeTo(os, ignoreList);
    }

    @Override
    public String[] getHeader(String name) throws MessagingException {
        // Header reads, additions and removals all work on the delegate's header store.
        return delegate.getHeader(name);
    }

    @Override
    public String getHeader(String name, String delimiter) throws MessagingException {
        return delegate.getHeader(name, delimiter);
    }

    @Override
    public void setHeader(String name, String value) throws MessagingException {
        delegate.setHeader(name, value);
    }

    @Override
    public void addHeader(String name, String value) throws MessagingException {
        delegate.addHeader(name, value);
    }

    @Override
    public void removeHeader(String name) throws MessagingException {
        delegate.removeHeader(name);
    }

    @Override
    public Enumeration getAllHeaders() throws MessagingException {
        // The enumerations walk the delegate's headers, so changes made through the setters above
        // show up here.
        return delegate.getAllHeaders();
    }

    @Override
    public Enumeration getMatchingHeaders(String[] names) throws MessagingException {
        return delegate.getMatchingHeaders(names);
    }

    @Override
    public Enumeration getNonMatchingHeaders(String[] names) throws MessagingException {
        return delegate.getNonMatchingHeaders(names);
    }

    @Override
    public void addHeaderLine(String line) throws MessagingException {
        // The raw line is handed to the delegate unchanged and added to its headers.
        delegate.addHeaderLine(line);
    }

    @Override
    public Enumeration getAllHeaderLines() throws MessagingException {
        return delegate.getAllHeaderLines();
    }

    @Override
    public Enumeration getMatchingHeaderLines(String[] names) throws MessagingException {
        return delegate.getMatchingHeaderLines(names);
    }

    @Override
    public Enumeration getNonMatchingHeaderLines(String[] names) throws MessagingException {
        return delegate.getNonMatchingHeaderLines(names);
    }

    @Override
    public Flags getFlags() throws MessagingException {
        // Flags live on the delegate. A copy of them or a change to them goes through these
        // methods.
        return delegate.getFlags();
    }

    @Override
    public boolean isSet(Flags.Flag flag) throws MessagingException {
        return delegate.isSet(flag);
    }

    @Override
    public void setFlags(Flags flags, boolean set) throws MessagingException {
        delegate.setFlags(flags, set);
    }

    @Override
    public void saveChanges() throws MessagingException {
        // Recomputes headers on the delegate, for example Content-Type and Message-ID on a plain
        // MimeMessage. The wrapper's own updateHeaders is not called.
        delegate.saveChanges();
    }

    @Override
    public Session getSession() {
        // The same session passed to the superclass. Transport looks up its protocol settings
        // through it.
        return delegate.getSession();
    }

    @Override
    public void setRecipient(Message.RecipientType type, Address address) throws MessagingException {
        delegate.setRecipient(type, address);
    }

    @Override
    public void addRecipient(Message.RecipientType type, Address address) throws MessagingException {
        delegate.addRecipient(type, address);
    }

    @Override
    public void setFlag(Flags.Flag flag, boolean set) throws MessagingException {
        delegate.setFlag(flag, set);
    }

    @Override
    public int getMessageNumber() {
        // Number, folder and expunged state are the delegate's. A message not read from a folder
        // has number 0 and a null folder.
        return delegate.getMessageNumber();
    }

    @Override
    public Folder getFolder() {
        return delegate.getFolder();
    }

    @Override
    public boolean isExpunged() {
        return delegate.isExpunged();
    }

    @Override
    public boolean match(SearchTerm term) throws MessagingException {
        // The delegate applies the term to itself, so the term inspects the delegate's data.
        return delegate.match(term);
    }
}
