/*
 * Loads one avatar image into memory and records cache metadata from that load. downloadToStream
 * runs a preview load command and buffers the bytes in a ByteArrayOutputStream. The command comes
 * from the mailbox transport when the request names an account, and is a plain PreviewLoadCommand
 * when it does not. On an OK or NOT_MODIFIED status it reads the Result, and if the server has no
 * avatar and contacts may be read it tries the local address book photo instead. The fields
 * expiredDate, localAvatar, etag and maxAge are only filled inside downloadToStream, so the
 * getters reflect the last load run on the same instance.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import ru.pelraro.MailApplication;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.mailbox.cmd.CommandFuture;
import ru.pelraro.mailbox.cmd.PreviewOutput;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.PreviewLoadCommand;
import ru.pelraro.mailbox.content.MailboxContext;
import ru.pelraro.mailbox.content.MailboxProfile;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.impl.BaseMailboxContext;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "AvatarDownloader")
class AvatarDownloader implements AvatarLoader {
	private static final Log log = Log.getLog(AvatarDownloader.class);

    /**
     * The request given at construction; the account check and resolveContext read the account
     * from it, while the rest of loadPreview reads the request passed in as data.
     */
    private final ImageRequest params;

    /**
     * Null until a load sets it; getExpiredDate throws while it is still null.
     */
    private Date expiredDate = null;
   /**
    * Set to true only when the local address book photo replaced the server result.
    */
   private boolean localAvatar = false;
   private String etag = null;
    private long maxAge = 0;

    /**
     * Zero means no limit; any other value bounds, in milliseconds, each wait in loadPreview,
     * while loadLocalAvatar always waits without a limit.
     */
    private final long timeoutMs;

	AvatarDownloader(ImageRequest params, long timeoutMs) {
		this.params = params;
        this.timeoutMs = timeoutMs;
	}

    /**
     * A zero timeout makes preview loads wait until the command finishes.
     */
    AvatarDownloader(ImageRequest params) {
        this(params, 0L);
    }

	/**
	 * Blocks for the status of a preview command that writes the image into copyFrom. With an
	 * account on the request, the command is built by the transport of the resolved mailbox
	 * context. Without one, it is built from the URL, etag and max age of data. Interruption and
	 * timeout return null, and an execution failure is rethrown as a RuntimeException.
	 */
	private CommandStatus<?> loadPreview(ImageRequest data, Context context, ByteArrayOutputStream copyFrom, MailboxContext mailboxContext) {
		log.d("Params : " + data);
		log.d("Params Current Acc: " + data.getAccount());
		log.d("Params Avatar Email: " + data.getAvatarEmail());
        RequestArbiter arbiter = RequestArbiter.from(context);
        try {
            if (params.getAccount() != null) {
                // The requested account may differ from the current profile, so the context is
                // resolved before the transport is asked for a command.
                MailboxContext resolvedContext = resolveContext(context, mailboxContext);
                CommandStatus<?> status = (CommandStatus<?>) awaitResult(
                        BaseMailboxCommand.createRequest(context, resolvedContext,
                                resolvedContext.getTransport().createLoadPreviewCommand(context, resolvedContext, data, copyFrom)
                        ).execute(arbiter)
                );

                log.d("LoadPreviewCommand executed: " + status);
                return status;
            } else {
                CommandStatus<?> status = (CommandStatus<?>) awaitResult(
                        new PreviewLoadCommand(copyFrom, context, new LoadPreviewCommand.Params(mailboxContext, data.getUrl(), data.getEtag(), data.getMaxAge())).execute(arbiter)
                );

                log.d("LoadPreviewCommand without cookie executed: " + status);
                return status;
            }
        } catch (InterruptedException | TimeoutException e) {
            log.w("Interrupted or Timeout, data = " + data);
            return null;
        } catch (ExecutionException e) {
			log.e("Failed while loading avatar, data = " + data, e);
            throw new RuntimeException(e);
		}
	}

    /**
     * Calls get() with no limit when timeoutMs is 0, otherwise waits up to timeoutMs; for example
     * 5000 gives up after five seconds with a TimeoutException.
     */
    private <R> R awaitResult(CommandFuture<R> future) throws ExecutionException, InterruptedException, TimeoutException {
        return timeoutMs == 0 ? future.get() : future.get(timeoutMs, TimeUnit.MILLISECONDS);
    }

   /**
    * Reads the contact photo for the request's avatar email into copyFrom. Interruption leaves the
    * status null, and an execution failure is rethrown as a RuntimeException.
    */
   private CommandStatus<?> loadLocalAvatar(Context context, ByteArrayOutputStream copyFrom) {

        LoadAvatarFromLocalAdressbookCommand command = new LoadAvatarFromLocalAdressbookCommand(copyFrom, context, params);
        RequestArbiter arbiter = RequestArbiter.from(context);
        CommandStatus<?> status = null;
        try {
           status = (CommandStatus<?>) command.execute(arbiter).get();
        } catch (InterruptedException e) {
        } catch (ExecutionException e) {
           throw new RuntimeException(e);
        }
        return status;
    }

    @Override
	public AvatarLoader.DownloadResult downloadToStream(ImageRequest data, Context context, int width, int height) {
		MailApplication app = (MailApplication) context.getApplicationContext();
		ByteArrayOutputStream copyFrom = new ByteArrayOutputStream();
		CommandStatus<?> status = loadPreview(data, context, copyFrom, app.getMailboxContext());
        // NOT_MODIFIED counts as success, so an unchanged image still gives a successful result
        // and stores the metadata from its Result.
        boolean loadResultOK = CommandStatusUtils.statusOK(status) || status instanceof CommandStatus.NOT_MODIFIED;
       // Created before the status check, so even a failed load returns a stream from a fresh
       // buffer rather than null.
       PreviewOutput previewOutput = createPreviewOutput();
       if (loadResultOK) {
			// getData() is expected to hold a Result for both OK and NOT_MODIFIED.
			LoadPreviewCommand.Result result = (LoadPreviewCommand.Result) status.getData();
          // No avatar on the server: fall back to the photo from the local address book
          if(!result.isAvatar() && Permission.READ_CONTACTS.isGranted(context)) {
             // A separate buffer keeps the local photo apart from the server bytes already in
             // copyFrom.
             ByteArrayOutputStream copyFromLocal = new ByteArrayOutputStream();
             CommandStatus<?> localAvatarStatus = loadLocalAvatar(context, copyFromLocal);
             if (CommandStatusUtils.statusOK(localAvatarStatus)) {
                LoadAvatarFromLocalAdressbookCommand.ExpiryDate localResult = (LoadAvatarFromLocalAdressbookCommand.ExpiryDate)((CommandStatus.OK<?>) localAvatarStatus).getData();
                // Returns early only when the copy succeeded, so etag and maxAge are left
                // unchanged for a local avatar; a failed copy falls through to the server path.
                boolean copyStatus = copyToPreview(previewOutput, copyFrom, copyFromLocal);
                if (copyStatus) {
                   expiredDate = localResult.getDate();
                   localAvatar = true;
                   return new DownloadResult(true, previewOutput.getInputStream());
                }
             }
          }
          // Reached when the server had an avatar, contacts permission is missing, or the local
          // load or copy failed.
          maxAge = result.getMaxAge();
          etag = result.getEtag();
			expiredDate = ((LoadPreviewCommand.Result)status.getData()).getExpiredDate();
          // The final flag depends on the copy, so an OK status followed by an IOException while
          // writing still reports failure.
          loadResultOK = copyAndClose(previewOutput, copyFrom);
		}
      return new DownloadResult(loadResultOK, previewOutput.getInputStream());
	}

   /**
    * Writes the buffered bytes into output and closes both streams; it returns false only if
    * writing threw, and close failures are printed and ignored.
    */
   private boolean copyAndClose(OutputStream output, ByteArrayOutputStream copyFrom) {
      boolean loadResultOK = true;
      try {
         copyFrom.writeTo(output);
      } catch (IOException e) {
         loadResultOK = false;
      } finally {
         try {
            if (copyFrom != null)
               copyFrom.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
         try {
            if (output != null)
               output.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return loadResultOK;
   }

   /**
    * Writes only the local photo into output; copyFromPreview is just closed, so the server bytes
    * it holds are dropped.
    */
   private boolean copyToPreview(PreviewOutput output, ByteArrayOutputStream copyFromPreview, ByteArrayOutputStream copyFromLocal) {
      boolean loadResultOK = true;
      try {
         copyFromLocal.writeTo(output);
      } catch (IOException e) {
         loadResultOK = false;
      } finally {
         try {
            if (copyFromPreview != null)
               copyFromPreview.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
         try {
            if (copyFromLocal != null)
               copyFromLocal.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
         try {
             if (output != null)
               output.close();
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
      return loadResultOK;
   }

    /**
     * Each call gives a new, separate output buffer.
     */
    private PreviewOutput createPreviewOutput() {
        return new PreviewOutput.BitmapOutputBuffer(new ByteArrayOutputStream());
    }

    @Override
	public Date getExpiredDate() {
        if (expiredDate == null) {
            throw new IllegalStateException("run getExpiredDate() if load status == ok");
        }
		return expiredDate;
	}

  @Override
  public boolean isLocalAvatar() {
    return localAvatar;
  }

    @Override
    public long getMaxAge() {
        return maxAge;
    }

    @Override
    public String getEtag() {
        return etag;
    }

    /**
     * Keeps the given context when its login equals the requested account or that account counts
     * as unauthorized. Otherwise it builds a BaseMailboxContext from the stored profile for the
     * account.
     */
    private MailboxContext resolveContext(Context context, MailboxContext mailboxContext) {
        MailboxContext resolvedContext = mailboxContext;
        if (!mailboxContext.getProfile().getLogin().equals(params.getAccount()) && !MailboxProfile.isUnauthorized(params.getAccount(),
                Authenticator.getAccountManager(context))) {
            MailboxProfile profile = CommonDataManager.from(context).getAccount(params.getAccount());
            resolvedContext = new BaseMailboxContext(profile);
        }
        return resolvedContext;
    }
}
