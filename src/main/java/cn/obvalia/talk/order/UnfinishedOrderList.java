/*
 * A JsonCache list fetched from the unfinished order list endpoint, in which each item is parsed
 * into an OrderInfo with no further lookups.
 */
package cn.obvalia.talk.order;

import cn.obvalia.talk.net.JsonCache;

import org.json.JSONObject;

/**
 * 未完成的腾讯专家服务订单列表
 */
public class UnfinishedOrderList extends JsonCache {

    @Override
    protected Object parseItem(JSONObject json) {
        return parseOrder(json);
    }

    protected OrderInfo parseOrder(JSONObject json) {
        return new OrderInfo().parse(json);
    }

    @Override
    protected String getKey() {
        return "/thirdparty/tencentexpert/order/list/unfinish";
    }
}
