/*
 * Maps integer price-type codes to PriceType values; fromValue returns kAssignPrice for any code
 * it does not know.
 */
package cn.obvalia.talk.chat;

public enum  PriceType {
    kAssignPrice(1),
    kFirstDiscount(2),
    kSpecPrice(3);

    private int value;
    PriceType(int value) {
        this.value = value;
    }

    public static PriceType fromValue(int value) {
        for (PriceType priceType : values()) {
            if (priceType.value == value) {
                return priceType;
            }
        }
        return PriceType.kAssignPrice;
    }
}
