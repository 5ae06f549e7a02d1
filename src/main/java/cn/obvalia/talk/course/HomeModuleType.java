/*
 * Maps integer home-module type codes to named constants; fromValue returns kUnKnown for any code
 * without a constant.
 */
package cn.obvalia.talk.course;

import java.io.Serializable;

public enum HomeModuleType implements Serializable {
    /**
     * Holds 100, so fromValue(100) also returns this constant.
     */
    kUnKnown(100),//未知
    kCourseList(1),//标准课程列表
    @Deprecated kBannerRecommend(2),//首页大Banner(广告位）
    kCourseShare(3),//课程分享
    kSearch(4),//搜索
    kCourseCategory(5),//精品课分类
    kCollect(6),//收藏
    kRelativeRecommend(7),//相关老师推荐
    @Deprecated kCategoryRecommend(8),//课程分类推荐
    kPurchased(9),//已購賣
    kAppLogic(10),//APP业务内部逻辑
    kServicerProfile(11),//服务者主页
    kDirectBroadcastingDetail(12),//直播课程详情页
    kJuniorCourseTab(13),//青少儿英语
    kJuniorFeatured(15),
    kJuniorHomepageRecommend(16),//青少儿英语首页推荐
    kStarClass(17),//明星课
    kSpec(18),//体验课模块
    kNewUserRecommend(22), //新用户的大 banner推荐
    kCourseRank(23),//课程榜单
    ;
    private int value;

    private HomeModuleType(int value) {
        this.value = value;
    }
    public int getValue(){
        return this.value;
    }
    /**
     * Deprecated constants still match. Codes with no constant, such as 14 or 19, return kUnKnown.
     */
    public static HomeModuleType fromValue(int value) {
        HomeModuleType[] values = HomeModuleType.values();
        for (HomeModuleType type : values) {
            if (type.value == value) {
                return type;
            }
        }
        return HomeModuleType.kUnKnown;
    }

}
