/*
 * Lays out a video call screen with a remote window and a local window. Each window shows a
 * SurfaceView or, when the surface is null, a placeholder view that can show an avatar. Inflation
 * binds the children, creates the two placeholder views, and wires the camera-switch, video-toggle
 * and profile buttons to onClick, which forwards to VideoViewClickListener. Callers drive
 * everything through setVideoViews: the surfaces are placed first, then the buttons and both
 * window sizes follow from whether a remote surface exists and whether minimising is forced. With
 * a remote surface the remote window fills the screen; otherwise both windows become 120dp squares
 * side by side.
 */
package cn.obvalia.talk.ui.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.ui.call.DefaultVideoView;

public class VideoContainerForCall extends FrameLayout implements View.OnClickListener {
    private ViewGroup remoteVideoView;
    private ViewGroup remoteVideoContainer;
    private FrameLayout localVideoView;

    private ImageView videoButton;
    private ImageView switchCameraButton;
    private ImageView profileButton;

    private int spacing;

    private FrameLayout localVideoContainer;

    private DefaultVideoView localCallView;
    private DefaultVideoView remoteCallView;

    /**
     * Both placeholders are taken from the call views on the first update of their window and then
     * reused.
     */
    private View localPlaceholder = null;
    private View remotePlaceholder = null;

    private boolean canSwitchCamera = true;
    private boolean needCustomerProfile = true;

    public interface RemoteVideoStateListener {
        void onRemoteVideoShown();

        void onRemoteVideoHidden();
    }

    public interface VideoViewClickListener {
        void onSwitchCamera();

        void onVideoToggle();

        void onProfileClick();
    }

    private RemoteVideoStateListener remoteVideoStateListener;
    private VideoViewClickListener viewClickListener;

    public VideoContainerForCall(Context context) {
        this(context, null);
    }

    public VideoContainerForCall(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoContainerForCall(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initView();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public VideoContainerForCall(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(AppResources.LayoutResources.view_video_container_for_call, this);
        getViews();
        createCallViews();
        bindClicks();
    }

    /**
     * A surface already in the container is only made visible and the placeholder hidden. A null
     * surface brings the placeholder to the front and gives the window a white background. A new
     * surface is detached, replaces every child and gets a fresh stretched mask image on top.
     * indexOfChild finds no child equal to null, so a null view always takes the else branch.
     */
    private void showRemoteVideo(SurfaceView view) {
        if (null == remotePlaceholder) {
            remotePlaceholder = remoteCallView.getView();
        }

        remoteVideoContainer.setVisibility(VISIBLE);

        if (remoteVideoContainer.indexOfChild(view) >= 0) {
            remotePlaceholder.setVisibility(GONE);
            view.setVisibility(VISIBLE);
        } else {
            if (null == view) {
                if (remoteVideoContainer.indexOfChild(remotePlaceholder) < 0) {
                    remoteVideoContainer.addView(remotePlaceholder);
                } else {
                    remoteVideoContainer.bringChildToFront(remotePlaceholder);
                }

                remotePlaceholder.setVisibility(VISIBLE);
                remoteVideoView.setBackgroundResource(AppResources.ColorResources.white);
            } else {
                remotePlaceholder.setVisibility(GONE);
                view.setVisibility(VISIBLE);
                // A view can have only one parent, so addView would throw while the surface is
                // still attached elsewhere.
                if (view.getParent() != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
                // Clearing also drops the placeholder and any mask left from an earlier surface,
                // so only the new surface and its single mask remain.
                remoteVideoContainer.removeAllViews();
                remoteVideoContainer.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));

                ImageView videoMask = new ImageView(getContext());
                videoMask.setImageResource(AppResources.MipmapResources.video_mask);
                videoMask.setScaleType(ImageView.ScaleType.FIT_XY);

                remoteVideoContainer.addView(videoMask,
                        new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT,
                                LayoutParams.MATCH_PARENT));
            }
        }
    }

