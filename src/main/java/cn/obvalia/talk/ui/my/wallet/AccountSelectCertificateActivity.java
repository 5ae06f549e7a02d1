/*
 * Offers a fixed list of five identity document types and returns the chosen one as a number. The
 * labels come from string resources in a set order, CertificateAdapter shows them as rows, and a
 * tap sends back RESULT_OK with an int under "certificate" before closing.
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
import cn.obvalia.talk.ui.base.BaseActivity;

import java.util.ArrayList;

public class AccountSelectCertificateActivity extends BaseActivity {

    private ListView listView;
    private CertificateAdapter adapter;

    public static void start(Activity activity, int request) {
        Intent intent = new Intent(activity, AccountSelectCertificateActivity.class);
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

        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(R.string.salary_account_certificate));
        // The order of these adds fixes the numbers returned: id_card is 1, id_card_foreign 2,
        // id_card_hongkong 3, id_card_taiwan 4 and id_card_aomen 5. Inserting or reordering
        // entries changes what callers receive for the same choice.
        ArrayList<String> namedCodes = new ArrayList<>();
        namedCodes.add(getString(R.string.id_card));
        namedCodes.add(getString(R.string.id_card_foreign));
        namedCodes.add(getString(R.string.id_card_hongkong));
        namedCodes.add(getString(R.string.id_card_taiwan));
        namedCodes.add(getString(R.string.id_card_aomen));

        adapter = new CertificateAdapter(this, namedCodes);
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void registerListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // Positions start at zero, so one is added: tapping the third row returns 3.
                intent.putExtra("certificate", position + 1);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Holds the label strings and treats a null list as empty.
     */
    private class CertificateAdapter extends BaseAdapter {

        private ArrayList<String> items;
        private Context context;

        public CertificateAdapter(Context context, ArrayList<String> datas) {
            this.items = datas;
            this.context = context;
        }

        @Override
        public int getCount() {
            return items == null ? 0 : items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids equal their positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;

            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.view_item_country, null);
                viewHolder.nameText = convertView.findViewById(R.id.tv_country);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Reads the label straight from the list, the same value getItem would return.
            viewHolder.nameText.setText(items.get(position));

            return convertView;
        }

        private class ViewHolder {
            private TextView nameText;
        }
    }

}
