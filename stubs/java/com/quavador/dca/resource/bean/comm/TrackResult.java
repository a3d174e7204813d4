// Stand-in for the voice-assistant DCA SDK (com.quavador.dca.resource.bean.comm): one page of an
// album's tracks, {"tracks":[...]}, each track kept as the JSON object it came as.
package com.quavador.dca.resource.bean.comm;

import java.util.List;

public class TrackResult {
    private List<Object> tracks;

    public List<Object> getTracks() {
        return tracks;
    }
}
