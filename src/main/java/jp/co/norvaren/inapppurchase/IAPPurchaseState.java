/*
 * Numeric purchase states written as m_State in the JSON log entries; values in the tens cover
 * buying, values in the twenties cover consuming.
 */
package jp.co.norvaren.inapppurchase;

enum IAPPurchaseState {
    Invalid(0),

    Purchasing(11),
    Purchased(12),
    Failed(13),
    Deferred(14),

    Removed(21),
    RemoveFailed(22),
    ;

    private final int value;

    IAPPurchaseState(int value) {
        this.value = value;
    }

    public int GetValue() {
        return value;
    }
}
