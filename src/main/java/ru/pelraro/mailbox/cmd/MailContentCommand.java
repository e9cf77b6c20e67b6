package ru.pelraro.mailbox.cmd;

/**
 * The controller of the mail content loads: an equal load submitted while one is running shares
 * that run; nothing is kept once it has finished, so the next load reads the content anew.
 */
public class MailContentCommand extends NoOpCommandCancelListener {
}
