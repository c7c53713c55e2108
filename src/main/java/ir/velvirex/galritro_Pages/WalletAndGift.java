/*
 * Hosts a two-tab page whose tabs hold the Gift and Wallet fragments in a FragmentTabHost on the
 * child fragment manager. setupTabHost adds the tabs once per tab host, selects Wallet by default,
 * then applies an optional targetTab argument through the static onChangeTab. setCurrentTab
 * recolors the tab views, records the index in the static salesCurrentTab and switches the tab. On
 * resume or unhide, refresh uses that index to make the visible child reload through its
 * onHiddenChanged(false).
 */
package ir.velvirex.galritro_Pages;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTabHost;

import ir.velvirex.R;
import ir.velvirex.galritro_GUI.Listenter.OnChangeTab;
import ir.velvirex.galritro_Operations.Operations;

public class WalletAndGift extends Fragment implements TabHost.OnTabChangeListener, OnChangeTab,View.OnClickListener {
    private View view;
    private View           tabView;
    TextView back;
    public  FragmentTabHost tabHost;
    /**
     * Static, so the value outlives each instance; refresh reads it to pick the child to reload, 0
     * for Gift and 1 for Wallet.
     */
    static public int              salesCurrentTab;
    /**
     * Points to the most recently created instance, set in initValue.
     */
    static OnChangeTab  onChangeTab;
    /**
     * The parent view group passed to onCreateView; Wallet reads it to place WalletCharge.
     */
    ViewGroup container;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.wallet_and_gift, container, false);
        this.container=container;
        findView();
        initValue();
        setupTabHost();
        return view;
    }

    private void findView() {
        tabHost = view.findViewById(android.R.id.tabhost);
        back= view.findViewById(R.id.back);
    }

    private void initValue() {
        onChangeTab=this;
        back.setOnClickListener(this);
    }

    private void setupTabHost() {
        tabHost.setup(getContext(), getChildFragmentManager(), android.R.id.tabcontent);
        tabHost.setOnTabChangedListener(this);
        tabHost.getTabWidget().setDividerDrawable(null);

        try {
            // Tabs are added once per tab host, also to the new one made when the page comes
            // back from the back stack.
            if (tabHost.getTabWidget().getTabCount() == 0) {
                setupTab(getResources().getString(R.string.gift), getResources().getString(R.string.icon_gift), Integer.valueOf(Operations.Gift));
                setupTab(getResources().getString(R.string.wallet), getResources().getString(R.string.icon_wallet), Integer.valueOf(Operations.Wallet));
                for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
                    final int finalI = i;
                    // Replaces the tab host's own click handling so that a tap goes through
                    // setCurrentTab and the colors change with the tab; finalI gives each listener
                    // its own index.
                    tabHost.getTabWidget().getChildTabViewAt(i).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            setCurrentTab(finalI);
                        }
                    });
                }
            }
            // Wallet, at index 1, is selected first, and a targetTab argument then overrides it.
            // For an index with no tab view, getChildTabViewAt returns null, and the resulting
            // exception is swallowed by the catch below.
            setCurrentTab(1);
            if (getArguments() != null) {
                int targetTab = getArguments().getInt("targetTab", -1);
                if (targetTab != -1) {
                    onChangeTab.setTab(targetTab);
                }
            }
        }catch (Exception ignored){
        }
    }

    private void setupTab(String label, String icon, int tag) {
        tabView = createTabView(tabHost.getContext(), label, icon);
        // The spec tag is the decimal form of tag, and FragmentTabHost uses it as the child
        // fragment's tag; refresh looks the fragments up by Operations.Gift and Operations.Wallet.
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(String.valueOf(tag)).setIndicator(tabView);
        // Every TabSpec needs content, but FragmentTabHost shows the fragment itself, so an empty
        // view is returned.
        tabSpec.setContent(new TabHost.TabContentFactory() {

            @Override
            public View createTabContent(String arg0) {
                View v = new View(tabHost.getContext());
                v.setMinimumWidth(0);
                v.setMinimumHeight(0);
                return v;
            }
        });

        // Tag 300 adds Wallet and 301 adds Gift; any other tag adds no tab. The first setupTab
        // call gets index 0 and the second index 1, and refresh expects these to be Gift and
        // Wallet.
        switch (tag) {
            case 300:
                tabHost.addTab(tabSpec, Wallet.class, null);
                break;

            case 301:
                tabHost.addTab(tabSpec,Gift.class,null);
                break;
        }
    }

    private void setCurrentTab(int num) {
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            View view = tabHost.getTabWidget().getChildTabViewAt(i);
            // The selected tab gets a white label and a green icon.
            TextView tabIcon = view.findViewById(R.id.icon);
            TextView tabLabel = view.findViewById(R.id.text);
            // Every tab is first reset to the unselected color, then the chosen one is
            // highlighted.
            tabIcon.setTextColor(Color.parseColor("#818181"));
            tabLabel.setTextColor(Color.parseColor("#818181"));
        }
        View currentTabView = tabHost.getTabWidget().getChildTabViewAt(num);
        TextView tabIcon = currentTabView.findViewById(R.id.icon);
        TextView tabLabel = currentTabView.findViewById(R.id.text);
        tabLabel.setTextColor(getResources().getColor(R.color.white));
        tabIcon.setTextColor(Color.parseColor("#0db5a8"));
        salesCurrentTab = num;
        tabHost.setCurrentTab(num);
    }

    private View createTabView(final Context context, final String text, final String icon) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_menu_item_2, null);
        TextView tabIcon = view.findViewById(R.id.icon);
        TextView tabLabel = view.findViewById(R.id.text);
        tabLabel.setText(text);
        tabIcon.setText(icon);
        return view;
    }

    @Override
    public void onTabChanged(String tabId) {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            refresh();
        }
    }

    @Override
    public void setTab(int tabIndex) {
        setCurrentTab(tabIndex);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.back:
                Operations.onBackPressedFragment(this);
                break;
        }
    }

    private void refresh() {
        // Does nothing if the child fragment has not been created yet or if salesCurrentTab is
        // outside 0..1.
        switch (WalletAndGift.salesCurrentTab) {
            case 0:
                Gift gift = (Gift) getChildFragmentManager().findFragmentByTag(Operations.Gift);
                if (gift != null) {
                    gift.onHiddenChanged(false);
                }
                break;

            case 1:
                Wallet wallet = (Wallet) getChildFragmentManager().findFragmentByTag(Operations.Wallet);
                if (wallet != null) {
                    wallet.onHiddenChanged(false);
                }
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the current tab's data each time the page resumes.
        refresh();
    }
}
