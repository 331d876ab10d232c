/*
 * Declares a callback taking a method name and variable string arguments, plus named method-name
 * constants.
 */
package cn.brilatro.ppe.view.JSInterface;

public interface JSCallback {
    String onCallAndroid = "onCallAndroid";
    String onOpenCard = "onOpenCard";
    String onCloseCard = "onCloseCard";
    String onToPassword = "onToPassword";
    String onMaterialReceiptPrint = "onMaterialReceiptPrint";

    void accept(String method, String... strings);
}
