/*
 * Inflates and fills one recommended-teacher card, storing itself in the view's tag so an adapter
 * can reuse it. bind sets the current teacher first, because the sort line and the click handler
 * both read that field, and then fills the avatar, description, badge, sort line, status, medal or
 * colour bar, and the flag and nickname. The click listener is attached only once, in the
 * constructor, and always opens the profile of whichever teacher was bound last.
 */
package cn.obvalia.talk.ui.homepage;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import cn.cydevex.ui.widget.PictureView;
import cn.cydevex.util.DisplayUtils;
import cn.cydevex.util.Logger;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.FilterLabelRequest;
import cn.obvalia.talk.chat.ServicerStatus;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.widget.StatusView;

import java.util.List;

public class ServicerRecommendHolder {
    private View itemView;
    private Context context;
    private PictureView avatarView;
    private TextView statusText;
    private TextView nicknameView;
    private TextView descriptionView;
    private TextView durationView;
    private TextView frameView;
    private PictureView medalView;
    private PictureView flagView;
    private View palFishBadge;
    private StatusView statusIndicator;

    private TeacherInfo servicer;

    /**
     * These hold the adapter's empty and loading hint strings as given, and are used only as the
     * event name and tag reported on click.
     */
    protected String pageName = "";
    protected String pageTag = "";

    public ServicerRecommendHolder(Context context, String emptyPrompt, String loadingText) {
        this.context = context;
        itemView = LayoutInflater.from(context).inflate(AppResources.LayoutResources.view_item_servicer_recommend, null);
        itemView.setTag(this);
        this.pageName = emptyPrompt;
        this.pageTag = loadingText;
        findViews();
        setupClickListener();
    }

    /**
     * The sort type decides what the secondary line shows. General sort shows hours and followers
     * separated by three spaces, duration sort shows hours only, price sort shows the price and
     * followers sort shows followers. Outside Chinese, "s" is added after the hours once the
     * duration passes isAboveThreshold. Any other sort value leaves the line empty.
     */
    private void updateSortInfo(int sortType) {
        String content = "";

        if (sortType == FilterLabelRequest.SortType.kGeneralSort.getSortValue()) {
            StringBuilder builder = new StringBuilder();
            builder.append(context.getString(AppResources.StringRes.servicer_search_item_time4, servicer.getDurationHours()));
            if (!DisplayUtils.isChinese() && isAboveThreshold(servicer.getDuration()))
            {
                builder.append("s");
            }
            builder.append("   ");
            builder.append(context.getString(AppResources.StringRes.servicer_profile_followers1, servicer.getFollowers()));
            content = builder.toString();
        }  else if (sortType == FilterLabelRequest.SortType.kPriceSort.getSortValue()) {
            content = context.getString(AppResources.StringRes.servicer_price, servicer.getPriceText());
        }  else if (sortType == FilterLabelRequest.SortType.kDurationSort.getSortValue()) {
            StringBuilder builder = new StringBuilder();
            builder.append(context.getString(AppResources.StringRes.servicer_search_item_time4, servicer.getDurationHours()));
            if (!DisplayUtils.isChinese() && isAboveThreshold(servicer.getDuration()))
            {
                builder.append("s");
            }
            content = builder.toString();
        }  else if (sortType == FilterLabelRequest.SortType.kFollowersSort.getSortValue()) {
            content = context.getString(AppResources.StringRes.servicer_profile_followers1, servicer.getFollowers());
        }
        durationView.setText(content);
    }

