/*
 * Fetches an image from the request's URL with a PreviewHostCommand under the current mailbox
 * context and returns the response body stream. It blocks without a time limit, and interruption
 * or execution failure is rethrown as a RuntimeException. The cache metadata getters return fixed
 * empty values.
 */
package ru.pelraro.util.bitmapfun.upgrade;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import ru.pelraro.MailApplication;
import ru.pelraro.mailbox.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.ResponseBody;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusUtils;
import ru.pelraro.mailbox.cmd.server.LoadPreviewCommand;
import ru.pelraro.mailbox.cmd.server.PreviewHostCommand;
import ru.pelraro.mailbox.content.MailboxContext;

public class UrlDownloader implements AvatarLoader {
   @Override
   public DownloadResult downloadToStream(ImageRequest data, Context context, int width, int height) {

      MailApplication app = (MailApplication) context.getApplicationContext();
      MailboxContext baseContext = app.getMailboxContext();

      PreviewHostCommand command = new PreviewHostCommand(context, new LoadPreviewCommand.Params(baseContext, data.getUrl()));
      CommandStatus<?> result;
      InputStream inputStream;
      try {
         result = (CommandStatus<?>) command.execute(RequestArbiter.from(context)).get();
         // The stream is taken only for an OK status with a response body present; an IOException
         // from getInputStream leaves it null.
         if (CommandStatusUtils.statusOK(result)) {
            LoadPreviewCommand.Result res = (LoadPreviewCommand.Result) result.getData();
            ResponseBody responseBody = res.getResponse();
            if (responseBody != null) {
               try {
                  inputStream = responseBody.getInputStream();
               } catch (IOException e) {
                  inputStream = null;
               }
            } else {
               inputStream = null;
            }
         } else {
            inputStream = null;
         }
         // A null stream is replaced by an empty ByteArrayInputStream, so the result never carries
         // null. The flag comes from the status alone, so an OK status whose body stream failed
         // reports success with no bytes.
         return new DownloadResult(CommandStatusUtils.statusOK(result), inputStream == null ? new ByteArrayInputStream(new byte[0]) : inputStream);
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      } catch (ExecutionException e) {
         throw new RuntimeException(e);
      }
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
