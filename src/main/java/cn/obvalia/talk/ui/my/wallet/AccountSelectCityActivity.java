/*
 * Shows a list of cities handed in by the caller and returns the tapped one. start puts the list
 * into the intent as a serializable extra, initData reads it back and reports failure to the base
 * class when it is missing or empty, and a tap sends RESULT_OK with the chosen NamedCode under
 * "city". AccountSelectProvinceActivity opens this screen with one province's cities and forwards
 * the result.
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
import cn.obvalia.talk.net.NamedCode;
import cn.obvalia.talk.ui.base.BaseActivity;

import java.io.Serializable;
import java.util.ArrayList;

public class AccountSelectCityActivity extends BaseActivity {

    private ListView listView;
    private ArrayList<NamedCode> cities;

    /**
     * The list travels as a serializable extra, so the NamedCode elements must serialize along
     * with the ArrayList.
     */
    public static void start(Activity activity, ArrayList<NamedCode> cities, int request) {
        Intent intent = new Intent(activity, AccountSelectCityActivity.class);
        intent.putExtra("cities", cities);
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
        Intent data = getIntent();
        // The cast is unchecked.
        cities = (ArrayList<NamedCode>) data.getSerializableExtra("cities");
        // False here means there is no usable city list, e.g. a province with zero cities.
        return cities != null && !cities.isEmpty();
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(R.string.salary_account_title_city_name));
        CityAdapter adapter = new CityAdapter(this, cities);
        listView.setAdapter(adapter);
    }

    @Override
    protected void registerListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Reads from the activity's own list, which is the same list the adapter shows, so
                // click positions line up with rows.
                intent.putExtra("city", (Serializable) cities.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    private class CityAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<NamedCode> cities;

        public CityAdapter(Context context, ArrayList<NamedCode> datas) {
            this.context = context;
            this.cities = datas;
        }

        @Override
        public int getCount() {
            return cities == null ? 0 : cities.size();
        }

        @Override
        public Object getItem(int position) {
            return cities.get(position);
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

            // The holder is fetched from the tag for both new and recycled rows.
            viewHolder = (ViewHolder) convertView.getTag();
            NamedCode city = (NamedCode) getItem(position);
            viewHolder.nameText.setText(city.getName());

            return convertView;
        }

        private class ViewHolder {
            private TextView nameText;
        }
    }
}
