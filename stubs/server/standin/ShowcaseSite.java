/*
 * Stand-in for actions-backend.example's "Brand new" row: the operator's showcase, an ordered list
 * of {youtubeId, title} kept under "showcase" in the stand-in's data.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ShowcaseSite {

    private ShowcaseSite() {}

    static void addTo() {
        Actions.add("getBrandNewShowcase", args -> {
            JSONArray items = StandInServer.data().optJSONArray("showcase");
            return new JSONObject().put("items", items == null ? new JSONArray() : items);
        });
    }
}
