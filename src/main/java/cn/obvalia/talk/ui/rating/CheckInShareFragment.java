/*
 * Shows a check-in share card: the picture and cash award fetched by CheckInPictureLoader, a
 * circle-share button, a rule link and a tap-to-enlarge picture. The analytics event name arrives
 * through the newInstance arguments and is read in onCreate. onActivityCreated builds the image
 * ShareSheet, starts the load, then wires the click listeners. The loaded url is kept in
 * pictureUrl, which gates both the share and enlarge clicks. The preloaded bitmap is rounded for
 * display and handed to the share sheet, and the fragment receives share results as the sheet's
 * callback.
 */
package cn.obvalia.talk.ui.rating;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.image.ImageLoader;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.R;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.model.config.WebUrlType;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.image.ImageRequest;
import cn.obvalia.talk.net.NotifyManager;
import cn.obvalia.talk.ui.utils.BitmapUtils;
import cn.obvalia.talk.ui.utils.EventReporter;
import cn.obvalia.talk.ui.utils.ShareHelper;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.picture.PictureContent;
import cn.obvalia.talk.ui.utils.picture.ShowBigPictureActivity;
import cn.obvalia.talk.ui.utils.text.SpanUtils;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.util.ArrayList;

public class CheckInShareFragment extends Fragment implements View.OnClickListener, ShareHelper.ShareCallback {
    private ImageView pictureView;
    private ShareSheet shareHelper;
    private View wxCircleView;
    private TextView awardText;
    private TextView ruleView;
    private String pictureUrl;
    /**
     * Analytics event name taken from the arguments; it is passed as the event id of every report
     * this fragment sends.
     */
    private String umEvent;

    /**
     * Colors and bolds the first occurrence of subAward in desc. For example, an award of 500
     * cents gives subAward "5", and indexOf picks whichever "5" appears first in the formatted
     * text.
     */
    private SpannableString highlightAward(String subAward, String desc) {
        int start = desc.indexOf(subAward);
        SpannableString spannableString = SpanUtils.setColor(start, subAward.length(), desc, getResources().getColor(R.color.main_yellow));
        spannableString = SpanUtils.setBold(start, subAward.length(), spannableString);

        return spannableString;
    }

    public static CheckInShareFragment newInstance(String event) {
        CheckInShareFragment fragment = new CheckInShareFragment();
        Bundle bundle = new Bundle();
        bundle.putString("um_event", event);
        fragment.setArguments(bundle);

        return fragment;
    }

    /**
     * Skips the request when detached; otherwise it shows a loading dialog that both callbacks
     * dismiss.
     */
    private void loadSharePicture() {
        if (getActivity() == null) {
            return;
        }
        LoadingDialog.show(getActivity());
        CheckInPictureLoader.loadPicture(new CheckInPictureLoader.PictureCallback() {
            @Override
            public void onError(String error) {
                LoadingDialog.dismiss(getActivity());
                ToastUtil.showToast(error);
            }

            @Override
            public void onLoaded(final String picUrl, int award) {
                if (getActivity() != null) {
                    LoadingDialog.dismiss(getActivity());
                }
                // Stored before any view work; until it is set, share and enlarge clicks do
                // nothing.
                pictureUrl = picUrl;

                // the award arrives in cents; its text needs the fragment's resources, so a
                // detached fragment skips it
                if (award > 0 && getActivity() != null) {
                    awardText.setVisibility(View.VISIBLE);
                    // Integer division gives whole units, so an award of 250 becomes 2, both in
                    // the highlighted part and in the format argument.
                    awardText.setText(highlightAward(String.valueOf(award / 100),
                            getString(R.string.share_award, award / 100)));
                } else {
                    // A zero or negative award, or a detached fragment, hides the award line.
                    awardText.setVisibility(View.GONE);
                }

                // An empty url skips the preload, leaving the picture view and share sheet without
                // an image.
                if (!TextUtils.isEmpty(picUrl)) {
                    ServiceLocator.getPushService().preload(picUrl, new ImageLoader.LoadListener() {
                        @Override
                        public void onLoaded(boolean success, Bitmap bitmap) {
                            // A failed load or a detached fragment leaves the view unchanged.
                            if (success && getActivity() != null) {
                                // Only the displayed copy gets 2dp rounded corners; the share
                                // content receives the bitmap exactly as it was loaded.
                                int corner = DisplayUtils.dpToPx(2, getActivity());
                                pictureView.setImageBitmap(BitmapUtils.roundCorners(bitmap, corner));
                                cn.obvalia.talk.ui.utils.share.ShareHelper.sharePicture(shareHelper,
                                        new PictureContent(picUrl, bitmap), bitmap, picUrl);
                            }
                        }
                    });
                }
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_check_in_share, null);
        pictureView = view.findViewById(R.id.imvPicture);
        wxCircleView = view.findViewById(R.id.vgShareWxCircle);

        awardText = view.findViewById(R.id.tvDesc);
        ruleView = view.findViewById(R.id.tvRule);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            umEvent = getArguments().getString("um_event");
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The sheet must exist before loadSharePicture runs, because the preload callback hands
        // the picture to it.
        shareHelper = new ShareSheet(getActivity(), ShareSheet.ShareType.kImage);
        shareHelper.setShareCallback(this);
        loadSharePicture();
        // Listeners are attached after the load starts; the url-gated handlers ignore taps that
        // arrive before it finishes.
        wxCircleView.setOnClickListener(this);
        ruleView.setOnClickListener(this);
        pictureView.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (R.id.vgShareWxCircle == id) {
            if (!TextUtils.isEmpty(pictureUrl)) {
                // Clears the new-badge flag and reports the tap before asking the sheet to share.
                NotifyManager.getInstance().clearNewBadge();
                EventReporter.reportEvent(getActivity(), umEvent, "点击分享朋友圈");
                shareHelper.onEditItemSelected(2);
            }
        } else if (R.id.tvRule == id) {
            WebViewActivity.open(getActivity(), WebUrlType.kCheckInRule.getUrl());
        } else if (R.id.imvPicture == id) {
            // Opens the enlarged viewer on a one-item list, at index 0, built from the stored url.
            if (!TextUtils.isEmpty(pictureUrl)) {
                EventReporter.reportEvent(getActivity(), umEvent, "点击查看大图");
                ArrayList<BitmapTask> bitmapTaskList = new ArrayList<>();
                bitmapTaskList.add(ServiceLocator.getStudyService().getImage
                        (ImageRequest.ImageType.kOrdinaryUri, pictureUrl));
                ShowBigPictureActivity.start(getActivity(), bitmapTaskList, 0);
            }
        }
    }

    @Override
    public void onShareReturn(boolean success) {
        // Only successful shares are reported; failures are ignored.
        if (success) {
            EventReporter.reportEvent(getActivity(), umEvent, "分享朋友圈成功");
        }
    }
}
