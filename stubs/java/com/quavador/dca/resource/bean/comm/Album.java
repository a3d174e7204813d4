// Stand-in for the voice-assistant DCA SDK (com.quavador.dca.resource.bean.comm): an album of
// on-demand audio, with the title the device page shows; its id, resCommType and source select its tracks.
package com.quavador.dca.resource.bean.comm;

public class Album {
    private String id;
    private String title;
    private String type;
    private String source;
    private ResCommType resCommType;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public ResCommType getResCommType() {
        return resCommType;
    }

    public void setResCommType(ResCommType resCommType) {
        this.resCommType = resCommType;
    }
}
