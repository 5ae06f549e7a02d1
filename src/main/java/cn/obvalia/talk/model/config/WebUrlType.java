/*
 * Maps each in-app web page to its address, built on the same base domain as ShareUrl. Many pages
 * pick a Chinese page or an "_en" page through DisplayUtils.isChinese. That check runs inside
 * getUrl, so the same constant can give a different address after the display language changes.
 * Some results are String.format templates whose %s and %d slots callers must fill in the order
 * they appear. The others are complete addresses.
 */
package cn.obvalia.talk.model.config;

import cn.cydevex.util.DisplayUtils;

public enum  WebUrlType {
    kPalFishHelperUrlEn,
    kPalFishToBeTeacherUrl,
    kPalFishKnownCheckInUrl,
    kPalFishPromotion,
    
    kKnowAppointment,
    kKnowAboutLesson,
    kKnowAboutSalary,
    kKnowCheckInGroup,
    kKnowBadge,
    kKnowHowToWriteLesson,
    kDirectBroadcastingIncomeRole,
    kCourseValidate,
    kKnowAboutRoyalty,
    kBusinessCooperation,
    kAuditorGuide,

    kBonusUrl,//炮楼url
    kKnowTarget,
    kRankingList,//炮楼排行榜

    kJuniorRankingList,//少儿
    kKnowRankingList,

    kCourseRankingList,

    kAskBargain,//邀请好友砍价url
    kUserAgreement,//免责声明
    kRefundRoleUrl,//退课规则url
    kCouponUrl,//优惠券
    kBeOfficialTeacher,//申请认证教师
    kBeOfficialTeacherFAQ,//申请teacher问卷
    kCreateLivePrompt,//直播课发布协议
    kCreateCoursePrompt,//课程创建协议
    kStudentScoreRule,//学生评分规则
    kVacateRule,//请假规则
    kSingleClassVacateRule,//一对一请假规则
    kGroupBuyRule,//拼团规则
    kClassCourseFAQ,//小班课FAQ
    kInviteRule,//绑定/邀请规则
    kStarExchange,//星星兑换
    kCheckInRule,//打卡规则
    kLevelTest,//课程等级测试地址
    kCheckInRating;//打卡评级卡

    /**
     * Calls ShareUrl's package-private resolveBaseUrl with true. A non-empty configured share
     * domain wins; otherwise the https default is used.
     */
    private static String getBaseUrl() {
        return ShareUrl.resolveBaseUrl(true);
    }