    /**
     * Sets the status text and its colour for the online, busy and offline states. Any other
     * status leaves the text and colour exactly as they were.
     */
    private void updateStatus(ServicerStatus status) {
        switch (status) {
            case kOnline:{
                statusText.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_green));
                statusText.setText(context.getString(AppResources.StringRes.notification_status_online));
                break;
            }
            case kBusy:{
                statusText.setTextColor(context.getResources().getColor(AppResources.ColorResources.main_red));
                statusText.setText(context.getString(AppResources.StringRes.status_busy));
                break;
            }
            case kOffline: {
                statusText.setTextColor(context.getResources().getColor(AppResources.ColorResources.text_color_92));
                statusText.setText(context.getString(AppResources.StringRes.notification_status_offline));
                break;
            }
            default: {
                break;
            }
        }
    }

    private void findViews() {
        avatarView = itemView.findViewById(AppResources.IdResources.pvAvatar);
        statusText = itemView.findViewById(AppResources.IdResources.tvStatus);
        nicknameView = itemView.findViewById(AppResources.IdResources.tvNickname);
        descriptionView = itemView.findViewById(AppResources.IdResources.tvDescription);
        durationView = itemView.findViewById(AppResources.IdResources.tvDuration);
        frameView = itemView.findViewById(AppResources.IdResources.tvFrame);
        medalView = itemView.findViewById(AppResources.IdResources.pvMedal);
        flagView = itemView.findViewById(AppResources.IdResources.pvFlag);
        palFishBadge = itemView.findViewById(AppResources.IdResources.vgPalFishTeacher);
        statusIndicator = itemView.findViewById(AppResources.IdResources.vStatus);
    }

    private void setupClickListener() {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Logger.info("uid: " + servicer.getId());
                ProfileLauncher.launchProfile(context, servicer);
                // An event is reported only when a page name was supplied, so an empty page name
                // gives a click with no report.
                if (!TextUtils.isEmpty(pageName)) {
                    EventReporter.reportEvent(context, pageName, pageTag);
                }
            }
        });
    }

    public View getItemView() {
        return itemView;
    }

    /**
     * Every view is set explicitly on each bind, because the holder is reused across teachers and
     * must not keep values from its previous teacher.
     */
    public void bind(TeacherInfo teacher, int sortType, boolean showDetails) {
        this.servicer = teacher;
        String avatarUrl = teacher.getAvatarImage().getUrl();
        ServiceLocator.getPushService().displayWithDefault(avatarUrl, avatarView, AppResources.ImageResources.default_avatar);
        descriptionView.setText(teacher.getUserDesc());
        if (teacher.isVerified()) {
            palFishBadge.setVisibility(View.VISIBLE);
        } else {
            palFishBadge.setVisibility(View.GONE);
        }
        updateSortInfo(sortType);

        if (showDetails) {
            statusIndicator.setVisibility(View.VISIBLE);
            statusIndicator.setData(teacher.getStatus());
        } else {
            statusIndicator.setVisibility(View.GONE);
        }
        updateStatus(teacher.getStatus());

        // A colour-bar text takes precedence over the level medal, and only one of the two is ever
        // visible.
        if (!TextUtils.isEmpty(teacher.getColorBar())) {
            medalView.setVisibility(View.GONE);
            frameView.setVisibility(View.VISIBLE);
            frameView.setText(teacher.getColorBar());
        } else if (teacher.hasLevel()) {
            medalView.setVisibility(View.VISIBLE);
            frameView.setVisibility(View.GONE);
            medalView.setData(servicer.getLevelImage());
        } else {
            frameView.setVisibility(View.GONE);
            medalView.setVisibility(View.GONE);
        }

        // The flag starts hidden, and it is shown only when a cached country's domain equals the
        // teacher's country and that country has an icon URI.
        flagView.setVisibility(View.GONE);
        String countrySuffix = "";
        if (!TextUtils.isEmpty(teacher.getCountry())) {
            List<CountryInfo> countries = ServiceLocator.getCacheStore().getCountries();
            // The first matching country wins. It adds ". " plus the Chinese or the default
            // country name to the nickname, so a teacher with no country or with no match shows
            // only the remark name.
            for (CountryInfo countryInfo : countries) {
                if (countryInfo.getDomain().equals(teacher.getCountry())) {
                    if (countryInfo.getUri() != null) {
                        flagView.setVisibility(View.VISIBLE);
                        flagView.setData(countryInfo.getUri());
                    }
                    StringBuilder nameBuilder = new StringBuilder();
                    nameBuilder.append(". ");
                    nameBuilder.append(DisplayUtils.isChinese() ? countryInfo.getChineseName() : countryInfo.getCountry());
                    countrySuffix = nameBuilder.toString();
                    break;
                }
            }
        }
        nicknameView.setText(teacher.getRemarkName() + countrySuffix);
    }

    // Whether the duration label takes a plural "s"
    public boolean isAboveThreshold(long value) {
        // The comparison includes the boundary: 3636 returns true, while 3635 returns false.
        return value >= 3636L;
    }
}
