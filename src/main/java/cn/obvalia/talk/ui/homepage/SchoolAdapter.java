/*
 * Renders a list of badge entries as tappable rows showing an avatar, title, view count and
 * description, each opening its link in a web page. Rows are built once and reused through a
 * holder stored as the view tag, so lookups happen only on first inflation. A tap optionally
 * reports an analytics event, posts a view record for the badge's id to the server, and then opens
 * the web view.
 */
package cn.obvalia.talk.ui.homepage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.badge.Badge;
import cn.obvalia.talk.device.ApiClient;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.web.WebViewActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class SchoolAdapter extends BaseListAdapter<Badge> {

    public SchoolAdapter(Context context, DataSource<? extends Badge> data) {
        super(context, data);
    }

    /**
     * Builds a JSON body holding only the badge id and posts it to the view endpoint; a
     * JSONException is only printed, so the post still goes out with whatever the body holds, and
     * no callback of its own is passed.
     */
    private void reportView(long id) {
        JSONObject postJson = new JSONObject();
        try {
            postJson.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        ApiClient.post("/ugc/honorwall/school/view", postJson, null);
    }

    @Override
    protected View getItemView(int position, View convertView, ViewGroup parent) {
        // Only fresh rows are inflated and have their child views looked up; recycled rows keep
        // the holder set as their tag.
        if (convertView == null) {
            SchoolHolder holder = new SchoolHolder();
            convertView = LayoutInflater.from(context)
                .inflate(AppResources.LayoutResources.view_item_teacher_school, null);
            holder.rootView = convertView.findViewById(AppResources.IdResources.rootView);
            holder.avatarView = convertView.findViewById(AppResources.IdResources
                .tvAvatar);
            holder.titleView = convertView.findViewById(AppResources.IdResources
                .tvTitle);
            holder.countView = convertView.findViewById(AppResources.IdResources
                .tvCount);
            holder.descriptionView = convertView.findViewById(AppResources.IdResources
                    .tvDescription);
            convertView.setTag(holder);
        }

        // Every binding step below runs for both new and recycled rows, so every field is
        // overwritten and no value from a previous item survives.
        final Badge badge = (Badge) getItem(position);
        SchoolHolder holer = (SchoolHolder) convertView.getTag();
        ServiceLocator.getPushService().display(badge.getAvatar(), holer.avatarView);
        holer.countView.setText(context.getString(AppResources.StringRes.study_count, badge.getViewCn()));
        holer.titleView.setText(badge.getTitle());
        holer.descriptionView.setText(badge.getDesc());

        // A new listener replaces the old one on each bind, so the click always acts on the badge
        // now shown in this row.
        holer.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The inherited emptyHint and loadingHint serve as the event key and value here;
                // nothing is reported when emptyHint is empty.
                if (!TextUtils.isEmpty(emptyHint)) {
                    EventReporter.reportEvent(context, emptyHint, loadingHint);
                }

                // The view is reported before the page opens, so the record is sent even if the
                // user leaves the page at once.
                reportView(badge.getId());
                WebViewActivity.open(context, badge.getLink());
            }
        });

        return convertView;
    }

    private class SchoolHolder {
        View rootView;
        ImageView avatarView;
        TextView titleView;
        TextView countView;
        TextView descriptionView;
    }
}
