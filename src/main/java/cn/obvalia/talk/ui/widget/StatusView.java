/*
 * Shows a status as a flag image, set as the background of one child ImageView. The flag size
 * comes from the XML "type" attribute, which is read once in the constructor into one of three
 * variants; every later choice of image branches on that variant. The flag starts as offline, and
 * setData swaps the background when a new status arrives. A 1dp top padding moves the flag down
 * inside the frame.
 */
package cn.obvalia.talk.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.chat.ServicerStatus;

public class StatusView extends FrameLayout {
    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // parseAttributes has to run first, because the image chosen next and every later setData
        // call branch on type.
        parseAttributes(context, attrs);
        statusImage = new ImageView(context);
        if (type.equals(StatusType.kNormal)) {
            statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_offline);
        } else if (type.equals(StatusType.kSmall)) {
            statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_offline_small);
        } else if (type.equals(StatusType.kProfile)) {
            statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_offline_profile);
        }

        // With wrap_content the image takes its size from the background drawable, so each variant
        // keeps its own flag size.
        statusImage.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(statusImage);

        int top = DisplayUtils.dpToPx(1, context);
        setPadding(0, top, 0, 0);

    }

    /**
     * A null status leaves the current flag unchanged; otherwise the flag for the new status is
     * picked in the normal, small or profile size that matches type.
     */
    public void setData(ServicerStatus status) {
        if (null != status) {
            switch (status) {
                case kOnline: {
                    if (type.equals(StatusType.kNormal)) {
                        statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_online);
                    } else if (type.equals(StatusType.kSmall)) {
                        statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_online_small);
                    } else if (type.equals(StatusType.kProfile)) {
                        statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_online_profile);
                    }
                }
                break;
                case kBusy: {
                    if (type.equals(StatusType.kNormal)) {
                        statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_busy);
                    } else if (type.equals(StatusType.kSmall)) {
                        statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_busy_small);
                    } else if (type.equals(StatusType.kProfile)) {
                        statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_busy_profile);
                    }
                }
                break;
                case kOffline: {
                    if (type.equals(StatusType.kNormal)) {
                        statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_offline);
                    } else if (type.equals(StatusType.kSmall)) {
                        statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_offline_small);
                    } else if (type.equals(StatusType.kProfile)) {
                        statusImage.setBackgroundResource(AppResources.MipmapResources.flag_status_offline_profile);
                    }
                }
                break;
            }
        }
    }

    private void parseAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, AppResources.StyleableResources.StatusViewType);
        if (typedArray != null) {
            // When the attribute is absent, the normal variant's value 1 is used.
            type = StatusType.fromValue(typedArray.getInt(
                    AppResources.StyleableResources.StatusViewType_type, StatusType.kNormal.getValue()));
        }
        typedArray.recycle();
    }

    private enum StatusType {
        kNormal(1),
        kSmall(2),
        kProfile(3);

        /**
         * Values with no matching variant fall back to kNormal, e.g. 5 gives kNormal just as 1
         * does, while 2 gives kSmall and 3 gives kProfile.
         */
        public static StatusType fromValue(int value) {
            StatusType statusType = kNormal;
            for (StatusType s : StatusType.values()) {
                if (s.getValue() == value) {
                    statusType = s;
                    break;
                }
            }
            return statusType;
        }

        StatusType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        private int value;
    }

    /**
     * Set only by parseAttributes in the constructor; no other method changes it.
     */
    private StatusType type;
    private ImageView statusImage;
}
