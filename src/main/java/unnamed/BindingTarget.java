package unnamed;

import com.facebook.appevents.codeless.internal.PathComponent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from one binding JSON object. Only "name" is required: a missing one throws JSONException.
 */
public final class BindingTarget {
    public final String name;
    public final String value;
    public final String pathType;
    public final List<PathComponent> path;

    public BindingTarget(JSONObject obj) throws JSONException {
        name = obj.getString("name");
        value = obj.optString("value");

        List<PathComponent> pathArray = new ArrayList<>();
        // A missing "path" array leaves path empty, never null.
        JSONArray jsonArray = obj.optJSONArray("path");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                pathArray.add(new PathComponent(jsonArray.getJSONObject(i)));
            }
        }
        path = pathArray;
        // A missing "path_type" defaults to "absolute".
        pathType = obj.optString("path_type", "absolute");
    }

}
