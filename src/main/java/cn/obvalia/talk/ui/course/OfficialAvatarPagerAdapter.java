/*
 * Pages through a list of MediaInfo images, inflating one page per position and loading its
 * original URL into an image view. Each page view is itself the key object the pager tracks, so
 * isViewFromObject compares identity and destroyItem removes that same view.
 */
package cn.obvalia.talk.ui.course;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.image.MediaInfo;

import java.util.ArrayList;

public class OfficialAvatarPagerAdapter extends PagerAdapter {
    /**
     * The initial empty list is replaced by the constructor argument, which may be null; getCount
     * then gives 0.
     */
    private ArrayList<MediaInfo> items = new ArrayList<>();
    private Context context;
    public OfficialAvatarPagerAdapter(Context context, ArrayList<MediaInfo> infoList) {
        this.context = context;
        items = infoList;
    }

    @Override
    public int getCount() {
        return null == items ? 0 : items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.view_official_avatar, container, false);
        MediaInfo mediaInfo = items.get(position);

        ImageView imageView = view.findViewById(R.id.imvPreface);
        ServiceLocator.getPushService().display(mediaInfo.getOriginUrl(), imageView);

        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
