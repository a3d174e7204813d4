// Stand-in for the voice-assistant DCA SDK (com.quavador.dca.resource.bean.comm): the kinds of
// on-demand audio, each with the type name the resource service is queried with.
package com.quavador.dca.resource.bean.comm;

public enum ResCommType {
    STORY("story"),
    GUO_XUE("guoxue"),
    CHILD_SONG("childsong"),
    POETRY("poetry"),
    XIANG_SHENG("xiangsheng"),
    XIAO_PIN("xiaopin"),
    PING_SHU("pingshu");

    private final String type;

    ResCommType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
