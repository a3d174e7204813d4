// Stand-in for the voice-assistant DCA SDK (com.quavador.dca.resource.bean.comm): one page of
// albums, {"albums":[...]}.
package com.quavador.dca.resource.bean.comm;

import java.util.List;

public class AlbumResult {
    private List<Album> albums;

    public List<Album> getAlbums() {
        return albums;
    }
}
