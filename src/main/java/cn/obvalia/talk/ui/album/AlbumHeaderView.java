/*
 * Builds the header for an album detail screen: cover image, title, play count, program count and
 * a collapsible description. The constructor inflates the layout and then must call findViews,
 * bindListeners and bindData in that order, since the later two use the looked-up views. setSign
 * shows both description views and sets expanded so the pre-draw listener can measure them. That
 * listener then collapses to the short view and decides whether to offer the more button. Clicks
 * toggle between the short and long views, and setAlbum rebinds new album data.
 */
package cn.obvalia.talk.ui.album;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.program.AlbumInfo;

public class AlbumHeaderView {
    private TextView tvTitle;
    private TextView tvPlaybackCount;
    private TextView tvProgram;
    private TextView tvSign;
    private TextView tvSignLong;
    private ImageView imvPreface;
    private TextView tvMore;
    private FrameLayout vgSign;

    /**
     * While true, every pre-draw re-measures both description views and collapses to the short
     * one; the clicks that open the long text set it false to stop that.
     */
    private boolean expanded;
    /**
     * Set by the pre-draw measurement; lets a tap on the short text open the long text only when
     * the two differ by at least one line.
     */
    private boolean canExpand;

    private Context context;
    private View rootView;
    private AlbumInfo album;

    public AlbumHeaderView(Context context, AlbumInfo info) {
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(
                AppResources.LayoutResources.view_header_album_detail, null);
        // The tag lets code that holds only the inflated view get back to this object.
        rootView.setTag(this);
        album = info;
        findViews();
        bindListeners();
        bindData();
    }

    private void setSign(String sign) {
        // A null or empty description hides the whole description block and leaves expanded
        // unchanged.
        if (TextUtils.isEmpty(sign)) {
            vgSign.setVisibility(View.GONE);
        } else {
            vgSign.setVisibility(View.VISIBLE);
            // Both views are made visible so each is measured with the full text before the next
            // draw.
            expanded = true;
            tvSign.setVisibility(View.VISIBLE);
            tvSignLong.setVisibility(View.VISIBLE);

            tvSignLong.setText(sign);
            tvSign.setText(sign);
        }
    }

    private void findViews() {
        imvPreface = rootView.findViewById(AppResources.IdResources.imvPreface);
        tvTitle = rootView.findViewById(AppResources.IdResources.tvTitle);
        tvPlaybackCount = rootView.findViewById(AppResources.IdResources.tvPlaybackCount);
        tvProgram = rootView.findViewById(AppResources.IdResources.tvProgram);
        tvSignLong = rootView.findViewById(AppResources.IdResources.tvSignLong);
        tvSign = rootView.findViewById(AppResources.IdResources.tvSign);
        tvMore = rootView.findViewById(AppResources.IdResources.tvMore);
        vgSign = rootView.findViewById(AppResources.IdResources.vgSign);
    }

    private void bindListeners() {
        tvPlaybackCount.setShadowLayer(1.0f, 0.0f, 2.0f,
                context.getResources().getColor(AppResources.ColorResources.black_40));
        tvTitle.setShadowLayer(1.0f, 0.0f, 2.0f,
                context.getResources().getColor(AppResources.ColorResources.black_40));

        vgSign.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        if (expanded) {
                            // The "more" button is only needed when the full text is at least one line taller
                            int longHeight = tvSignLong.getMeasuredHeight();
                            int shortHeight = tvSign.getMeasuredHeight();
                            tvSignLong.setVisibility(View.GONE);
                            tvSign.setVisibility(View.VISIBLE);
                            // Example: longHeight 60, shortHeight 20 and text size 16 give 40 ≥
                            // 16, so the more button shows; equal heights give 0 and hide it.
                            if (longHeight - shortHeight >= tvSign.getTextSize()) {
                                tvMore.setVisibility(View.VISIBLE);
                                canExpand = true;
                            } else {
                                tvMore.setVisibility(View.GONE);
                                canExpand = false;
                            }
                        }
                        return true;
                    }
                });

        tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing expanded stops the pre-draw listener from collapsing the long text
                // again on the next frame.
                expanded = false;
                tvSignLong.setVisibility(View.VISIBLE);
                tvSign.setVisibility(View.GONE);
                tvMore.setVisibility(View.GONE);
            }
        });

        tvSign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (canExpand) {
                    expanded = false;
                    tvSign.setVisibility(View.GONE);
                    tvSignLong.setVisibility(View.VISIBLE);
                    tvMore.setVisibility(View.GONE);
                }
            }
        });

        tvSignLong.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Collapsing leaves expanded as it was, so the pre-draw listener does not re-run
                // its measurement.
                tvSign.setVisibility(View.VISIBLE);
                tvSignLong.setVisibility(View.GONE);
                tvMore.setVisibility(View.VISIBLE);
            }
        });
    }

    private void bindData() {
        // A null album leaves every view showing whatever it showed before.
        if (null != album) {
            tvProgram.setText(context.getString(
                    AppResources.StringRes.voice_close_title_program,
                    Integer.toString(album.getProgramCount())));
            ServiceLocator.getPushService().display(
                    album.getBackgroundImage(), imvPreface);
            tvTitle.setText(album.getTitle());
            tvPlaybackCount.setText(album.getPlayCountText());
            setSign(album.getText());
        }
    }

    public View getView() {
        return rootView;
    }

    public void setAlbum(AlbumInfo album) {
        this.album = album;
        bindData();
    }
}
