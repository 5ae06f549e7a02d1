/*
 * Renders each transaction row of the wallet list from the paged data source, reusing inflated row
 * views through a holder stored as the view's tag.
 */
package cn.obvalia.talk.ui.my.wallet;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.account.TransitionDetail;

public class TransactionAdapter extends BaseListAdapter<TransitionDetail> {
    public TransactionAdapter(Context context, DataSource<? extends TransitionDetail> dataSource) {
        super(context, dataSource);
    }

    @Override
    protected View getItemView(int i, View itemView, ViewGroup viewGroup) {

        ViewHolder viewHolder;
        // A new row is inflated and its four views are looked up once; recycled rows get them back
        // from the tag.
        if (itemView == null){

            itemView = LayoutInflater.from(context).inflate(R.layout.view_item_transition, null);

            viewHolder = new ViewHolder();
            viewHolder.icon = itemView.findViewById(R.id.pvIcon);
            viewHolder.name = itemView.findViewById(R.id.tvName);
            viewHolder.status = itemView.findViewById(R.id.tvStatus);
            viewHolder.amount = itemView.findViewById(R.id.tvAmount);
            itemView.setTag(viewHolder);
        }else {
            viewHolder = (ViewHolder) itemView.getTag();
        }


        TransitionDetail item = dataSource.getItem(i);

        viewHolder.name.setText(item.getDisplayName());
        viewHolder.status.setText(item.getDateText() + "  " + item.getMemo());
        // Only amounts above zero get a plus sign and the green colour; zero and negative amounts
        // get a minus sign and red. The digits come from getAmountText, so the sign is added here.
        viewHolder.amount.setText((item.getAmount() > 0 ? "+" : "-") + "￥" + item.getAmountText());
        viewHolder.amount.setTextColor(item.getAmount() > 0 ? context.getResources().getColor(R.color.main_green) : context.getResources().getColor(R.color.main_red));

        viewHolder.icon.setData(item.getAvatar());
        return itemView;
    }

    /**
     * Caches the row's views so scrolling does not repeat findViewById.
     */
    private class ViewHolder{
        PictureView icon;
        TextView name;
        TextView status;
        TextView amount;
    }

}
