/*
 * Builds the addresses of shared web pages from one base domain. getUrl prefixes a fixed path to
 * the base that resolveBaseUrl returns. Some results are String.format templates with %s or %d
 * slots that callers fill in positional order. Others end in "id=" or "type=" so that callers
 * append the value. The base is fetched from the task service on each call, so a change to the
 * configured domain shows up in the next getUrl.
 */
package cn.obvalia.talk.model.config;

import android.text.TextUtils;

import cn.obvalia.talk.core.ServiceLocator;

public enum ShareUrl {
    kCourseShareUrl,
    kShareLogoUrl,
    kBounesShareLogoUrl,
    kGroupShareBaseUrl,
    kTeacherShareBaseUrl,
    kPodcastShareUrl,
    kNoteShareUrl,
    kShareOrderRecordUrl,
    kCheckInShareBaseUrl,
    kShareDirectBroadcasting,
    kShareCourseCategory,
    kShareCourseSpec,
    kShareAlbum,
    kShareProgram,
    kSharePictureBookProduct,
    kShareJuniorInvite,
    ;

    /**
     * Always passes true, so a non-empty configured share domain is used. Other classes in this
     * package, such as WebUrlType, use the same resolution.
     */
    static String getBaseUrl() {
        return resolveBaseUrl(true);
    }

    // 仅在 accessHttpWebUrl 为 true 时使用配置的地址，否则使用默认地址
    static String resolveBaseUrl(boolean accessHttpWebUrl) {
        // With true and an empty config, this returns the https default. With false, the configured
        // value is ignored and the https default is returned even when config is set.
        String value = ServiceLocator.getTaskService().getShareDomain();
        if (!accessHttpWebUrl || TextUtils.isEmpty(value)) {
            value = "https://www.portal.example";
        }
        return value;
    }

    /**
     * The switch has a case for each of the sixteen constants. value stays null only for a
     * constant that is added without a matching case.
     */
    public String getUrl() {
        String value = null;
        switch (this) {
            case kCourseShareUrl:
                // Three %s slots filled in order: id, refer, groupid.
                value = getBaseUrl() + "/klian/web/dist/mobile/course/course.html?id=%s&refer=%s&groupid=%s";// 课程详情页
                break;
            case kShareLogoUrl:
                value = getBaseUrl() + "/klian/html/img/share_logo.png";// 分享图标
                break;
            case kBounesShareLogoUrl:
                value = getBaseUrl() + "/klian/html/img/bounesShare.png";// 分享图标
                break;
            case kGroupShareBaseUrl:
                value = getBaseUrl() + "/klian/web/share/portal003/portal003.html?id=%s&name=%s";
                break;
            case kTeacherShareBaseUrl:
                value = getBaseUrl() + "/klian/web/share/teacher_share.html?id=%s&uid=%s";
                break;
            case kCheckInShareBaseUrl:
                // The two literals join into one template with six %s slots, from name to uid.
                value = getBaseUrl() + "/klian/web/share/daka.html?name=%s&days=%s&time=%s" +
                        "&curtime=%s&tname=%s&uid=%s";
                break;
            case kPodcastShareUrl:
                // This template has no slot; the caller appends the id right after "id=".
                value = getBaseUrl() + "/klian/web/share/boke/boke.html?id=";
                break;
            case kNoteShareUrl:
                value = getBaseUrl() + "/klian/web/share/note/note.html?id=";
                break;
            case kShareOrderRecordUrl:
                value = getBaseUrl() +
                        "/klian/web/share/record/record.html?uid=%s&oid=%s";
                break;
            case kShareDirectBroadcasting:
                value = getBaseUrl() +
                        "/klian/web/dist/mobile/live/live.html?id=%s&uid=%s";
                break;
            case kShareCourseSpec:
                value = getBaseUrl() + "/klian/web/share/courselist.html?type=";
                break;
            case kShareCourseCategory:
                value = getBaseUrl() + "/klian/web/share/coursetype.html?id=";
                break;
            case kShareAlbum:
                value = getBaseUrl() + "/klian/web/share/album.html?id=";
                break;
            case kShareProgram:
                value = getBaseUrl() + "/klian/web/share/program.html?id=";
                break;
            case kSharePictureBookProduct:
                // The four %s slots are followed by a %d for h_src, so passing a String in the
                // last position makes String.format throw IllegalFormatConversionException.
                value = getBaseUrl() + "/klian/web/dist/picturebook/product_share.html?productid=" +
                        "%s&bookid=%s&official=%s&uid=%s&h_src=%d";
                break;
            case kShareJuniorInvite:
                value = getBaseUrl() + "/klian/web/dist/kid/mobile/invitation/invitation.html" +
                        "?uid=%s";
                break;
        }

        return value;
    }
}
