/*
 * Builds a list whose adapter is filled by the ads service's load command, and reports taps on
 * appwall banner rows back to that same service. The list, adapter and click listener are set up
 * before loading starts, so a result can be shown whenever it arrives. If the activity is
 * finishing when the result comes, the result is dropped.
 */
package ru.pelraro.ui;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.my.mail.R;
import com.my.target.nativeads.banners.NativeAppwallBanner;

import java.util.List;

import ru.pelraro.ads.AdsService;
import ru.pelraro.ads.MyTargetAdsManager;
import ru.pelraro.fragments.adapter.AppwallSection;
import ru.pelraro.fragments.adapter.FolderListAdapter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;

/**
 * Every promoted app of the ad network's appwall in one list (opened from the attach panel's
 * folder list); a tap on an app is reported to the ad network, which opens it.
 */
public class AllAppsPromoActivity extends AppCompatActivity {

    /**
     * Created in onCreate; the load callback later replaces its sections.
     */
    private FolderListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.compose_all_apps_promo);
        adapter = new FolderListAdapter(this);
        ListView list = (ListView) findViewById(R.id.all_apps_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only items that are appwall banners lead to a click report; a tap on any other
                // kind of item does nothing.
                Object item = parent.getAdapter().getItem(position);
                if (item instanceof NativeAppwallBanner) {
                    getAdsService().onBannerClick((NativeAppwallBanner) item);
                }
            }
        });
        getAdsService().load(new CommandCompleteListener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onCommandComplete(Command command) {
                // The result is skipped when the activity is finishing, or when the result is not
                // a List. A null result also fails instanceof. The element type is never checked,
                // hence the unchecked cast to a list of sections.
                if (!isFinishing() && command.getResult() instanceof List) {
                    adapter.setSections((List<AppwallSection>) command.getResult());
                }
            }
        });
    }

    /**
     * Looked up from this activity on each call instead of being kept in a field.
     */
    private AdsService getAdsService() {
        return MyTargetAdsManager.from(this);
    }
}
