/*
 * Builds a reusable card for one teacher: avatar, name, an official badge, one detail line, an
 * optional online status, a colour label or level medal, and a country flag. The constructor
 * inflates the layout, looks up the child views and attaches the click handler; bind then fills
 * the card for a given teacher and may be called again to reuse the card. A click opens that
 * teacher's profile and optionally reports an analytics event. The card stores itself as the root
 * view's tag so holders of the view can get the card back.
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
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.chat.TeacherInfo;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.widget.StatusView;

import java.util.ArrayList;

public class ServicerCardView {

  private Context context;
  private View rootView;

  private PictureView avatarView;
  private StatusView statusView;

  private TextView nicknameView;
  private TextView durationView;
  private TextView frameView;

  private PictureView medalView;
  private PictureView flagView;

  /**
   * Set by bind; the click handler reads it, so bind must run before the card can be tapped.
   */
  private TeacherInfo servicer;

  protected String eventKey = "";
  protected String eventValue = "";

  private View officialFlagView;

  public ServicerCardView(Context context, String eventKey, String eventValue) {
    this.context = context;
    this.rootView = LayoutInflater.from(context).inflate(AppResources.LayoutResources
        .view_item_servicer, null);
    // Lets code that only has the root view recover this card object through getTag().
    this.rootView.setTag(this);
    this.eventKey = eventKey;
    this.eventValue = eventValue;
    bindViews();
    setClickListener();
  }

  /**
   * Chooses the detail line by type: 0 shows hours on app type 3 and the teacher's label text
   * otherwise, 1 the price, 2 the score and 3 the hours; any other type leaves the line empty. For
   * hours, a plural "s" is added only when the display language is not Chinese and the raw
   * duration passes isHighLevel, so a duration of 4000 gets "s" while 100 does not.
   */
  private void setDetailText(int type) {
    String durationStr = "";
    if (type == 0) {
      if (BaseApplication.getAppType() == 3) {
        durationStr = servicer.getDurationHours()
            + context.getString(AppResources.StringRes.my_course_time_hour)
            + (DisplayUtils.isChinese() ? "" : (isHighLevel(servicer.getDuration()) ? "s" : ""));
      } else {
        durationStr = servicer.getLabelText();
      }
    } else if (type == 1) {
      durationStr = context.getString(AppResources.StringRes.servicer_price,
          servicer.getPriceText());
    } else if (type == 2) {
      // The score is turned into a string by appending "" before it fills the format argument.
      durationStr = context.getString(AppResources.StringRes.server_points, servicer.getScore()
          + "");
    } else if (type == 3) {
      durationStr = servicer.getDurationHours()
          + context.getString(AppResources.StringRes.my_course_time_hour)
          + (DisplayUtils.isChinese() ? "" : (isHighLevel(servicer.getDuration()) ? "s" : ""));
    }

    durationView.setText(durationStr);
  }

  private void bindViews() {
    avatarView = rootView.findViewById(AppResources.IdResources.pvAvatar);
    statusView = rootView.findViewById(AppResources.IdResources.vStatus);

    nicknameView = rootView.findViewById(AppResources.IdResources.tvNickname);
    durationView = rootView.findViewById(AppResources.IdResources.tvDuration);

    frameView = rootView.findViewById(AppResources.IdResources.tvFrame);

    medalView = rootView.findViewById(AppResources.IdResources.pvMedal);
    flagView = rootView.findViewById(AppResources.IdResources.pvFlag);
    officialFlagView = rootView.findViewById(AppResources.IdResources.vgPalFishTeacher);
  }

  private void setClickListener() {
    rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.info("uid: " + servicer.getId());
        ProfileLauncher.launchProfile(context, servicer);
        if (!TextUtils.isEmpty(eventKey)) {
          EventReporter.reportEvent(context, eventKey, eventValue);
        }
      }
    });
  }

  public View getView() {
    return rootView;
  }

  /**
   * Fills every view for the given teacher; each branch sets visibility both ways, so a reused
   * card never keeps state from a previous teacher. detailOrStatus is passed to setDetailText as
   * the detail type, and showStatus decides whether the status view is shown and filled.
   */
  public void bind(TeacherInfo servicer, int detailOrStatus, boolean showStatus) {
    this.servicer = servicer;
    String avatarUri = this.servicer.getAvatarImage().getUrl();
    ServiceLocator.getPushService().displayWithDefault(avatarUri, avatarView,
		AppResources.ImageResources.default_avatar);
    nicknameView.setText(this.servicer.getName());

    if (this.servicer.isOfficialTeacher()) {
      officialFlagView.setVisibility(View.VISIBLE);
    } else {
      officialFlagView.setVisibility(View.GONE);
    }

    setDetailText(detailOrStatus);

    if (showStatus) {
      statusView.setVisibility(View.VISIBLE);
      statusView.setData(this.servicer.getStatus());
    } else {
      statusView.setVisibility(View.GONE);
    }

    // A colour label wins over the level medal: with a label only the text frame shows, without
    // one the medal shows if the teacher has a level, otherwise both stay hidden.
    if (!TextUtils.isEmpty(this.servicer.getColorBar())) {
      medalView.setVisibility(View.GONE);
      frameView.setVisibility(View.VISIBLE);
      frameView.setText(this.servicer.getColorBar());
    } else {
      if (this.servicer.hasLevel()) {
        medalView.setVisibility(View.VISIBLE);
        frameView.setVisibility(View.GONE);
        medalView.setData(this.servicer.getLevelImage());
      } else {
        frameView.setVisibility(View.GONE);
        medalView.setVisibility(View.GONE);
      }
    }

    // The flag starts hidden and is shown only when a cached country's domain equals the teacher's
    // country and that country has an image URI.
    flagView.setVisibility(View.GONE);
    if (!TextUtils.isEmpty(servicer.getCountry())) {
      ArrayList<CountryInfo> countries = ServiceLocator.getCacheStore().getCountries();
      for (CountryInfo countryInfo : countries) {
        // The scan stops at the first matching domain, even when that country has no URI, so later
        // entries with the same domain are never used.
        if (countryInfo.getDomain().equals(servicer.getCountry())) {
          if (countryInfo.getUri() != null) {
            flagView.setVisibility(View.VISIBLE);
            flagView.setData(countryInfo.getUri());
          }
          break;
        }
      }
    }
  }

  /**
   * Compares the raw duration against a fixed threshold; only setDetailText uses it, to pick the
   * plural ending.
   */
  public boolean isHighLevel(long duration) {
    return duration >= 3636;
  }
}
