/*
 * Serializable holder of a course detail's status fields, such as whether it was rated, favorited
 * or bought, its expiry time and referrer; every field starts at zero, false or kUnKnown.
 */
package cn.obvalia.talk.ui.course.detail;

import java.io.Serializable;

import cn.obvalia.talk.course.HomeModuleType;

public class CourseDetailState implements Serializable {
    //详情更新时间
    public long lastUpdateTime = 0;
    //是否评论过
    public boolean hasRated = false;
    //机构课分类
    public HomeModuleType courseType = HomeModuleType.kUnKnown;
    //是否已收藏
    public boolean isFavorite = false;
    //是否已购买
    public boolean isBought = false;
    //已购过期时间
    public long expireTime = 0;
    //推荐人
    public long refer = 0;
}
