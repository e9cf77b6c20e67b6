/*
 * Builds the show rules that decide whether a plate may appear, and finds the device accounts an
 * account-adding plate could offer. Each subclass supplies one plate-specific rule through
 * createRule; createRules always wraps it with a good-or-excellent connection rule and a condition
 * that the current folder path equals "0", and check yields a filter that drops null rules. Free
 * accounts are device accounts whose names are valid emails with no existing app account of type
 * com.my.mail, collected by name; PlateAction's account actions read the same sets to prefill the
 * login. Brand checks compare fixed strings, so their results are set in the build.
 */
package ru.pelraro.fragments.adapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.facebook.network.connectionclass.ConnectionQuality;
import com.facebook.share.widget.AppInviteDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.collections4.Transformer;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginScreenFragment;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailapp.markdown.resolvers.PermissionResolver;
import ru.pelraro.mailbox.content.Condition;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.mailbox.content.SocialShareType;
import ru.pelraro.mailbox.content.plates.CompositeShowRuleAnd;
import ru.pelraro.mailbox.content.plates.CompositeShowRuleOr;
import ru.pelraro.mailbox.content.plates.ConditionRule;
import ru.pelraro.mailbox.content.plates.ConnectionQualityRule;
import ru.pelraro.mailbox.content.plates.PlateExecutedRule;
import ru.pelraro.mailbox.content.plates.PredefinedResultRule;
import ru.pelraro.mailbox.content.plates.ShowRule;
import ru.pelraro.mailbox.content.plates.TextMarkdownRule;
import ru.pelraro.mailbox.content.plates.TransportRule;
import ru.pelraro.presentation.EventsAcceptor;
import ru.pelraro.presentation.Plate;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.safeutils.SafeIntentResolver;

@LogConfig(logLevel = Level.D, logTag = "PlateShowRuleProvider")
public abstract class PlateShownChecker {

    private static final Log LOG = Log.getLog(PlateShownChecker.class);

    /**
     * Called each time createRules runs; its value becomes the third rule.
     */
    protected abstract ShowRule createRule(Plate plate);

    /**
     * Returns a fixed-size list of exactly three rules: connection quality GOOD or EXCELLENT, the
     * condition that /folders/current_folder equals "0", then createRule's result. Because the
     * method is final, no subclass can drop the first two.
     */
    public final Collection<ShowRule> createRules(Plate plate) {
        return Arrays.asList(new CompositeShowRuleOr(
                        new ConnectionQualityRule(ConnectionQuality.GOOD),
                        new ConnectionQualityRule(ConnectionQuality.EXCELLENT)),
                new ConditionRule(Collections.singletonList(
                        new Condition("/folders/current_folder", Condition.Clause.EQUAL, "0")
                ))
                , createRule(plate));
    }

    /**
     * The filter a plate's show rules go through: every rule the plate was given takes part.
     */
    public Predicate<ShowRule> check(Plate plate) {
        // Only a null rule is rejected, so a null from createRule drops out while the two common
        // rules always stay.
        return new Predicate<ShowRule>() {
            @Override
            public boolean evaluate(ShowRule rule) {
                return rule != null;
            }
        };
    }

    /**
     * Device accounts of type com.google only.
     */
    private static Account[] getGoogleAccounts(Context context) {
        AccountManager am = AccountManager.get(context.getApplicationContext());
        return am.getAccountsByType("com.google");
    }

