/*
 * Gson model of the top bar's right-hand menu: a list under the JSON key "menu", each entry
 * holding a name, a URL string and a did value.
 */
package com.calretec.action.entity;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class TaiDengTopBarRightMenuEntity {
    @SerializedName(value = "menu")
    public List<MenuEntity> menus;

    public static class MenuEntity{
        @SerializedName(value = "menuName")
        public String menuName;

        @SerializedName(value = "urlString")
        public String urlString;

        @SerializedName(value = "did")
        public String did;

        @Override
        public String toString() {
            // Builds JSON-shaped text by hand, and a null field shows as "null" in quotes; for
            // example, menuName "Scan" with nothing else set gives
            // {"menuName":"Scan","urlString":"null","did":"null"}.
            final StringBuilder sb = new StringBuilder("{");
            sb.append("\"menuName\":\"")
                    .append(menuName).append('\"');
            sb.append(",\"urlString\":\"")
                    .append(urlString).append('\"');
            sb.append(",\"did\":\"")
                    .append(did).append('\"');
            sb.append('}');
            return sb.toString();
        }
    }
}
