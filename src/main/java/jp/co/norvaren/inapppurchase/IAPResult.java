/*
 * Status codes passed to Unity as plain ints through GetValue; zero means success.
 */
package jp.co.norvaren.inapppurchase;

enum IAPResult {
    Success(0),
    Busy(10000),
    Denied(10001),
    InvalidArgument(20000),
    Failed(90000);

    private final int value;

    IAPResult(int value) {
        this.value = value;
    }

    public int GetValue() {
        return value;
    }
}