    private void updateLocalWindowLayout(SurfaceView remoteView, boolean forceMinimize) {
        // The cast requires the local window to sit in a RelativeLayout; a missing params object
        // is replaced by one that is resized below.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)localVideoView.getLayoutParams();
        if (null == layoutParams) {
            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        }
        // With a remote surface and no forced minimising, the local window becomes a 94x131dp
        // inset at 20dp from the left and 68dp from the top. Otherwise it is a 120dp square with a
        // left margin of spacing, mirroring the remote square on the right.
        if (!forceMinimize && null != remoteView) {
            layoutParams.height = DisplayUtils.dpToPx(131, getContext());
            layoutParams.width = DisplayUtils.dpToPx(94, getContext());
            layoutParams.setMargins(DisplayUtils.dpToPx(20, getContext()),
                    DisplayUtils.dpToPx(68, getContext()), 0, 0);
        } else {
            layoutParams.height = DisplayUtils.dpToPx(120, getContext());
            layoutParams.width = DisplayUtils.dpToPx(120, getContext());
            layoutParams.setMargins(spacing,
                    DisplayUtils.dpToPx(68, getContext()), 0, 0);
        }
        localVideoView.setLayoutParams(layoutParams);
    }

    private void bindClicks() {
        switchCameraButton.setOnClickListener(this);
        videoButton.setOnClickListener(this);
        profileButton.setOnClickListener(this);
    }

