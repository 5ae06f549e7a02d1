/*
 * Runs the first step of a two-step province-then-city choice. Provinces come from
 * ServiceLocator's network helper, and while alive the activity listens for onCitiesLoaded so that
 * a late load refreshes the list. Tapping a province remembers it and opens
 * AccountSelectCityActivity with that province's cities under request 1000. When that screen
 * returns RESULT_OK, this activity adds the province to the city result and passes the combined
 * intent back to its own caller.
 */
package cn.obvalia.talk.ui.my.wallet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.account.CityManager;
import cn.obvalia.talk.net.ProvinceInfo;
import cn.obvalia.talk.ui.base.BaseActivity;

import java.util.ArrayList;

public class AccountSelectProvinceActivity extends BaseActivity implements CityManager.CityListener {

    private ListView listView;
    private ProvinceAdapter adapter;
    /**
     * Set on each tap and read in onActivityResult, so it must still hold the tapped province when
     * the city screen returns.
     */
    private ProvinceInfo selectedProvince;

    public static void start(Activity activity, int request) {
        Intent intent = new Intent(activity, AccountSelectProvinceActivity.class);
        activity.startActivityForResult(intent, request);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_account_bank_info_select;
    }

    @Override
    protected void getViews() {
        listView = findViewById(R.id.lvData);
    }

    @Override
    protected boolean initData() {
        // Paired with removeListener in onDestroy.
        ServiceLocator.getNetworkHelper().addListener(this);
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(R.string.salary_account_title_province));
        // getCities yields ProvinceInfo entries, each carrying its own city list; refreshProvinces
        // then reads it once more.
        adapter = new ProvinceAdapter(this, ServiceLocator.getNetworkHelper().getCities());
        listView.setAdapter(adapter);
        refreshProvinces();
    }

    @Override
    protected void registerListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedProvince = (ProvinceInfo) adapter.getItem(position);
                // A null entry opens nothing.
                if (selectedProvince != null) {
                    // onActivityResult checks for 1000 to recognise the city screen's result.
                    AccountSelectCityActivity.start(AccountSelectProvinceActivity.this, selectedProvince.getCities(), 1000);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        ServiceLocator.getNetworkHelper().removeListener(this);
        super.onDestroy();
    }

    private class ProvinceAdapter extends BaseAdapter {

        private ArrayList<ProvinceInfo> provinces;
        private Context context;

        public ProvinceAdapter(Context context, ArrayList<ProvinceInfo> provinces) {
            this.provinces = provinces;
            this.context = context;
        }

        public void setProvinces(ArrayList<ProvinceInfo> provinces) {
            this.provinces = provinces;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return provinces == null ? 0 : provinces.size();
        }

        @Override
        public Object getItem(int position) {
            return provinces.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_country, null);
                viewHolder.nameText = convertView.findViewById(R.id.tv_country);
                convertView.setTag(viewHolder);
            }

            viewHolder = (ViewHolder) convertView.getTag();
            ProvinceInfo province = (ProvinceInfo) getItem(position);
            viewHolder.nameText.setText(province.getName());

            return convertView;
        }

        private class ViewHolder {
            private TextView nameText;
        }

    }

    /**
     * Called by the network helper once its data loads; rebuilding the rows keeps a screen that
     * opened before the load from staying empty.
     */
    @Override
    public void onCitiesLoaded() {
        refreshProvinces();
    }

    public void refreshProvinces() {
        // Skips the update until initViews has built the adapter.
        if (adapter != null) {
            adapter.setProvinces(ServiceLocator.getNetworkHelper().getCities());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled city pick leaves this screen open so the user can choose another province.
        if (Activity.RESULT_OK == resultCode) {
            if (requestCode == 1000) {
                if (data != null) {
                    // Reuses the city screen's intent, so the caller receives both the "city" and
                    // the "province" extras.
                    data.putExtra("province", selectedProvince);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        }
    }
}
