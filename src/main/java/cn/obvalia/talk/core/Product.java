/*
 * Holds one purchasable price option: current, normal and direct prices, duration, period, lesson
 * count, purchase limit and group-buy counts, filled by a constructor or by fromJson. toJson
 * writes back only price, duration, maxbuycn and desc. isBuyable and getNormalPriceYuan derive
 * display values from the stored integer prices.
 */
package cn.obvalia.talk.core;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All fields are primitives or a String, so default serialization covers the whole object.
 */
public class Product implements Serializable {

    /**
     * Prices are stored as integers; getNormalPriceYuan treats normalPrice as hundredths.
     */
    private int normalPrice;
    private int price;
    private int duration;
    private int period;
    private long priceId;
    private int lessonCount;
    private int maxBuyCount;
    private String desc;
    private int directPrice;
    private int groupLeftCount;
    private int groupCount;

    public Product() {
    }

    public Product(long priceId, int lessonCount, String desc, int price, int normalPrice, int duration, int period,
                   int maxBuyCount, int directPrice, int groupLeftCount, int groupCount) {
        this.priceId = priceId;
        this.lessonCount = lessonCount;
        this.price = price;
        this.duration = duration;
        this.normalPrice = normalPrice;
        this.period = period;
        this.maxBuyCount = maxBuyCount;
        this.desc = desc;
        this.directPrice = directPrice;
        this.groupLeftCount = groupLeftCount;
        this.groupCount = groupCount;
    }

    public Product(String desc, int price, int normalPrice, int duration, int period, int maxBuyCount) {
        // Short form: priceId, lessonCount, directPrice and both group counts are 0.
        this(0, 0, desc, price, normalPrice, duration, period, maxBuyCount , 0 , 0 , 0);
    }

    /**
     * A null argument leaves every field unchanged; missing keys become 0, or an empty string for
     * desc. The normal price is read from the camelCase key normalPrice, unlike the lower-case
     * keys around it.
     */
    public Product fromJson(JSONObject jsonProduct) {
        if (null != jsonProduct) {
            price = jsonProduct.optInt("price");
            duration = jsonProduct.optInt("duration");
            normalPrice = jsonProduct.optInt("normalPrice");
            period = jsonProduct.optInt("period");
            maxBuyCount = jsonProduct.optInt("maxbuycn");
            desc = jsonProduct.optString("desc");
            priceId = jsonProduct.optLong("priceid", 0);
            lessonCount = jsonProduct.optInt("lessonnum");
            directPrice = jsonProduct.optInt("directprice");
            groupLeftCount = jsonProduct.optInt("groupleftcn");
            groupCount = jsonProduct.optInt("groupcn");
        }
        return this;
    }

    /**
     * Only four fields are written, so fromJson on this output leaves the other fields at 0.
     */
    public JSONObject toJson() {
        JSONObject jsonProduct = new JSONObject();
        try {
            jsonProduct.put("price", getPrice());
            jsonProduct.put("duration", getDuration());
            jsonProduct.put("maxbuycn", getMaxBuyCount());
            jsonProduct.put("desc", getDesc());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonProduct;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setPriceId(long priceId) {
        this.priceId = priceId;
    }

    public int getPrice() {
        return price;
    }

    public void setMaxBuyCount(int maxBuyCount) {
        this.maxBuyCount = maxBuyCount;
    }

    public int getDuration() {
        return duration;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public long getPriceId() {
        return priceId;
    }

    public int getLessonCount() {
        return lessonCount;
    }

    public int getMaxBuyCount() {
        return maxBuyCount;
    }

    public String getDesc() {
        return desc;
    }

    public int getNormalPrice() {
        return normalPrice;
    }

    /**
     * Divides by 100 and keeps only the digits before the decimal point: 1999 gives 19.99 and
     * returns "19"; 5000 gives 50.0 and returns "50".
     */
    public String getNormalPriceYuan() {
        double d = normalPrice;
        d /= 100;
        String sPrice = Double.toString(d);
        int point = sPrice.indexOf(".");
        return sPrice.substring(0, point);
    }

    /**
     * With a directPrice above 0, the option is buyable only when directPrice exceeds price;
     * otherwise normalPrice must exceed price. E.g. directPrice 0, normalPrice 3000 and price 2500
     * give true, while price 3000 gives false.
     */
    public boolean isBuyable() {
        boolean bBuyable = true;
        if (getDirectPrice() > 0) {
            bBuyable = getDirectPrice() > getPrice();
        } else {
            bBuyable = normalPrice > price;

        }
        return bBuyable;
    }

    public int getPeriod() {
        return period;
    }

    public int getGroupLeftCount() {
        return groupLeftCount;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public int getDirectPrice() {
        return directPrice;
    }
}
