/*
 * Static helpers that fill a ShareSheet with content to share: a web-page or music card for
 * outside platforms and, where one is available, a ShareItem for sharing inside the app. The
 * picture helpers set the card at once and attach the cached local path of the picture. The album,
 * program, course and podcast helpers first preload a cover or avatar, then fill the sheet in the
 * load callback. In that callback they show the sheet only when a non-empty title was given.
 * Course sharing chooses the title and message type by course type and can add a group id to the
 * in-app payload.
 */
package cn.obvalia.talk.ui.utils.share;

import android.graphics.Bitmap;
import android.text.TextUtils;

import cn.cydevex.image.ImageLoader;
import cn.cydevex.util.DisplayUtils;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.broadcast.RoomInfo;
import cn.obvalia.talk.chat.message.MessageType;
import cn.obvalia.talk.model.config.ShareCard;
import cn.obvalia.talk.model.config.ShareMessage;
import cn.obvalia.talk.model.config.ShareUrl;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.feed.Podcast;
import cn.obvalia.talk.program.AlbumInfo;
import cn.obvalia.talk.program.ProgramInfo;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.picture.PictureContent;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareHelper {

    public static void shareOfficialClass(final ShareSheet shareSheet,
                                          PictureContent pictureContent, Bitmap bitmap,
                                          final Course course) {
        // The cached local path of the picture's origin URL becomes the sheet's image path for
        // image-based sharing.
        String picturePath = ServiceLocator.getPushService().getCachedPath(pictureContent.getOriginUrl());

        // The card has an empty title, and its link is built from the course id, the current user
        // id and a group id of 0.
        shareSheet.setWebPageContent("",
                BaseApplication.getInstance().getString(AppResources.StringRes
                        .appointment_share_official_class,
                        course.getTitle()),
                String.format(ShareUrl.kCourseShareUrl.getUrl(),
                        course.getCourseId(),
                        ServiceLocator.getHttpClient().getUserId(),
                        0), bitmap,
                course.getCover().getTinyUrl(),
                false);
        shareSheet.setImagePath(picturePath);
        // The in-app item carries the picture as JSON and is marked selected. PalFishShareActivity
        // passes that flag on when it adds a picture message.
        ShareItem shareItem = new ShareItem(MessageType.kPicture,
                pictureContent.toJson().toString());
        shareItem.setSelected(true);
        shareSheet.setShareContent(shareItem);
    }

    public static void sharePicture(final ShareSheet shareSheet,
                                    PictureContent pictureContent, Bitmap bitmap,
                                    String url) {
        String picturePath = ServiceLocator.getPushService().getCachedPath(pictureContent.getOriginUrl());

        // The given url serves both as the page link and as the thumbnail URL of the card.
        shareSheet.setWebPageContent("",
                "",
                url,
                bitmap,
                url);
        shareSheet.setImagePath(picturePath);
        ShareItem shareItem = new ShareItem(MessageType.kPicture,
                pictureContent.toJson().toString());
        shareItem.setSelected(true);
        shareSheet.setShareContent(shareItem);
    }

    public static void shareDirectBroadcasting(final ShareSheet shareSheet,
                                               PictureContent pictureContent, Bitmap bitmap,
                                               String url, final RoomInfo roomInfo) {
        String picturePath = ServiceLocator.getPushService().getCachedPath(pictureContent.getOriginUrl());

        // The card title is formatted from the room title and the teacher name. The link uses the
        // room lid and the user id, both converted to strings.
        shareSheet.setWebPageContent(String.format(BaseApplication.getInstance().getString(AppResources.StringRes.direct_broadcasting_share_outer_title),
                roomInfo.getTitle(), roomInfo.getTeacher().getName()),
                BaseApplication.getInstance().getString(AppResources.StringRes.direct_broadcasting_share_outer_content, roomInfo.getTeacher().getName()),
                String.format(ShareUrl.kShareDirectBroadcasting.getUrl(),
                        roomInfo.getLid() + "",
                        ServiceLocator.getHttpClient().getUserId() + ""), bitmap,
                url);
        shareSheet.setImagePath(picturePath);
        ShareItem shareItem = new ShareItem(MessageType.kPicture,
                pictureContent.toJson().toString());
        shareItem.setSelected(true);
        shareSheet.setShareContent(shareItem);
    }

    public static void shareJuniorInvite(ShareSheet shareSheet,
                                    PictureContent pictureContent, Bitmap bitmap,
                                    String juniorContactAvatar) {
        String picturePath = ServiceLocator.getPushService().getCachedPath(pictureContent.getOriginUrl());
        // This helper sets no in-app ShareItem, so only outside sharing gets content here.
        shareSheet.setWebPageContent(BaseApplication.getInstance().getString(AppResources.StringRes.junior_invite_title),
                BaseApplication.getInstance().getString(AppResources.StringRes.junior_invite_content),
                String.format(ShareUrl.kShareJuniorInvite.getUrl(),
                        ServiceLocator.getHttpClient().getUserId() + ""), bitmap,
                juniorContactAvatar);
        shareSheet.setImagePath(picturePath);
    }

    public static void shareAlbum(final ShareSheet shareSheet, final String shareSheetTitle,
                                  final AlbumInfo album) {
        // The callback ignores succ and builds the card with whatever bitmap the loader passes in.
        ServiceLocator.getPushService().preload(album.getAvatar(), new ImageLoader.LoadListener() {
            @Override
            public void onLoaded(boolean succ, Bitmap bmp) {
                // The link is the base album URL with the category id appended by plain
                // concatenation.
                shareSheet.setWebPageContent(BaseApplication.getInstance().getString(AppResources.StringRes
                        .palfish_channel),
                        album.getTitle(),
                        ShareUrl.kShareAlbum.getUrl() + album.getCateId(), bmp,
                        album.getAvatar());

                boolean hasShareContent = false;
                ShareCard shareCard = album.buildShareInfo();
                if (shareCard != null) {
                    ShareItem shareItem =
                            new ShareItem(MessageType.kShareAlbum, shareCard.toJsonWithAction().toString());
                    shareSheet.setShareContent(shareItem);
                    hasShareContent = true;
                }

                // With an empty title the content is still filled in but the sheet is not shown,
                // so the caller must show it.
                if (!TextUtils.isEmpty(shareSheetTitle)) {
                    shareSheet.showShareSheet(shareSheetTitle, hasShareContent);
                }
            }
        });
    }

    public static void shareProgram(final ShareSheet shareSheet, final String shareSheetTitle,
                                    final ProgramInfo program) {
        ServiceLocator.getPushService().preload(program.getShareCover(), new ImageLoader.LoadListener() {
            @Override
            public void onLoaded(boolean succ, Bitmap bmp) {
                shareSheet.setWebPageContent(BaseApplication.getInstance().getString(AppResources.StringRes
                        .palfish_program),
                        program.getTitle(),
                        ShareUrl.kShareProgram.getUrl() + program.getLid(), bmp,
                        program.getShareCover());

                boolean hasShareContent = false;
                ShareCard shareCard = program.buildShareInfo();
                if (shareCard != null) {
                    ShareItem shareItem =
                            new ShareItem(MessageType.kShareProgram, shareCard.toJsonWithAction().toString());
                    shareSheet.setShareContent(shareItem);
                    hasShareContent = true;
                }

                if (!TextUtils.isEmpty(shareSheetTitle)) {
                    shareSheet.showShareSheet(shareSheetTitle, hasShareContent);
                }
            }
        });
    }

    public static void shareCourse(final ShareSheet shareSheet, final String shareSheetTitle,
                                   final Course course) {
        // A group id of 0 puts 0 into the link and leaves the in-app JSON without a groupid,
        // because that is added only when the id is above 0.
        shareCourseWithGroup(shareSheet, shareSheetTitle, course, 0);
    }


    public static void shareCourseWithGroup(final ShareSheet shareSheet,
                                            final String shareSheetTitle,
                                            final Course course,
                                            final long groupId) {
        // Without a cover nothing is preloaded or set, and the sheet is never shown.
        if (course.getCover() == null) {
            return;
        }

        // These five course types use the course's ShareCard for in-app content. Every other type
        // goes to the else branch, which uses the share link and a title based on the teacher's
        // name.
        if (course.getCourseType() == CourseType.kOfficial ||
                course.getCourseType() == CourseType.kOrdinaryClass ||
                course.getCourseType() == CourseType.kJointClass ||
                course.getCourseType() == CourseType.kSingleClass ||
                course.getCourseType() == CourseType.kOfficialClass) {

            ServiceLocator.getPushService().preload(course.getCover().getTinyUrl(), new ImageLoader.LoadListener() {
                @Override
                public void onLoaded(boolean succ, Bitmap bmp) {
                    // kOfficial and kSingleClass get the official-course title. The other three
                    // types in this branch get the class-course title.
                    shareSheet.setWebPageContent((course.getCourseType() == CourseType.kOfficial ||
                                    course.getCourseType() == CourseType.kSingleClass)
                                    ? BaseApplication.getInstance().getString(AppResources.StringRes
                                    .palfish_official_course)
                                    : BaseApplication.getInstance().getString(AppResources.StringRes
                                    .class_course_title),
                            course.getTitle(),
                            String.format(ShareUrl.kCourseShareUrl.getUrl(),
                                    course.getCourseId(),
                                    ServiceLocator.getHttpClient().getUserId(), groupId), bmp,
                            course.getCover().getTinyUrl(), false);

                    boolean hasShareContent = false;
                    ShareCard shareCard = course.getShareCard();
                    if (shareCard != null) {
                        JSONObject shareCourseJson = shareCard.toJsonWithAction();
                        // For example, groupId 42 sets action.data.groupid to 42 in the card JSON
                        // before it is turned into the ShareItem.
                        if (groupId > 0) {
                            try {
                                JSONObject data = shareCourseJson.optJSONObject("action")
                                        .optJSONObject("data");
                                data.put("groupid", groupId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // The message type follows the same split as the title: official or single
                        // class gives kShareOfficialCourse, and the rest give kShareCourseClass.
                        ShareItem shareItem =
                                new ShareItem((course.getCourseType() == CourseType.kOfficial ||
                                        course.getCourseType() == CourseType.kSingleClass)
                                        ? MessageType.kShareOfficialCourse
                                        : MessageType.kShareCourseClass, shareCourseJson.toString());
                        shareSheet.setShareContent(shareItem);
                        hasShareContent = true;
                    }

                    if (!TextUtils.isEmpty(shareSheetTitle)) {
                        shareSheet.showShareSheet(shareSheetTitle, hasShareContent);
                    }
                }
            });
        } else {
            ServiceLocator.getPushService().preload(course.getCover().getTinyUrl(), new ImageLoader.LoadListener() {
                @Override
                public void onLoaded(boolean succ, Bitmap bmp) {
                    // The title is the teacher's name followed by a Chinese or English suffix
                    // chosen by DisplayUtils.isChinese().
                    shareSheet.setWebPageContent(course.getTeacher().getName() +
                                    (DisplayUtils.isChinese() ? "的伴鱼课程" : "\'s Lesson"),
                            course.getTitle(),
                            String.format(ShareUrl.kCourseShareUrl.getUrl(),
                                    course.getCourseId(),
                                    ServiceLocator.getHttpClient().getUserId(), groupId), bmp,
                            course.getCover().getTinyUrl(), false);

                    boolean hasShareContent = false;
                    ShareMessage shareMessage = course.getShareLink();
                    if (shareMessage != null) {
                        // The group id is added in the same way as in the ShareCard branch, and
                        // only when it is above 0.
                        JSONObject shareCourseJson = shareMessage.toJsonWithAction();
                        if (groupId > 0) {
                            try {
                                JSONObject data = shareCourseJson.optJSONObject("action")
                                        .optJSONObject("data");
                                data.put("groupid", groupId);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        ShareItem shareItem =
                                new ShareItem(MessageType.kShareCourse, shareCourseJson.toString());
                        shareSheet.setShareContent(shareItem);
                        hasShareContent = true;
                    }

                    if (!TextUtils.isEmpty(shareSheetTitle)) {
                        shareSheet.showShareSheet(shareSheetTitle, hasShareContent);
                    }
                }
            });
        }
    }

    public static void sharePodcast(final ShareSheet shareSheet, final String shareSheetTitle,
                                    final Podcast podcast) {
        ServiceLocator.getPushService().preload(podcast.getUser().getAvatar(), new ImageLoader.LoadListener() {
            @Override
            public void onLoaded(boolean succ, Bitmap bmp) {
                // This fixed Chinese text is used as the description for non-article podcasts.
                String textContent = podcast.getUser().getName() + "的动态";
                // For articles the card has an empty title and the article text as its
                // description. Other podcasts use their title and the user-name text.
                String webContentTitle = podcast.getType() == Podcast.PodcastType.kArticle
                        ? ""
                        : podcast.getTitle();
                String webContentText = podcast.getType() == Podcast.PodcastType.kArticle
                        ? podcast.getText()
                        : textContent;
                // A music card carries the audio URL together with a page link made from the
                // podcast base URL and the podcast id.
                shareSheet.setMusicContent(webContentTitle,
                        webContentText,
                        podcast.getAudioUrl(),
                        ShareUrl.kPodcastShareUrl.getUrl() + podcast.getPodcastId(), bmp,
                        podcast.getUser().getAvatar());

                boolean hasShareContent = false;
                ShareMessage shareMessage = podcast.buildShareContent();
                if (shareMessage != null) {
                    ShareItem shareItem =
                            new ShareItem(MessageType.kSharePodcast,
                                    shareMessage.toJsonWithAction().toString());
                    shareSheet.setShareContent(shareItem);
                    hasShareContent = true;
                }

                if (!TextUtils.isEmpty(shareSheetTitle)) {
                    shareSheet.showShareSheet(shareSheetTitle, hasShareContent);
                }
            }
        });
    }
}
