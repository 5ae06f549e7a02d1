/*
 * Lets the user pick a country calling code. initData loads the cached countries and returns false
 * when the cache gives null. initViews builds one label per country in list order, and a tap
 * returns the code at the same position to the caller.
 */
package cn.obvalia.talk.ui.my.account;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.ui.base.BaseActivity;

/**
 * 选择国家和地区
 * <p>
 * Lists the known countries with their calling codes. A tap returns the chosen code under
 * "CountryCode".
 */
public class CountryActivity extends BaseActivity {
    private ListView countryList;
    private ArrayList<CountryInfo> countries;

    public static void start(Activity activity, int requestCode) {
        // The caller receives the code in onActivityResult under its own requestCode.
        activity.startActivityForResult(new Intent(activity, CountryActivity.class), requestCode);
    }

    @Override
    protected int getLayoutResId() {
        return AppResources.LayoutResources.activity_country;
    }

    @Override
    protected boolean initData() {
        countries = ServiceLocator.getCacheStore().getCountries();
        // A null list fails setup. An empty list still opens, with no rows.
        return null != countries;
    }

    @Override
    protected void getViews() {
        countryList = findViewById(AppResources.IdResources.lvCountries);
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(AppResources.StringRes.select_country));
        ArrayList<String> names = new ArrayList<>();
        for (CountryInfo country : countries) {
            // Uses the Chinese name when the display language is Chinese, and getCountry's name
            // otherwise.
            String name = DisplayUtils.isChineseLanguage() ? country.getChineseName() : country.getCountry();
            // For example, a country named France with code 33 shows as "France  +33", with two
            // spaces before the plus.
            names.add(name + "  +" + country.getCode());
        }
        countryList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void registerListeners() {
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The labels were built in the same order as countries, so the tapped position
                // indexes the list directly.
                intent.putExtra("CountryCode", countries.get(position).getCode());
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }
}
