/*
 * Loads an image through the transport of the application's current mailbox context into an
 * in-memory preview buffer. It blocks until the command finishes, and the success flag follows the
 * command status. Interruption or execution failure gives a failed result, and the cache metadata
 * getters return fixed empty values.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.PreviewOutput;
import ru.pelraro.mailbox.cmd.server.BaseMailboxCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.content.MailboxContext;

public class TransportDownloader implements AvatarLoader {
   @Override
   public AvatarLoader.DownloadResult downloadToStream(ImageRequest data, Context context, int width, int height) {

      final PreviewOutput output = createPreviewOutput();
      MailApplication app = (MailApplication) context.getApplicationContext();
      MailboxContext baseContext = app.getMailboxContext();
      // The command writes straight into output, so the returned stream reads whatever the command
      // wrote.
      BaseMailboxCommand command = BaseMailboxCommand.createRequest(context, baseContext, baseContext.getTransport()
            .createLoadPreviewCommand(context, baseContext, data, output));

      DownloadResult downloadResult;
      RequestArbiter arbiter = RequestArbiter.from(context.getApplicationContext());
      try {
         CommandStatus<?> result = (CommandStatus<?>) command.execute(arbiter).get();
         // A status that is not OK still returns the buffer's stream, flagged as unsuccessful.
         downloadResult = new DownloadResult(CommandStatusUtils.statusOK(result), output.getInputStream());
      } catch (InterruptedException e) {
         downloadResult = DownloadResult.failed();
      } catch (ExecutionException e) {
         downloadResult = DownloadResult.failed();
      }
      return downloadResult;
   }

   private PreviewOutput createPreviewOutput() {
      return new PreviewOutput.BitmapOutputBuffer(new ByteArrayOutputStream());
   }

   @Override
   public Date getExpiredDate() {
      return null;
   }

   @Override
   public boolean isLocalAvatar() {
      return false;
   }

   @Override
   public long getMaxAge() {
      return 0;
   }

   @Override
   public String getEtag() {
      return null;
   }

}
