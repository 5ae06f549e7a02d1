/*
 * Describes a share or deep-link action: a numeric type plus the payload that type uses. It is
 * read from server JSON, built by the constructors, or parsed from a URI query. handleUri turns
 * query parameters into an action, or hands a route string to the Router. openShare dispatches on
 * getType() to launch the matching screen, show a share sheet, or send a join-group request.
 * fromJson and toJson map each type to its own keys inside a data object, so the type decides
 * which payload fields are read or written, and the rest are left as they were.
 */
package cn.obvalia.talk.net;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import cn.cydevex.data.bitmap.BitmapTask;
import cn.cydevex.net.HttpTask;
import cn.cydevex.ui.widget.LoadingDialog;
import cn.obvalia.talk.AppResources;
import cn.obvalia.talk.route.Router;
import cn.obvalia.talk.core.BaseApplication;
import cn.obvalia.talk.core.ServiceLocator;
import cn.obvalia.talk.course.Course;
import cn.obvalia.talk.course.CourseCategory;
import cn.obvalia.talk.course.CourseType;
import cn.obvalia.talk.course.HomeModuleType;
import cn.obvalia.talk.ugc.category.CourseCategoryManager;
import cn.obvalia.talk.image.ImageRequest;
import cn.obvalia.talk.note.NoteInfo;
import cn.obvalia.talk.program.AlbumInfo;
import cn.obvalia.talk.program.ProgramInfo;
import cn.obvalia.talk.device.ToastUtil;
import cn.obvalia.talk.ui.album.AlbumDetailActivity;
import cn.obvalia.talk.ui.album.ProgramDetailActivity;
import cn.obvalia.talk.ui.course.CategoryDetailActivity;
import cn.obvalia.talk.ui.course.LessonGroupDetailActivity;
import cn.obvalia.talk.ui.course.detail.CourseDetailState;
import cn.obvalia.talk.ui.course.detail.single.ordinary.CourseDetailActivity;
import cn.obvalia.talk.ui.directbroadcasting.DirectBroadcastingDetailActivity;
import cn.obvalia.talk.ui.directbroadcasting.PalFishDirectBroadcastingJuniorActivity;
import cn.obvalia.talk.ui.group.GroupApplyActivity;
import cn.obvalia.talk.ui.message.chat.ChatActivity;
import cn.obvalia.talk.ui.note.NoteDetailActivity;
import cn.obvalia.talk.ui.podcast.PodcastDetailActivity;
import cn.obvalia.talk.ui.utils.ProfileLauncher;
import cn.obvalia.talk.ui.utils.ShareSheet;
import cn.obvalia.talk.ui.utils.api.GroupApi;
import cn.obvalia.talk.ui.web.WebViewActivity;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareAction implements Serializable {
    /**
     * Each constant carries the wire value used in JSON type fields and in URI type parameters.
     * kUnknown is the fallback for unmatched values.
     */
    public enum ShareType {
        /**
         * 未知
         */
        kUnknown(-1),
        /**
         * 分享 url
         */
        kShare(1),
        /**
         * 跳转到老师资料页
         */
        kServicerProfile(2),
        /**
         * 跳转到IM窗口
         */
        kChat(3),
        /**
         * 移动端跳转到IM该群的申请窗口
         */
        kGroupApply(4),
        /**
         * 直接分享播客
         */
        kSharePodcast(5),
        /**
         * 直接分享课程
         */
        kShareCourse(6),
        /**
         * 直接分享笔记
         */
        kShareNotes(7),
        /**
         * banner
         */
        kShareBanner(8),
        /**
         * 直接申请入IM群
         */
        kApplyGroup(9),
        /**
         * 打开 url
         */
        kNewUrl(10),
        /**
         * 直接分享直播
         */
        kShareDirectBroadcasting(11),

        /**
         * 直接分享课程套餐
         */
        kShareCourseSpecial(12),

        /**
         * 直接分享课程分类
         */
        kShareCourseCategory(13),

        /**
         * 分享听课专辑
         */
        kShareAlbum(14),

        /**
         * 分享听课节目
         */
        kShareProgram(15),
        /**
         * 选择直播间
         */
        kSelectLive(16),
        ;

        private int value;

        ShareType(int value) {
            this.value = value;
        }

        /**
         * Scans all constants in order. For example, 14 gives kShareAlbum, while 0 or 17 match
         * nothing and return kUnknown, never null.
         */
        public static ShareType fromValue(int value) {
            for (ShareType type : ShareType.values()) {
                if (type.value == value) {
                    return type;
                }
            }

            return kUnknown;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Used together with fromJson, which fills the fields.
     */
    public ShareAction() {

    }

    public ShareAction(long type, String title, ShareBanner banner) {
        this.type = type;
        this.title = title;
        this.banner = banner;
    }

    /**
     * handleUri uses this for kServicerProfile links. openShare reads servicerUser for both kChat
     * and kServicerProfile.
     */
    public ShareAction(long type, String title, GroupMember servicerMember) {
        this.type = type;
        this.title = title;
        this.servicerUser = servicerMember;
    }

    /**
     * Copies the id and course type out of course and sets refer to the current user's id, which
     * handleUri may later overwrite through setRefer.
     */
    public ShareAction(long type, String title, Course course) {
        this.type = type;
        this.title = title;
        this.courseId = course.getCourseId();
        this.refer = ServiceLocator.getHttpClient().getUserId();
        this.courseType = course.getCourseType();
    }

    /**
     * Routes id to the payload field that matches type, and drops it for types not listed. For
     * example, type 11 with id 500 sets liveId to 500 and refer to the current user id. Type 16
     * narrows id to int for categoryId, so values above Integer.MAX_VALUE wrap.
     */
    public ShareAction(long type, String title, long id) {
        this.type = type;
        this.title = title;

        if (type == ShareType.kSharePodcast.getValue()) {
            podcastId = id;
        } else if (type == ShareType.kShareNotes.getValue()) {
            noteId = id;
        } else if (type == ShareType.kShareDirectBroadcasting.getValue()) {
            liveId = id;
            refer = ServiceLocator.getHttpClient().getUserId();
        } else if (type == ShareType.kShareProgram.getValue()) {
            programId = id;
        } else if (type == ShareType.kShareAlbum.getValue()) {
            albumId = id;
        } else if (type == ShareType.kSelectLive.getValue()) {
            categoryId = (int)id;
        }
    }

    /**
     * A non-empty route parameter wins and goes to the Router, which needs context to be an
     * Activity. Otherwise type and id must both be present and all digits. Only profile, podcast,
     * live, album, program and course types build an action, and other types open nothing.
     * Example: ?type=6&id=123&course_type=2&refer=77 builds a course action with courseId 123 and
     * refer 77, then opens it.
     */
    public static void handleUri(Context context, Uri uri) {
        if (uri != null) {
            String route = uri.getQueryParameter("route");
            if (route != null && route.length() > 0) {
                Router.getInstance().open((Activity) context, route);
            } else {
                // Matches digits only, so signs, spaces and hex are rejected. The empty match is
                // excluded by the isEmpty check that follows.
                Pattern numberPattern = Pattern.compile("[0-9]*");

                String strType = uri.getQueryParameter("type");
                String strId = uri.getQueryParameter("id");

                if (TextUtils.isEmpty(strType) || TextUtils.isEmpty(strId)) {
                    return;
                }

                Matcher matcher;
                matcher = numberPattern.matcher(strType);
                if (!matcher.matches()) {
                    return;
                }

                matcher = numberPattern.matcher(strId);
                if (!matcher.matches()) {
                    return;
                }

                // A digit string beyond the int or long range makes these parse calls throw
                // NumberFormatException, which is not caught here.
                int type = Integer.parseInt(strType);
                long id = Long.parseLong(uri.getQueryParameter("id"));
                String refer = uri.getQueryParameter("refer");

                ShareAction shareAction = null;
                if (type == ShareType.kServicerProfile.getValue()) {
                    shareAction = new ShareAction(type, "", new GroupMember(id, 2));
                } else if (type == ShareType.kSharePodcast.getValue()
                        || type == ShareType.kShareDirectBroadcasting.getValue()
                        || type == ShareType.kShareAlbum.getValue()
                        || type == ShareType.kShareProgram.getValue()) {
                    shareAction = new ShareAction(type, "", id);
                } else if (type == ShareType.kShareCourse.getValue()) {
                    // A missing or non-numeric course_type makes parseInt throw, and the link is
                    // dropped without opening anything.
                    try {
                        shareAction = new ShareAction(type, "", new Course(id, CourseType.fromValue(Integer.parseInt(uri.getQueryParameter("course_type")))));
                    } catch (NumberFormatException e) {
                        return;
                    }
                }

                if (shareAction != null) {
                    // refer is applied only when it is all digits. Otherwise any value set by the
                    // constructor stays, such as the current user id for course and live links.
                    if (!TextUtils.isEmpty(refer) && numberPattern.matcher(refer).matches()) {
                        shareAction.setRefer(Long.parseLong(refer));
                    }
                    ShareAction.openShare(context, shareAction);
                }
            }
        }
    }


    /**
     * Returns true when it started a screen, a sheet or a request. It returns false when the type
     * is unhandled, when that type's payload is null (for example kChat with no servicerUser), or
     * when a kShare context is not an Activity.
     */
    public static boolean openShare(final Context context, final ShareAction share) {
        if (share.getType() == ShareType.kGroupApply) {
            if (share.getGroupInfo() != null) {
                GroupApplyActivity.start(context, share.getGroupInfo().getDialogId());
                return true;
            }
        } else if (share.getType() == ShareType.kChat) {
            if (share.getServicerUser() != null) {
                ChatActivity.startChatWithMember(context, share.getServicerUser());
                return true;
            }
        } else if (ShareType.kServicerProfile == share.getType()) {
            if (share.getServicerUser() != null) {
                ProfileLauncher.launchProfile(context, share.getServicerUser());
                return true;
            }
        } else if (ShareType.kShare == share.getType()) {
            // The share sheet and the loading dialog both need an Activity, so other contexts fall
            // through to false.
            if (context instanceof Activity) {
                final BitmapTask bitmapTask = ServiceLocator.getStudyService().getImage(
                        ImageRequest.ImageType.kOrdinaryUri, share.getThumb());
                // A task that has already failed goes straight to the sheet, which then uses the
                // task's placeholder image, and no loading dialog is shown.
                if (bitmapTask.isFailed()) {
                    showShareDialog(context, share, bitmapTask);
                    return true;
                }

                // Otherwise the sheet waits for the bitmap. The listener dismisses the loading
                // dialog and opens the sheet whether or not the load succeeded.
                bitmapTask.addListener(
                        new BitmapTask.OnBitmapReadyListener() {
                            @Override
                            public void onBitmapReady(BitmapTask task, boolean succeeded, int error, String message) {
                                LoadingDialog.dismiss((Activity) context);
                                showShareDialog(context, share, bitmapTask);
                            }
                        }
                );

                LoadingDialog.show((Activity)context, true);
                bitmapTask.setLoading(false);
                return true;
            }
        } else if (ShareType.kSharePodcast == share.getType()) {
            PodcastDetailActivity.startById(context, share.getPodcastId());
            return true;
        } else if (ShareType.kShareCourse == share.getType()) {
            // The state is tagged as a course share and carries refer in lastUpdateTime and
            // groupId in expireTime. groupId comes only from fromJson, while refer may also come
            // from handleUri.
            CourseDetailState state = new CourseDetailState();
            state.courseType = HomeModuleType.kCourseShare;
            state.lastUpdateTime = share.getRefer();
            state.expireTime = share.getGroupId();

            CourseDetailActivity.start(
                    context, new Course(share.courseId, share.courseType), state);
            return true;
        } else if (ShareType.kShareNotes == share.getType()) {
            NoteDetailActivity.start(context, new NoteInfo(share.getNoteId()));
            return true;
        } else if (ShareType.kShareBanner == share.getType()) {
            if (share.getBanner() != null) {
                WebViewActivity.open(context, share.getBanner().getText(), share.getBanner().getUrl(), share.getBanner());
                return true;
            }
        } else if (ShareType.kApplyGroup == share.getType()) {
            // Sends the join request for dialogId and returns true at once, before the result
            // arrives. Success shows a prompt, and error code 5 opens the group's chat session
            // instead. Code 7 and any other failure show the server's message.
            GroupApi.askAddGroup(context, share.getDialogId(), new HttpTask.HttpTaskCallback() {
                @Override
                public void onTaskFinish(HttpTask task) {
                    if (task.result.success) {
                        ToastUtil.showLongToast(context.getString(AppResources.StringRes.im_apply_success_prompt));
                    } else if (task.result.errorCode == 7) {
                        ToastUtil.showLongToast(task.result.errorMsg());
                    } else if (task.result.errorCode == 5) {
                        ChatActivity.startChatBySession(context, new GroupInfo(share.getDialogId()));
                    } else {
                        ToastUtil.showLongToast(task.result.errorMsg());
                    }
                }
            });
            return true;
        } else if (ShareType.kNewUrl == share.getType()) {
            if (!TextUtils.isEmpty(share.getNewUrl())) {
                WebViewActivity.open(context, share.getNewUrl());
                return true;
            }
        } else if (ShareType.kShareDirectBroadcasting == share.getType()) {
            // refer is passed along with the room id. For actions built from a link it defaults to
            // the current user id.
            DirectBroadcastingDetailActivity.startByRoomId(context, share.getLiveId(), share.getRefer());
            return true;
        } else if (ShareType.kShareCourseCategory == share.getType()) {
            if (share.getCategory() != null) {
                CategoryDetailActivity.start(context, share.getCategory().getCategoryId());
                return true;
            }
        } else if (ShareType.kShareCourseSpecial == share.getType()) {
            if (share.getSpecial() != null) {
                LessonGroupDetailActivity.start(context, share.getSpecial());
                return true;
            }
        } else if (ShareType.kShareAlbum == share.getType()) {
            AlbumDetailActivity.start(context, new AlbumInfo(share.getAlbumId()));
            return true;
        } else if (ShareType.kShareProgram == share.getType()) {
            ProgramDetailActivity.start(context, new ProgramInfo(share.getProgramId()));
            return true;
        } else if (ShareType.kSelectLive == share.getType()) {
            PalFishDirectBroadcastingJuniorActivity.start(context, share.getCategoryId());
            return true;
        }

        return false;
    }

    /**
     * Expects context to be an Activity, as openShare's kShare branch ensures. The link gets
     * &h_src= plus the app type appended, and the leading & suits a url that already has a query.
     * For example, a url ending in ?a=1 becomes ...?a=1&h_src= followed by the app type.
     */
    private static void showShareDialog(final Context context, final ShareAction share, BitmapTask bitmapTask) {
        ShareSheet sheet = new ShareSheet((Activity) context);
        sheet.setWebPageContent(share.getShareTitle(), share.getShareDesc(),
                share.getShareUrl() + "&h_src=" + BaseApplication.getAppType(),
                bitmapTask.getPlaceholder(), share.getThumb(), false);
        sheet.showShareSheet(context.getString(AppResources.StringRes.invite_friend), false);
    }

    /**
     * Returns null for a null object, otherwise this. type and title are always overwritten. After
     * that, only the branch matching type reads from data, so other payload fields keep any
     * earlier values when an instance is reused. A missing data object leaves every payload field
     * untouched.
     */
    public ShareAction fromJson(JSONObject object) {
        if (object == null) {
            return null;
        }

        type = object.optLong("type");
        title = object.optString("title");

        JSONObject data = object.optJSONObject("data");
        if (data != null) {
            // Fills the four fields that showShareDialog reads.
            if (this.type == ShareType.kShare.getValue()) {
                this.shareUrl = data.optString("url");
                this.shareTitle = data.optString("title");
                this.shareDesc = data.optString("description");
                this.thumb = data.optString("thumb");
            } else if (type == ShareType.kServicerProfile.getValue()
                    || type == ShareType.kChat.getValue()) {
                this.servicerUser = new GroupMember().fromJson(data.optJSONObject("user_info"));
            } else if (type == ShareType.kGroupApply.getValue()) {
                this.groupInfo = new GroupInfo().updateFromJson(data.optJSONObject("group_info"));
            } else if (type == ShareType.kSharePodcast.getValue()) {
                this.podcastId = data.optLong("podcast_id");
            } else if (type == ShareType.kShareCourse.getValue()) {
                // skid is preferred over course_id and goes through Long.decode, so "0x1F" gives
                // 31 and a leading 0 reads as octal ("010" gives 8). A non-numeric skid throws
                // NumberFormatException out of fromJson. With neither key present, courseId keeps
                // its prior value.
                if (data.has("skid")) {
                    this.courseId = Long.decode(data.optString("skid"));
                } else if (data.has("course_id")) {
                    this.courseId = data.optLong("course_id");
                }
                this.courseType = CourseType.fromValue(data.optInt("course_type"));
                this.groupId = data.optLong("groupid");
                // refer falls back to 0 when absent, here and in the live branch.
                this.refer = data.optLong("refer", 0);
            } else if (type == ShareType.kShareNotes.getValue()) {
                this.noteId = data.optLong("note_id");
            } else if (type == ShareType.kShareBanner.getValue()) {
                banner = new ShareBanner().fromJson(data.optJSONObject("banner"));
            } else if (type == ShareType.kApplyGroup.getValue()) {
                this.dialogId = data.optLong("dialog_id");
            } else if (type == ShareType.kNewUrl.getValue()) {
                this.newUrl = data.optString("url");
            } else if (type == ShareType.kShareDirectBroadcasting.getValue()) {
                this.liveId = data.optLong("live_id");
                this.refer = data.optLong("refer", 0);
            } else if (type == ShareType.kShareCourseCategory.getValue()) {
                // The parsed category goes through CourseCategoryManager.saveCategory, and its
                // return value is what gets stored.
                this.category = CourseCategoryManager.getInstance().saveCategory(new CourseCategory().parse(data.optJSONObject("category")));
            } else if (type == ShareType.kShareCourseSpecial.getValue()) {
                // spec is read with the course package's GroupInfo, a different type from the
                // GroupInfo used for kGroupApply.
                this.special = new cn.obvalia.talk.course.GroupInfo().fromJson(data.optJSONObject("spec"));
            } else if (type == ShareType.kShareAlbum.getValue()) {
                this.albumId = data.optLong("album_id");
            } else if (type == ShareType.kShareProgram.getValue()) {
                this.programId = data.optLong("program_id");
            } else if (type == ShareType.kSelectLive.getValue()) {
                this.categoryId = data.optInt("category_id");
            }
        }

        return this;
    }

    /**
     * Writes type and title plus a data object that holds only the selected type's keys, using
     * fromJson's names (courses use course_id, never skid). Types with no branch here get an empty
     * data object. The banner, group, category, special and course branches require those fields
     * to be non-null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JSONObject data = new JSONObject();

        try {
            json.put("type", type);
            json.put("title", title);
            if (type == ShareType.kSharePodcast.getValue()) {
                data.put("podcast_id", podcastId);
            } else if (type == ShareType.kShareCourse.getValue()) {
                data.put("course_id", courseId);
                data.put("refer", refer);
                data.put("course_type", courseType.getValue());
            } else if (type == ShareType.kShareNotes.getValue()) {
                data.put("note_id", noteId);
            } else if (type == ShareType.kShareBanner.getValue()) {
                // The banner's own toJson stores its nested action as a JSON string, so an action
                // inside a banner round-trips as text.
                data.put("banner", banner.toJson());
            } else if (type == ShareType.kGroupApply.getValue()) {
                data.put("group_info", groupInfo.toJson());
            } else if (type == ShareType.kShareDirectBroadcasting.getValue()) {
                data.put("live_id", liveId);
                data.put("refer", refer);
            } else if (type == ShareType.kShareCourseCategory.getValue()) {
                data.put("category", category.toJson());
            } else if (type == ShareType.kShareCourseSpecial.getValue()) {
                data.put("spec", special.toJson());
            } else if (type == ShareType.kShareAlbum.getValue()) {
                data.put("album_id", albumId);
            } else if (type == ShareType.kShareProgram.getValue()) {
                data.put("program_id", programId);
            } else if (type == ShareType.kNewUrl.getValue()) {
                data.put("url", newUrl);
            } else if (type == ShareType.kSelectLive.getValue()) {
                data.put("category_id", categoryId);
            }
            // data is added even when empty, so readers always find the key.
            json.put("data", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    public void setRefer(long refer) {
        this.refer = refer;
    }

    /**
     * Narrows the stored long to int before the lookup, and any value without a constant maps to
     * kUnknown.
     */
    public ShareType getType() {
        return ShareType.fromValue((int) type);
    }

    public String getTitle() {
        return this.title;
    }

    public String getShareTitle() {
        return this.shareTitle;
    }

    public String getShareDesc() {
        return this.shareDesc;
    }

    public String getThumb() {
        return this.thumb;
    }

    public String getShareUrl() {
        return this.shareUrl;
    }

    public GroupMember getServicerUser() {
        return this.servicerUser;
    }

    public GroupInfo getGroupInfo() {
        return this.groupInfo;
    }

    public long getPodcastId() {
        return this.podcastId;
    }

    public long getNoteId() {
        return this.noteId;
    }

    public ShareBanner getBanner() {
        return this.banner;
    }

    public long getDialogId() {
        return dialogId;
    }

    public String getNewUrl() {
        return newUrl;
    }

    public long getLiveId() { return this.liveId; }

    public CourseCategory getCategory() {
        return category;
    }

    public cn.obvalia.talk.course.GroupInfo getSpecial() {
        return special;
    }

    public long getRefer() {
        return refer;
    }

    public long getAlbumId() {
        return albumId;
    }

    public long getProgramId() {
        return programId;
    }

    public long getGroupId() {
        return groupId;
    }

    public int getCategoryId() {
        return categoryId;
    }

    /**
     * Holds a ShareType wire value, stored as a long because JSON and the constructors supply
     * longs. It is read through getType.
     */
    private long type;
    private String title;
    private String shareTitle;
    private String shareDesc;
    private String thumb;
    private String shareUrl;
    private GroupMember servicerUser;
    private GroupInfo groupInfo;
    private long podcastId;
    private long noteId;
    private ShareBanner banner;
    private long dialogId;
    private String newUrl;
    private long liveId;
    private CourseCategory category;
    private cn.obvalia.talk.course.GroupInfo special;
    /**
     * Set from JSON, from the current user's id in the course and live constructors, or by
     * setRefer from a link.
     */
    private long refer;

    private long courseId;
    /**
     * Null until the course constructor or fromJson sets it, and toJson's course branch reads it.
     */
    private CourseType courseType;

    /**
     * Filled only by the course branch of fromJson, and openShare passes it in the course detail
     * state.
     */
    private long groupId;

    private long albumId;
    private long programId;

    /**
     * Used only by kSelectLive. The long constructor narrows its id into this int.
     */
    private int categoryId;
}
