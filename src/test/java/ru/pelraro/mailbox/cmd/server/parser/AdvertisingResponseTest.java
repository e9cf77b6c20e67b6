/*
 * Feeds raw response text straight to AdvertisingResponse.Handler, with no network, and checks the
 * returned status together with the order of Reporter callbacks. The reporter appends one short
 * tag per callback to reports, so each test compares the whole call sequence as one string. JUnit
 * builds a new test instance for each method, so the list starts empty in every test.
 */
package ru.pelraro.mailbox.cmd.server.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.cmd.server.AdsServerResponse;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.BannersContent;

/**
 * The ad server's answer: banners keep only the providers that can fill them, an answer without
 * usable banners still brings its parameters, and a broken answer is an error that clears the
 * stored ads.
 */
@RunWith(RobolectricTestRunner.class)
public class AdvertisingResponseTest {

    /**
     * Tags are kept in call order. An assert on reports.toString() therefore checks both which
     * reports happened and their order.
     */
    private final List<String> reports = new ArrayList<>();

    private final AdvertisingResponse.Handler.Reporter reporter = new AdvertisingResponse.Handler.Reporter() {
        @Override
        public void reportInvalidJson(Throwable t) {
            reports.add("invalid");
        }

        @Override
        public void reportWrongFormat(Throwable t) {
            reports.add("wrongformat");
        }

        @Override
        public void reportEmptyJson() {
            reports.add("empty");
        }

        @Override
        public void reportJsonSuccess() {
            reports.add("success");
        }

        @Override
        public void reportNoBanners(AdvertisingParser.NoBannersException exception, String name) {
            reports.add("nobanners " + name);
        }

        @Override
        public void reportNoAdSource(int startPosition, int position, Advertising.Type type) {
            // Only startPosition is recorded, so a tag such as "noadsource 0" names the start
            // position.
            reports.add("noadsource " + startPosition);
        }

        @Override
        public void reportNoExtras(int position, Advertising.Type type) {
            // Only the position is recorded for this report.
            reports.add("noextras " + position);
        }
    };

    private CommandStatus<?> handle(String text) {
        // Each call builds a new Handler, but all calls share the same reporter and list, so
        // brokenAnswerIsAnError sees three calls' reports together.
        return new AdvertisingResponse.Handler(reporter).handle(text);
    }

    @Test
    public void bannersKeepTheProvidersThatCanFillThem() {
        // The banner lists three mediation entries: rb_server with no placement, an unknown
        // network, and google with a placement and a delay.
        CommandStatus<?> status = handle("{\"ttl\": 60, \"contents\": [{\"type\": \"banners\", \"location\": \"folder\","
                + " \"settings\": {\"first_position\": 2, \"interval\": 5, \"folders\": [0]},"
                + " \"banners\": [{\"closable\": true, \"mediation\": ["
                + "   {\"source\": \"rb_server\"},"
                + "   {\"source\": \"unknown_network\", \"placement_id\": \"x\"},"
                + "   {\"source\": \"google\", \"placement_id\": \"g1\", \"delay_timeout\": 500}]}]}]}");

        assertTrue(status instanceof CommandStatus.OK);
        BannersContent content = (BannersContent) ((AdsServerResponse) status.getData()).getContents().iterator().next();
        assertEquals(Advertising.Location.FOLDER, content.getLocation());
        assertEquals(5, content.getSettings().getInterval());
        List<AdsProvider> providers = content.getBanners().get(0).getAdsProviders();
        // Of the three entries only the google one survives.
        assertEquals(1, providers.size());
        assertEquals(AdsProvider.Type.GOOGLE, providers.get(0).getType());
        // delay_timeout 500 is read as a long.
        assertEquals(500L, providers.get(0).getDelayTimeout());
        // Exactly two reports are expected, noextras for position 0 and then success. No
        // noadsource report is expected even though entries were dropped.
        assertEquals("[noextras 0, success]", reports.toString());
    }

    @Test
    public void answerWithoutUsableBannersStillBringsItsParameters() {
        // The banner's only provider is an unknown source, so no banner can be filled.
        CommandStatus<?> status = handle("{\"name\": \"folder_ads\", \"ttl\": 60, \"contents\": [{\"type\": \"banners\","
                + " \"location\": \"folder\", \"banners\": [{\"mediation\": [{\"source\": \"unknown_network\"}]}]}]}");

        // BANNERS_NOT_FOUND still carries an AdsServerResponse rather than null data.
        assertTrue(status instanceof MailCommandStatus.BANNERS_NOT_FOUND);
        AdsServerResponse response = (AdsServerResponse) status.getData();
        assertTrue(response.getContents().isEmpty());
        // ttl 60 survives even though contents ended empty.
        assertEquals(60L, response.getParameters().getTtl());
        // The "name" field of the answer appears in the nobanners report.
        assertEquals("[noadsource 0, nobanners folder_ads]", reports.toString());
    }

    @Test
    public void brokenAnswerIsAnError() {
        // An empty string is reported as empty.
        assertTrue(handle("") instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR);
        // Unparsable text is reported as invalid.
        assertTrue(handle("{not json") instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR);
        // Valid JSON lacking the other fields is reported as wrong format. The three reports must
        // arrive in this order, matching the three calls.
        assertTrue(handle("{\"contents\": []}") instanceof MailCommandStatus.ADS_POST_EXECUTE_ERROR);
        assertEquals("[empty, invalid, wrongformat]", reports.toString());
    }
}