    /**
     * The switch has a case for each of the thirty-nine constants, so value stays null only for a
     * constant that is added without a case. Nothing is cached, and each call re-reads the base
     * domain and the display language.
     */
    public String getUrl() {
        String value = null;
        switch (this) {
            case kPalFishHelperUrlEn:
                // Always the English helper page, whatever the language, with two %s slots: id and
                // then token.
                value = getBaseUrl() + "/klian/web/question/fish_help_en.html?id=%s&token=%s";
                break;
            case kPalFishPromotion:
                // A fixed address with no slots and no language variant.
                value = getBaseUrl() + "/klian/web/market/ad.html";
                break;
            case kPalFishToBeTeacherUrl:
                // In a Chinese display this gives base + ".../help/portal.html", and otherwise
                // base + ".../help/portal_en.html".
                value = DisplayUtils.isChinese() ? (getBaseUrl()
                        + "/klian/web/portal/help/portal.html") :
                        (getBaseUrl() + "/klian/web/portal/help/portal_en.html");
                break;
            case kPalFishKnownCheckInUrl:
                value = DisplayUtils.isChinese() ? (getBaseUrl()
                        + "/klian/web/portal/help/sign_rtc.html") :
                        (getBaseUrl() + "/klian/web/portal/help/sign_rtc_en.html");
                break;
            case kKnowAppointment:
                // The else branch has no parentheses, but + binds tighter than ?:, so the whole
                // English address is still built before the choice is made.
                value = DisplayUtils.isChinese() ? (getBaseUrl() + "/klian/web/portal/help/order.html") :
                        getBaseUrl() + "/klian/web/portal/help/order_en.html";
                break;
            case kKnowAboutLesson:
                value =
                        DisplayUtils.isChinese() ? (getBaseUrl() + "/klian/web/portal/help/course.html") :
                                getBaseUrl() + "/klian/web/portal/help/course_en.html";
                break;
            case kKnowAboutSalary:
                value = (DisplayUtils.isChinese()) ? (getBaseUrl()
                        + "/klian/web/portal/help/salaryrules.html") : (getBaseUrl() +
                        "/klian/web/portal/help/salaryrules_en.html");
                break;
            case kKnowCheckInGroup:
                value = (DisplayUtils.isChinese()) ? (getBaseUrl() +
                        "/klian/web/portal/help/dakagroup.html") :
                        (getBaseUrl() + "/klian/web/portal/help/dakagroup_en.html");
                break;
            case kKnowHowToWriteLesson:
                value = DisplayUtils.isChinese() ? (getBaseUrl()
                        + "/klian/web/portal/help/coursetem.html") :
                        (getBaseUrl() + "/klian/web/portal/help/coursetem_en.html");
                break;
            case kDirectBroadcastingIncomeRole:
                value = DisplayUtils.isChinese() ? (getBaseUrl()
                        + "/klian/web/portal/help/incomerule.html") :
                        (getBaseUrl() + "/klian/web/portal/help/incomerule_en.html");
                break;
            case kCourseValidate:
                value = DisplayUtils.isChinese() ? (getBaseUrl()
                        + "/klian/web/portal/help/courserule.html") :
                        (getBaseUrl() + "/klian/web/portal/help/courserule_en.html");
                break;
            case kKnowAboutRoyalty:
                value = (DisplayUtils.isChinese()) ? (getBaseUrl() +
                        "/klian/web/portal/help/percentage.html") :
                        (getBaseUrl() + "/klian/web/portal/help/percentage_en.html");
                break;
            case kBusinessCooperation:
                value = (DisplayUtils.isChinese()) ? (getBaseUrl() +
                        "/klian/web/portal/help/bdcoop.html") :
                        (getBaseUrl() + "/klian/web/portal/help/bdcoop_en.html");
                break;
            case kAuditorGuide:
                value = (DisplayUtils.isChinese()) ? (getBaseUrl() +
                        "/klian/web/portal/help/guideline.html") :
                        (getBaseUrl() + "/klian/web/portal/help/guideline_en.html");
                break;
            case kKnowTarget:
                value = DisplayUtils.isChinese() ? (getBaseUrl() + "/klian/web/portal/help/goal.html") :
                        (getBaseUrl() + "/klian/web/portal/help/goal_en.html");
                break;
            case kKnowRankingList:
                // No language variant, unlike the neighbouring help pages.
                value = getBaseUrl() + "/klian/web/portal/help/rank.html";
                break;
            case kUserAgreement:
                value = getBaseUrl() + "/klian/web/portal/help/disclaimer.html";
                break;
            case kAskBargain:
                value =
                        getBaseUrl() + "/klian/web/share/appKanjia.html?uid=%s&kid=%s";
                break;
            case kBonusUrl:
                // The language decides only the file name in the middle of the path. For a
                // non-Chinese display the result is base +
                // "/klian/web/portal/bonus/bonus_new_en.html?id=%s&h_src=%d", and h_src must be an
                // integer.
                value = getBaseUrl() + "/klian/web/portal/bonus/" +
                        (DisplayUtils.isChinese() ? "bonus_new.html" : "bonus_new_en.html") +
                        "?id=%s&h_src=%d";
                break;
            case kJuniorRankingList:
                // One %s slot for uid.
                value = getBaseUrl() + "/klian/web/dist/mobile/honor/star/starrank.html?uid=%s";
                break;
            case kCourseRankingList:
                value = getBaseUrl() + "/klian/web/dist/mobile/course/rank/rank.html";
                break;
            case kRankingList:
                value = getBaseUrl() +
                        "/klian/web/market/rank.html?rsrc=%d&cate=%d&mid=%s&lc=%s&rcate=%d";
                break;
            case kRefundRoleUrl:
                value = DisplayUtils.isChinese() ? (getBaseUrl()
                        + "/klian/web/portal/help/dropRule.html") :
                        (getBaseUrl() + "/klian/web/portal/help/dropRule_en.html");
                break;
            case kCouponUrl:
                value = DisplayUtils.isChinese() ? (getBaseUrl()
                        + "/klian/web/portal/help/couponRule.html") :
                        (getBaseUrl() + "/klian/web/portal/help/couponRule_en.html");
                break;
            case kBeOfficialTeacher:
                value = getBaseUrl() +
                        "/klian/web/portal/help/official_course_apply.html?ischinese=%d&uid=%s";
                break;
            case kBeOfficialTeacherFAQ:
                value = getBaseUrl() + "/klian/web/dist/mobile/course/official_FAQ.html";
                break;
            case kCreateCoursePrompt:
                value = getBaseUrl() + "/klian/web/dist/mobile/course/course_guideline.html";
                break;
            case kCreateLivePrompt:
                value = getBaseUrl() + "/klian/web/dist/mobile/live/create_live_guide.html";
                break;
            case kStudentScoreRule:
                value = getBaseUrl() + "/klian/web/dist/mobile/course/score_rule.html";
                break;
            case kVacateRule:
                // kVacateRule and kSingleClassVacateRule are separate pages with no language
                // variant.
                value = getBaseUrl() + "/klian/web/dist/mobile/course/teacher_absent.html";
                break;
            case kSingleClassVacateRule:
                value = getBaseUrl() + "/klian/web/dist/mobile/course/official_single_rules.html";
                break;
            case kGroupBuyRule:
                value = getBaseUrl() + "/klian/web/dist/mobile/course/group_buying_rule.html";
                break;
            case kClassCourseFAQ:
                value = getBaseUrl() + "/klian/web/dist/mobile/course/small_classcourse_FAQ.html";
                break;
            case kInviteRule:
                // The Chinese and English pages sit under the bonus directory, not the help
                // directory used by the other rule pages.
                value = DisplayUtils.isChinese() ? (getBaseUrl()
                        + "/klian/web/portal/bonus/invitation_rule.html") :
                        (getBaseUrl() + "/klian/web/portal/bonus/invitation_rule_en.html");
                break;
            case kStarExchange:
                value = getBaseUrl() + "/klian/web/dist/mobile/honor/star/starexchange.html";
                break;
            case kKnowBadge:
                // The split literal joins into "lang=%s", giving five %s slots: avatar, badge,
                // uname, badgeimg, lang.
                value = getBaseUrl() +
                        "/klian/web/share/sign.html?avatar=%s&badge=%s&uname=%s&badgeimg=%s&lang" +
                        "=%s";
                break;
            case kCheckInRule:
                // The query values are fixed and there are no slots, so the address is used as is.
                value = getBaseUrl() + "/klian/web/share/grouplist.html?cls=group1&type=1";
                break;
            case kLevelTest:
                // The split literals join into "palfish_orientation". There are three %s slots
                // (fullscreen, orientation, uid) and then level as %d.
                value = getBaseUrl() +
                        "/klian/web/dist/mobile/testing/testing.html?palfish_fullscreen=%s&palfis" +
                        "h_orientation=%s&uid=%s&level=%d";
                break;
            case kCheckInRating:
                // Two slots: uid as %s and then h_src as %d.
                value = getBaseUrl() +
                        "/klian/web/dist/mobile/honor/card/card.html?uid=%s&h_src=%d";
                break;
        }
        return value;
    }
}