    private void showLocalVideo(SurfaceView view) {
        if (null == localPlaceholder) {
            localPlaceholder = localCallView.getView();
        }

        if (localVideoContainer.indexOfChild(view) >= 0) {
            localPlaceholder.setVisibility(GONE);
            view.setVisibility(VISIBLE);
        } else {
            if (null == view) {
                // A null local surface removes every child before the placeholder is added, so any
                // earlier local surface is detached.
                localVideoContainer.removeAllViews();
                localVideoContainer.addView(localPlaceholder);

                localPlaceholder.setVisibility(VISIBLE);
            } else {
                localPlaceholder.setVisibility(GONE);
                view.setVisibility(VISIBLE);
                // These flags raise the local surface above the other surfaces in the window, so
                // the small local video stays visible over a full-screen remote surface.
                view.setZOrderOnTop(true);
                view.setZOrderMediaOverlay(true);
                if (view.getParent() != null) {
                    ((ViewGroup)view.getParent()).removeView(view);
                }
                localVideoContainer.addView(view, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                        LayoutParams.MATCH_PARENT));
            }
        }
    }

    private void updateRemoteWindowLayout(SurfaceView remoteView, boolean forceMinimize) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.remoteVideoView.getLayoutParams();
        if (null == layoutParams) {
            layoutParams = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
        }
        // Full-screen remote: the profile button follows needCustomerProfile alone, margins and
        // padding are zero, and onRemoteVideoHidden fires. Small remote: the button shows only in
        // the servicer app with needCustomerProfile set, the window becomes a right-aligned 120dp
        // square framed by 1dp padding, and onRemoteVideoShown fires.
        if (!forceMinimize && null != remoteView) {
            if (needCustomerProfile) {
                profileButton.setVisibility(VISIBLE);
            } else {
                profileButton.setVisibility(GONE);
            }

            layoutParams.height = LayoutParams.MATCH_PARENT;
            layoutParams.width = LayoutParams.MATCH_PARENT;
            layoutParams.setMargins(0, 0,0 , 0);
            this.remoteVideoView.setPadding(0, 0, 0, 0);
            if (null != remoteVideoStateListener) {
                remoteVideoStateListener.onRemoteVideoHidden();
            }
        } else {
            int ext = DisplayUtils.dpToPx(1, getContext());

            if (BaseApplication.isServicerApp() && needCustomerProfile) {
                profileButton.setVisibility(VISIBLE);
            } else {
                profileButton.setVisibility(GONE);
            }

            layoutParams.height = DisplayUtils.dpToPx(120, getContext());
            layoutParams.width = DisplayUtils.dpToPx(120, getContext());
            layoutParams.setMargins(0,
                    DisplayUtils.dpToPx(68, getContext()), spacing, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            this.remoteVideoView.setPadding(ext, ext, ext, ext);
            if (null != remoteVideoStateListener) {
                remoteVideoStateListener.onRemoteVideoShown();

            }
        }
        this.remoteVideoView.setLayoutParams(layoutParams);
    }

    private void createCallViews() {
        localCallView = new DefaultVideoView(getContext());
        // The local placeholder loads the avatar URL held by the HTTP client; the remote
        // placeholder gets its avatar later through setPeerAvatar.
        localCallView.loadAvatar(ServiceLocator.getHttpClient().getAvatarUrl());

        remoteCallView = new DefaultVideoView(getContext());

        profileButton.setVisibility(GONE);
    }

    private void getViews() {
        profileButton = findViewById(AppResources.IdResources.imvCustomerProfile);
        switchCameraButton = findViewById(AppResources.IdResources.imvSwitchCamera);
        remoteVideoView = findViewById(AppResources.IdResources.vgRemoteVideoView);
        remoteVideoContainer = findViewById(AppResources.IdResources.vgRemoteVideoContainer);
        localVideoView = findViewById(AppResources.IdResources.vgLocalVideoView);
        localVideoContainer = findViewById(AppResources.IdResources.vgLocalVideoContainer);
        videoButton = findViewById(AppResources.IdResources.imvVideo);

        // Equal gaps around two 120dp video windows placed side by side
        spacing = (DisplayUtils.getScreenWidth(getContext()) - DisplayUtils.dpToPx(120, getContext()) * 2) / 3;
    }


    /**
     * Does nothing while camera switching is disabled. Otherwise the switch button shows only
     * while local video is enabled, and the toggle shows bg_close_camera when enabled and
     * bg_open_camera when disabled.
     */
    private void setLocalVideoEnabled(boolean enabled) {
        if (canSwitchCamera) {
            if (enabled) {
                switchCameraButton.setVisibility(VISIBLE);

                videoButton.setImageResource(AppResources.DrawableResources.bg_close_camera);
            } else {
                switchCameraButton.setVisibility(GONE);

                videoButton.setImageResource(AppResources.DrawableResources.bg_open_camera);
            }
        }
    }


    public void setVideoViews(SurfaceView localView, SurfaceView remoteView, boolean localEnable,
                              boolean forceMinimizeRemote) {
        // Surfaces are attached before the windows are sized. The remote-state listener fires
        // last, from updateRemoteWindowLayout.
        showRemoteVideo(remoteView);
        showLocalVideo(localView);
        setLocalVideoEnabled(localEnable);
        updateLocalWindowLayout(remoteView, forceMinimizeRemote);
        updateRemoteWindowLayout(remoteView, forceMinimizeRemote);
    }

    @Override
    public void onClick(View v) {
        // Dispatches by view id; clicks that arrive before a listener is set are dropped.
        int id = v.getId();
        if (AppResources.IdResources.imvSwitchCamera == id) {
            if (null != viewClickListener) {
                viewClickListener.onSwitchCamera();
            }
        } else if (AppResources.IdResources.imvVideo == id) {
            if (null != viewClickListener) {
                viewClickListener.onVideoToggle();
            }
        } else if (AppResources.IdResources.imvCustomerProfile == id) {
            if (null != viewClickListener) {
                viewClickListener.onProfileClick();
            }
        }
    }

    /**
     * Disabling hides the video toggle at once; enabling again does not show it, and only lets
     * setLocalVideoEnabled update the buttons again.
     */
    public void setCanSwitchCamera(boolean canSwitch) {
        canSwitchCamera = canSwitch;
        if (!canSwitchCamera) {
            videoButton.setVisibility(GONE);
        }
    }

    /**
     * Disabling hides the profile button at once; enabling takes effect only at the next
     * setVideoViews, where updateRemoteWindowLayout sets its visibility.
     */
    public void setNeedCustomerProfile(boolean need) {
        needCustomerProfile = need;

        if (!needCustomerProfile) {
            profileButton.setVisibility(GONE);
        }
    }


    public void setOnRemoteVideoStateChanged(RemoteVideoStateListener listener) {
        remoteVideoStateListener = listener;
    }

    public void setOnViewClick(VideoViewClickListener listener) {
        viewClickListener = listener;
    }

    /**
     * The remote call view exists from inflation on, so the avatar can be set before any remote
     * update.
     */
    public void setPeerAvatar(String url) {
        remoteCallView.loadAvatar(url);
    }
}
