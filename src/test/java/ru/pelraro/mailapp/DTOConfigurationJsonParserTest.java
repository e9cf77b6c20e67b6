/*
 * Feeds JSON configurations to DTOConfigurationJsonParser and checks the AuthInfo it returns
 * through its getters. Every problem the parser reports through its ErrorListener is stored in
 * reports as one "field problem resolution" string. A test can therefore assert both the parsed
 * values and the exact complaints. The cases cover a full config, a config with sections left out,
 * one bad entry in a list, plate rules, and resource strings. Plate rules are turned into text by
 * RuleDescriber, a visitor with one visit method per rule kind.
 */
package ru.pelraro.mailapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.pelraro.config.mapper.StringResMapper;
import ru.pelraro.mailbox.content.StringResEntry;

@RunWith(RobolectricTestRunner.class)
public class DTOConfigurationJsonParserTest {

    /**
     * JUnit builds a new instance for each test method, so reports starts empty in every test.
     */
    private final List<String> reports = new ArrayList<>();

    private final DTOConfigurationJsonParser parser = new DTOConfigurationJsonParser(
            new DTOConfigurationJsonParser.ErrorListener() {
                @Override
                public void reportError(String field, String problem, String resolution) {
                    // For example, a wrong type for light_mode is stored as "light_mode bad_type
                    // default_substituted".
                    reports.add(field + " " + problem + " " + resolution);
                }
            });

    @Test
    public void configValuesReachTheSettingsTheAppReads() throws Exception {
        // Most values sit under "config", but imap_redirect is a top-level key and is read through
        // getProvidersInfo below.
        AuthInfo info = parser.parseConfiguration(new JSONObject("{\"config\":{"
                + "\"local_push_polling_period\":300,\"dkim_warning\":\"fail_only\","
                + "\"allowed_ads_management\":\"can_buy_subscription\",\"light_mode\":true,"
                + "\"enabled_sounds\":[\"send\"],\"mass_operations\":{\"enabled\":true,\"folders\":[0,500000],"
                + "\"actions\":{\"has_unread_mail\":{\"main\":\"mark_all_read\",\"overflow\":[\"edit\"]}}}},"
                + "\"imap_redirect\":\"providers\"}"));

        AuthInfo.SettingsInfo settings = info.getSettings();
        // local_push_polling_period 300 is read back through getLocalPushes as an Integer.
        assertEquals(Integer.valueOf(300), settings.getLocalPushes());
        assertEquals("fail_only", settings.getDkimWarning());
        assertEquals("can_buy_subscription", settings.getAllowedAdsManagement());
        assertTrue(settings.isLightModeEnabled());
        assertEquals(Collections.singletonList("send"), settings.getSounds());
        assertTrue(settings.getMassOperations().isEnabled());
        // The folder ids arrive as JSON ints 0 and 500000 but come back as the Longs 0L and
        // 500000L.
        assertEquals(Arrays.asList(0L, 500000L), settings.getMassOperations().getFolders());
        // The path mass_operations.actions.has_unread_mail.overflow is read back as
        // getToolBarConfig().getHasUnreadMail().getOverflow().
        assertEquals(Collections.singletonList("edit"),
                settings.getMassOperations().getToolBarConfig().getHasUnreadMail().getOverflow());
        assertEquals("providers", info.getProvidersInfo());
        // A config where every value has the right type must produce no report at all.
        assertTrue(reports.isEmpty());
    }

    @Test
    public void missingSectionsKeepTheDefaults() throws Exception {
        // light_mode is the string "yes" rather than a boolean, and every other section is absent.
        AuthInfo info = parser.parseConfiguration(new JSONObject("{\"config\":{\"light_mode\":\"yes\"}}"));

        // The bad value is not read as true: the parser substitutes the default, false, and
        // reports it once.
        assertFalse(info.getSettings().isLightModeEnabled());
        assertEquals(Collections.singletonList("light_mode bad_type default_substituted"), reports);
        // Sections that are absent produce no reports; their settings keep the defaults "none" and
        // "off", a disabled account manager, no overridden resources and an empty plate list.
        assertEquals("none", info.getSettings().getAllowedAdsManagement());
        assertEquals("off", info.getSettings().getDkimWarning());
        assertFalse(info.getSignInSettings().getAccountManager().isEnabled());
        assertFalse(info.getResources().isOverridden());
        assertTrue(info.getPlates().getDetails().isEmpty());
    }

