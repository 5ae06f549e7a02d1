/*
 * Renders recommended-course rows and keeps exactly one course selected. Each row shows the
 * teacher's avatar, nickname and country flag, the course duration and brief, a struck-through
 * list price and the price left after subtracting the data source's award. Tapping a row makes it
 * the selection, redraws the list and reports both prices to the listener. If nothing is selected
 * when row 0 is bound, row 0 becomes the selection and the listener is told at once. The data
 * source must be a RecommendListRequest, because the award is read by casting it.
 */
package cn.obvalia.talk.ui.my.account;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.b.paging.DataSource;
import cn.cydevex.ui.BaseListAdapter;
import cn.cydevex.ui.widget.PictureView;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.RecommendListRequest;
import cn.obvalia.talk.net.CountryInfo;
import cn.obvalia.talk.net.GroupMember;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.FormatUtils;
import cn.obvalia.talk.ui.utils.ProfileLauncher;

/**
 * Adapter for recommended courses with single selection. Only the row of the chosen course shows as
 * selected.
 */
public class RecommendCourseAdapter extends BaseListAdapter<Course> {

  /**
   * Caches the row's child views and is stored as the row's tag, so a recycled row skips the
   * findViewById lookups.
   */
  private class RecommendCourseViewHolder {
    ImageView selector;
    ImageView flag;
    PictureView avatar;
    TextView nickname;
    TextView duration;
    TextView description;
    TextView originalPrice;
    TextView price;
    View rootView;
  }

  /**
   * Stays null until row 0 is bound or the user taps a row. It is matched by course id, so a
   * reloaded Course object with the same id still shows as selected.
   */
  private Course selectedItem = null;

  public RecommendCourseAdapter(Context context, DataSource<? extends Course> dataSource) {
    super(context, dataSource);
  }

  @Override
  protected View getItemView(int position, View convertView, ViewGroup parent) {
    RecommendCourseViewHolder holder;
    if (null == convertView) {
      holder = new RecommendCourseViewHolder();
      convertView =
          LayoutInflater.from(context).inflate(R.layout.view_item_recommend_course, null);
      holder.selector = convertView.findViewById(R.id.imvSelector);
      holder.flag = convertView.findViewById(R.id.imvFlag);
      holder.avatar = convertView.findViewById(R.id.pvAvatar);
      holder.nickname = convertView.findViewById(R.id.tvNickname);
      holder.duration = convertView.findViewById(R.id.tvDuration);
      holder.description = convertView.findViewById(R.id.tvDescription);
      holder.originalPrice = convertView.findViewById(R.id.tvOriginalPrice);
      holder.price = (TextView) convertView.findViewById(R.id.tvPrice);
      holder.rootView = convertView.findViewById(R.id.rootView);
      // The strike-through paint flag is set only at inflation; a recycled row keeps it, so
      // binding never sets it again.
      holder.originalPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
      holder.originalPrice.getPaint().setAntiAlias(true);
      convertView.setTag(holder);
    } else {
      holder = (RecommendCourseViewHolder) convertView.getTag();
    }

    // Throws ClassCastException if the adapter was built with any other DataSource type.
    final int award = ((RecommendListRequest) dataSource).getAward();

    final Course item = (Course) getItem(position);
    final GroupMember teacher = item.getTeacher();
    // 选择框
    if (null != selectedItem && selectedItem.getCourseId() == item.getCourseId()) {
      holder.selector.setSelected(true);
    } else {
      holder.selector.setSelected(false);
    }

    String smallAvatar = teacher.getAvatarImage().getUrl();
    ServiceLocator
        .getPushService().displayWithDefault(smallAvatar, holder.avatar, R.mipmap.default_avatar);
    holder.nickname.setText(teacher.getRemarkName());

    // 国旗图标
    holder.flag.setVisibility(View.GONE);
    if (!TextUtils.isEmpty(teacher.getCountry())) {
      for (CountryInfo countryInfo : ServiceLocator.getCacheStore().getCountries()) {
        if (countryInfo.getDomain().equals(teacher.getCountry())) {
          if (null != countryInfo.getUri()) {
            holder.flag.setVisibility(View.VISIBLE);
            holder.flag.setImageBitmap(countryInfo.getUri().getBitmap());
          }
          break;
        }
      }
    }

    holder.duration.setText(context.getString(R.string.servicer_search_item_time,
        String.valueOf(item.getDurationMinutes())));
    holder.description.setText(item.getBrief());

    String originPrice = "\uffe5" + FormatUtils.formatCents((long) item.getPrice());
    holder.originalPrice.setText(originPrice);
    // The pay price is clamped at zero, and the literal "0" is used instead of formatCents output.
    // Example: price 5000 and award 6000 give "0"; price 5000 and award 2000 format 3000.
    String payPrice = (item.getPrice() - award) <= 0 ? "0"
        : FormatUtils.formatCents((long) (item.getPrice() - award));
    String price = "\uffe5" + payPrice;
    holder.price.setText(price);

    // 头像
    holder.avatar.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        EventReporter.reportEvent(context, "Lesson_For_New", "进入老师详情页");
        ProfileLauncher.launchProfile(context, teacher);
      }
    });

    // 点击整个item
    final String finalPayPrice = payPrice;
    holder.rootView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // notifyDataSetChanged rebinds every visible row, which clears the selector on the row
        // that was selected before.
        selectedItem = item;
        notifyDataSetChanged();
        if (null != itemSelectedListener) {
          itemSelectedListener.onCourseSelected(finalPayPrice,
              FormatUtils.formatCents((long) item.getPrice()));
        }
      }
    });

    // 默认第一个为选中
    if (selectedItem == null && position == 0) {
      holder.selector.setSelected(true);
      selectedItem = item;
      if (null != itemSelectedListener) {
        itemSelectedListener.onCourseSelected(payPrice, FormatUtils.formatCents((long) item.getPrice()));
      }
    }

    return convertView;
  }

  /**
   * May be null; both places that notify it check for null first.
   */
  private OnCourseSelectedListener itemSelectedListener;

  // 某一Item被选中时
  public interface OnCourseSelectedListener {
    /**
     * price is the amount payable after the award, and originPrice is the formatted list price.
     */
    void onCourseSelected(String price, String originPrice);
  }

  public void setItemSelectedListener(OnCourseSelectedListener itemSelectedListener) {
    this.itemSelectedListener = itemSelectedListener;
  }

  /**
   * Returns null until row 0 has been bound or a row has been tapped.
   */
  public Course getSelectedItem() {
    return selectedItem;
  }

}
