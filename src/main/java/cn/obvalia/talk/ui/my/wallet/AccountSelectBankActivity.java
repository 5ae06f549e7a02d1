/*
 * Shows the banks held in ServiceLocator's local store and returns the one the user taps to the
 * calling activity. The activity registers as a BankListener in initData and unregisters in
 * onDestroy. While it is registered, onBanksLoaded re-reads the store and pushes the new list into
 * the adapter, so banks that finish loading after the screen opens still appear. The result intent
 * carries the chosen ShareCategory under the "bank" key with RESULT_OK.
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
import cn.obvalia.talk.account.BankManager;
import cn.obvalia.talk.net.ShareCategory;
import cn.obvalia.talk.ui.base.BaseActivity;

import java.util.ArrayList;

public class AccountSelectBankActivity extends BaseActivity implements BankManager.BankListener {

    private ListView listView;
    private BankAdapter adapter;

    /**
     * Launched for a result; request comes back to the caller's onActivityResult with the chosen
     * bank.
     */
    public static void start(Activity activity, int request) {
        Intent intent = new Intent(activity, AccountSelectBankActivity.class);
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
        ServiceLocator.getLocalStore().addListener(this);
        return true;
    }

    @Override
    protected void initViews() {
        getMNavBar().setLeftText(getString(R.string.salary_account_title_bank_name));
        // The adapter starts with whatever the store holds now, which may be null or partial;
        // refreshBanks then reads it once more.
        adapter = new BankAdapter(this, ServiceLocator.getLocalStore().getBanks());
        listView.setAdapter(adapter);
        refreshBanks();
    }

    @Override
    protected void registerListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // No header is added to the list, so the click position indexes the adapter
                // directly.
                ShareCategory lan = (ShareCategory) adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("bank", lan);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        ServiceLocator.getLocalStore().removeListener(this);
        super.onDestroy();
    }

    /**
     * Binds ShareCategory names into the shared country row layout.
     */
    private class BankAdapter extends BaseAdapter {

        private ArrayList<ShareCategory> banks;
        private Context context;

        public BankAdapter(Context context, ArrayList<ShareCategory> banks) {
            this.banks = banks;
            this.context = context;
        }

        public void setBanks(ArrayList<ShareCategory> banks) {
            this.banks = banks;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // A null bank list counts as zero rows.
            return banks == null ? 0 : banks.size();
        }

        @Override
        public Object getItem(int position) {
            return banks.get(position);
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

            // The holder is read from the tag for both new and recycled rows, because a new row's
            // tag was set just above.
            viewHolder = (ViewHolder) convertView.getTag();
            ShareCategory bank = (ShareCategory) getItem(position);
            viewHolder.nameText.setText(bank.getName());

            return convertView;
        }

        private class ViewHolder {
            private TextView nameText;
        }
    }

    /**
     * Does nothing until initViews has created the adapter, so an early onBanksLoaded is dropped;
     * the refresh at the end of initViews then reads the loaded data.
     */
    public void refreshBanks() {
        if (adapter != null) {
            adapter.setBanks(ServiceLocator.getLocalStore().getBanks());
        }
    }

    @Override
    public void onBanksLoaded() {
        refreshBanks();
    }
}