    /**
     * True when some activity in pkg accepts a text/plain ACTION_SEND; a null resolution,
     * including the resolver's default, means false.
     */
    private static boolean canHandleSharePackage(Context context, String pkg) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.setPackage(pkg);
        return SafeIntentResolver.from(context)
                .resolveActivity(intent)
                .withDefault((ComponentName) null)
                .get() != null;
    }

    /**
     * Starts from every account on the device, of any type, so addresses from other providers are
     * candidates too.
     */
    public static Set<String> getFreeEmailAccounts(Context context) {
        Account[] accounts = AccountManager.get(context.getApplicationContext()).getAccounts();
        LOG.d("unmodifiableAccounts = " +  Arrays.toString(accounts));
        Set<String> freeEmailAccounts = filterFreeAccounts(context, accounts);
        LOG.d("getFreeEmailAccounts = " +  freeEmailAccounts);
        return freeEmailAccounts;
    }

    /**
     * Same filtering, limited to Google accounts; GoogleAccountRuleProvider and
     * AddGoogleAccountAction both use it.
     */
    public static Set<String> getFreeGoogleAccounts(Context context) {
        Set<String> accounts = filterFreeAccounts(context, getGoogleAccounts(context));
        LOG.d("getFreeGoogleAccounts = " +  accounts);
        return accounts;
    }

    @NonNull
    private static Set<String> filterFreeAccounts(Context context, Account[] accounts) {
        // Copied into an ArrayList because CollectionUtils.filter removes elements in place and a
        // list from Arrays.asList cannot shrink.
        ArrayList<Account> arrayList = new ArrayList<>(Arrays.asList(accounts));
        CollectionUtils.filter(arrayList, new AccountFilter(context));
        Collection<String> collected = CollectionUtils.collect(arrayList, new AccountNameTransformer());
        // Names end up in a set, so two accounts with the same name count once; an empty array
        // gives an empty set.
        return new HashSet<>(collected);
    }

    /**
     * Default is any brand other than the three partner brands.
     */
    protected boolean isDefaultBrand() {
        // With the fixed strings used below, all three partner checks are false, so this returns
        // true.
        return !isFirstPartnerBrand() && !isSecondPartnerBrand() && !isThirdPartnerBrand();
    }

    /**
     * Only AppInviteDialog.canShow() can vary here: with the fixed strings the UI-test check is
     * false and isMainBrand is true.
     */
    protected boolean isShownForBrand() {
        return isUiTestBuild() || (AppInviteDialog.canShow() && (isSisterBrand() || isMainBrand() || isFirstPartnerBrand()));
    }

    /**
     * False, as are the partner and sister checks below; only isMainBrand is true.
     */
    private boolean isUiTestBuild() {
        return "release".equals("mailUiTest");
    }

    private static boolean isFirstPartnerBrand() {
        return "brand_main".equals("brand_partner_one");
    }

    private static boolean isSecondPartnerBrand() {
        return "brand_main".equals("brand_partner_two");
    }

    private static boolean isThirdPartnerBrand() {
        return "brand_main".equals("brand_partner_three");
    }

    private static boolean isMainBrand() {
        return "brand_main".equals("brand_main");
    }

    private static boolean isSisterBrand() {
        return "brand_main".equals("brand_sister");
    }

    /**
     * Looks up an existing app account of type com.my.mail with this name.
     */
    private static boolean hasAccount(Context context, String accountName) {
        return LoginScreenFragment.hasAccount(context, accountName, "com.my.mail");
    }

    private static boolean isAllowedAccount(String account) {
        return "com.my.mail".contains("com.my.mail") ||
                !Authenticator.getDomain(account).equalsIgnoreCase("inbox.example");
    }

    /**
     * Keeps an account only if its name is a valid email, no app account with that name exists
     * yet, and isAllowedAccount passes.
     */
    private static class AccountFilter implements Predicate {

        private final Context context;

        @Override
        public boolean evaluate(Object object) {
            return accept((Account) object);
        }

        public AccountFilter(Context context) {
            this.context = context;
        }


        public boolean accept(Account acc) {
            final String accName = acc.name;
            final boolean validEmail = LoginScreenFragment.isValidEmail(accName);
            final boolean hasAccount = hasAccount(context, accName);
            LOG.d("acc = " +  acc + " accName = " + accName);
            LOG.d("acc = " +  acc + " validEmail = " + validEmail);
            LOG.d("acc = " +  acc + " hasAccount = " + hasAccount);

            return validEmail && !hasAccount && isAllowedAccount(accName);
        }
    }

    /**
     * Shown only while BaseSettingsActivity.isSettingEnabled is false, read on each canBeShown
     * call.
     */
    public static class SettingsHiddenRuleProvider extends PlateShownChecker {

        @Override
        public ShowRule createRule(final Plate plate) {
            return new ShowRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return !BaseSettingsActivity.isSettingEnabled(context);
                }

                // These rules ignore plate events; their answer depends only on state read at
                // check time.
                @Override
                public void accept(EventsAcceptor.Event event) {
                }
            };
        }
    }

    /**
     * The brand answer, including AppInviteDialog.canShow(), is computed once when createRule runs
     * and passed in as a fixed value.
     */
    public static class ConnectionRuleProvider extends PlateShownChecker {

        @Override
        public ShowRule createRule(Plate plate) {
            return new PredefinedResultRule(isShownForBrand());
        }
    }

    /**
     * Fixed result from the brand checks, which with the current strings is true.
     */
    public static class MailRuleProvider extends PlateShownChecker {

        @Override
        public ShowRule createRule(Plate plate) {
            return new PredefinedResultRule(isSisterBrand() || isMainBrand() || isFirstPartnerBrand());
        }
    }

    /**
     * AND of TextMarkdownRule and TransportRule over the plate's custom info and PlateExecutedRule
     * over the plate id.
     */
    public static class CompositeRuleProvider extends PlateShownChecker {

        @Override
        protected ShowRule createRule(Plate plate) {
            return new CompositeShowRuleAnd(new TextMarkdownRule(plate.getCustomPlateInfo()),
                    new TransportRule(plate.getCustomPlateInfo()),
                    new PlateExecutedRule(plate.getId()));
        }
    }

    /**
     * Fixed to isDefaultBrand(), which is true with the current strings.
     */
    public static class DefaultRuleProvider extends PlateShownChecker {

        @Override
        protected ShowRule createRule(Plate plate) {
            return new PredefinedResultRule(isDefaultBrand());
        }
    }

    /**
     * Checks on each call both the brand and that the plate's share package can take a text/plain
     * send, the same kind of intent ShareAction starts.
     */
    public static class ShareAppRuleProvider extends PlateShownChecker {

        @Override
        public ShowRule createRule(final Plate plate) {
            return new ShowRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return (isSisterBrand() || isMainBrand()) &&
                            canHandleSharePackage(context, SocialShareType.create(plate.getSocialShareType()).getPkg());
                }

                @Override
                public void accept(EventsAcceptor.Event event) {
                }
            };
        }
    }

    /**
     * Shown while BaseSettingsActivity.isAppRated is false; PlayMarketAction calls markAppRated
     * before opening the store.
     */
    public static class SettingsRuleProvider extends PlateShownChecker {

        @Override
        public ShowRule createRule(final Plate plate) {
            return new ShowRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return !BaseSettingsActivity.isAppRated(context);
                }

                @Override
                public void accept(EventsAcceptor.Event event) {
                }
            };
        }
    }

    /**
     * Shown while at least one free Google account exists; the device account list is queried on
     * every call.
     */
    public static class GoogleAccountRuleProvider extends PlateShownChecker {

        @Override
        public ShowRule createRule(Plate plate) {
            return new ShowRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return !getFreeGoogleAccounts(context.getApplicationContext()).isEmpty();
                }

                @Override
                public void accept(EventsAcceptor.Event event) {
                }
            };
        }
    }

    /**
     * Shown while at least one free account of any type exists, the same set AddMailAccountAction
     * then filters by domain.
     */
    public static class EmailAccountRuleProvider extends PlateShownChecker {

        @Override
        public ShowRule createRule(Plate plate) {
            return new ShowRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return !getFreeEmailAccounts(context).isEmpty();
                }

                @Override
                public void accept(EventsAcceptor.Event event) {
                }
            };
        }
    }

    /**
     * Builds a condition that the value at the permission's resolver path equals the string
     * "false".
     */
    public static class PermissionRuleProvider extends PlateShownChecker {

        private Permission permission;

        public PermissionRuleProvider(Permission permission) {
            this.permission = permission;
        }

        @Override
        public ShowRule createRule(Plate plate) {
            return new ConditionRule(Collections.singletonList(
                    new Condition(PermissionResolver.toPath(permission),
                            Condition.Clause.EQUAL, String.valueOf(false))
            ));
        }
    }

    /**
     * Always true, so only the two common rules from createRules decide.
     */
    public static class AlwaysShownRuleProvider extends PlateShownChecker {

        @Override
        protected ShowRule createRule(Plate plate) {
            return new ShowRule() {
                @Override
                public boolean canBeShown(Context context) {
                    return true;
                }

                @Override
                public void accept(EventsAcceptor.Event event) {
                }
            };
        }
    }

    /**
     * Maps an Account to its name for CollectionUtils.collect; being raw, any non-Account input
     * fails on the cast.
     */
    private static class AccountNameTransformer implements Transformer {
        @Override
        public Object transform(Object object) {
            return accountName((Account) object);
        }

        public String accountName(Account account) {
            return account.name;
        }
    }
}
