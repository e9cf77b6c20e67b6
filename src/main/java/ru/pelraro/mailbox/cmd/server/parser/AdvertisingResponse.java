package ru.pelraro.mailbox.cmd.server.parser;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import ru.pelraro.mailbox.cmd.server.AdsServerResponse;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.Advertising;

/**
 * The answer of the ad server, turned into a command status by its {@link Handler}.
 */
public final class AdvertisingResponse {

    private AdvertisingResponse() {
    }

    /**
     * Parses the answer's text: OK with the advertising, BANNERS_NOT_FOUND (with the parameters
     * and no content) when it holds no banners, and ADS_POST_EXECUTE_ERROR for an empty, broken
     * or wrongly formed answer. Every outcome is reported.
     */
    public static class Handler {

        private final Reporter reporter;

        public Handler(Reporter reporter) {
            this.reporter = reporter;
        }

        public CommandStatus<?> handle(String text) {
            if (TextUtils.isEmpty(text)) {
                reporter.reportEmptyJson();
                return new MailCommandStatus.ADS_POST_EXECUTE_ERROR<>();
            }
            JSONObject json;
            try {
                json = new JSONObject(text);
            } catch (JSONException e) {
                reporter.reportInvalidJson(e);
                return new MailCommandStatus.ADS_POST_EXECUTE_ERROR<>();
            }
            AdvertisingParser parser = new AdvertisingParser(reporter);
            try {
                AdsServerResponse response = parser.parse(json);
                reporter.reportJsonSuccess();
                return new CommandStatus.OK<>(response);
            } catch (AdvertisingParser.NoBannersException e) {
                reporter.reportNoBanners(e, e.getName());
                return new MailCommandStatus.BANNERS_NOT_FOUND<>(e.getResponse());
            } catch (JSONException e) {
                reporter.reportWrongFormat(e);
                return new MailCommandStatus.ADS_POST_EXECUTE_ERROR<>();
            }
        }

        /**
         * Told what the parsing found, for the ad statistics.
         */
        public interface Reporter {

            void reportInvalidJson(Throwable t);

            void reportWrongFormat(Throwable t);

            void reportEmptyJson();

            void reportJsonSuccess();

            void reportNoBanners(AdvertisingParser.NoBannersException exception, String name);

            /**
             * A banner (at startPosition, or an interstitial) whose mediation holds no usable
             * provider at position.
             */
            void reportNoAdSource(int startPosition, int position, Advertising.Type type);

            /**
             * An own-server provider at position that lacks the banner's content.
             */
            void reportNoExtras(int position, Advertising.Type type);
        }
    }
}