    @Test
    public void signInSuggestDomainsKeepOnlySecondLevelDomains() throws Exception {
        // "example.com" has two labels and "mail.example.com" has three, so only the first is a
        // second-level domain.
        AuthInfo info = parser.parseConfiguration(new JSONObject("{\"auth_flow\":{\"account_manager\":"
                + "{\"enable\":true,\"domains\":[\"example.com\",\"mail.example.com\"],\"account_types\":[\"com.google\"]}}}"));

        AuthInfo.SessionInfo.SessionDetails accountManager = info.getSignInSettings().getAccountManager();
        assertTrue(accountManager.isEnabled());
        // The three-label domain is dropped from the list, while the rest of the section, enable
        // and account_types, is still accepted.
        assertEquals(Collections.singletonList("example.com"), accountManager.getDomains());
        assertEquals(Collections.singletonList("com.google"), accountManager.getAccountTypes());
        // Dropping the domain is reported exactly once, with resolution
        // configuration_not_accepted.
        assertEquals(Collections.singletonList("domains bad_value configuration_not_accepted"), reports);
    }

    @Test
    public void plateRulesComeAsTheRuleTypesTheirValuesFit() throws Exception {
        // One calendar_range rule with string begin and end, and one day_sequence rule with an
        // array begin and numeric step and end.
        AuthInfo info = parser.parseConfiguration(new JSONObject("{\"promo\":{\"plates\":[{\"id\":\"rate_app\","
                + "\"rules\":[{\"type\":\"calendar_range\",\"begin\":\"01.01.2026\",\"end\":\"01.02.2026\"},"
                + "{\"type\":\"day_sequence\",\"begin\":[1,3],\"step\":7,\"end\":60}]}]}}"));

        List<AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsVisitor> rules =
                info.getPlates().getDetails().get(0).getElements();
        // calendar_range is dispatched to the MailboxDetailsOwner visit, which joins begin and end
        // with "..".
        assertEquals("01.01.2026..01.02.2026", rules.get(0).accept(new RuleDescriber()));
        // day_sequence is dispatched to the MailboxDetailsQuota visit: begin [1,3], step 7 and end
        // 60 give "[1, 3] step 7 end 60".
        assertEquals("[1, 3] step 7 end 60", rules.get(1).accept(new RuleDescriber()));
    }

    @Test
    public void resourceStringsReachTheStringMapper() throws Exception {
        AuthInfo info = parser.parseConfiguration(new JSONObject("{\"resources\":{\"strings\":["
                + "{\"locale\":\"ruRU\",\"orientation\":\"portrait\",\"values\":[{\"key\":\"app_name\",\"value\":\"Mail\"}]}]}}"));

        // The mapper's result is copied into an ArrayList so that entries can be read by index.
        List<StringResEntry> entries = new ArrayList<>(new StringResMapper().toStringResEntries(info.getResources().getStrings()));

        assertEquals(1, entries.size());
        assertEquals("app_name", entries.get(0).getKey());
        assertEquals("Mail", entries.get(0).getValue());
        // The entry's locale comes back as the domain name and its orientation as the provider
        // name.
        assertEquals("ruRU", entries.get(0).getDomainName());
        assertEquals("portrait", entries.get(0).getProviderName());
    }

    /**
     * Renders a plate rule as text by its kind; the three kinds these tests never build return
     * fixed labels.
     */
    private static class RuleDescriber implements
            AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsVisitor.ConfigElementVisitor<String> {

        @Override
        public String visit(AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsOwner range) {
            // Going by the expectation above, getId holds the range's begin and getName its end.
            return range.getId() + ".." + range.getName();
        }

        @Override
        public String visit(AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsQuota days) {
            // getValues holds the begin days, getUsed the step and getLimit the end, in the order
            // the expected string checks.
            return days.getValues() + " step " + days.getUsed() + " end " + days.getLimit();
        }

        @Override
        public String visit(AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsSync entry) {
            return "condition";
        }

        @Override
        public String visit(AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsPermissions entry) {
            return "counter";
        }

        @Override
        public String visit(AuthInfo.MailboxInfo.MailboxDetails.MailboxDetailsFull entry) {
            return "helper";
        }
    }
}
