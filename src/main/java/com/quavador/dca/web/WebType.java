/*
 * Web pages that WebViewFragment.loadUrl can open, each with a Chinese display label that getName
 * returns instead of the constant name.
 */
package com.quavador.dca.web;

public enum WebType {

    SMARTHOME("智能家居"),
    SMARTHOME_DEVICE_LIST("智能家居设备列表"),
    DIALOG_MESSGAE("对话日志"),
    SKILL_STORE("技能商店"),
    PRODUCT_SKILL("产品内置技能"),
    SKILL_TEST("智能家居真机测试");

    private String label;

    WebType(String label) {
        this.label = label;
    }

    public String getName() {
        return label;
    }

    @Override
    public String toString() {
        return "WebType{" +
                "name='" + label + '\'' +
                '}';
    }
}
