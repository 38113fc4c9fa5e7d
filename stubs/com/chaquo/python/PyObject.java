// Stand-in for Chaquopy's PyObject. A module or one of its attributes is known by its name and
// is looked up again in each Python process; what a call returns comes back as its str() only.
package com.chaquo.python;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PyObject {
    private final Python python;
    /** Null for the result of a call. */
    private final String module;
    private final List<String> attrs;
    private String str;
    /** dir() of the object, filled by the first look. */
    private List<String> names = null;

    PyObject(Python python, String module, List<String> attrs) {
        this.python = python;
        this.module = module;
        this.attrs = attrs;
    }

    private PyObject(String str) {
        this(null, null, List.of());
        this.str = str;
    }

    /** The attribute, or null when the object has none of that name. */
    public PyObject get(String name) {
        look();
        if (!names.contains(name))
            return null;
        List<String> path = new ArrayList<>(attrs);
        path.add(name);
        return new PyObject(python, module, path);
    }

    /** Calls the object with arguments that JSON can carry; Python's None comes back as null. */
    public PyObject call(Object... args) {
        // Unlike Chaquopy, whose call returns a live object, the result here keeps only its str(),
        // so get or call on it throws, and the arguments must be values JSON can carry, where
        // Chaquopy converts any Java object.
        checkLive();
        JSONObject answer = python.run(module, attrs, args);
        return answer.isNull("str") ? null : new PyObject(answer.optString("str"));
    }

    /** Python's str() of the object. */
    @Override
    public String toString() {
        if (module != null)
            look();
        return str;
    }

    void look() {
        checkLive();
        if (names != null)
            return;
        JSONObject answer = python.run(module, attrs, null);
        try {
            JSONArray dir = answer.getJSONArray("dir");
            List<String> list = new ArrayList<>();
            for (int i = 0; i < dir.length(); i++)
                list.add(dir.getString(i));
            str = answer.isNull("str") ? null : answer.getString("str");
            names = list;
        } catch (JSONException e) {
            throw new PyException("Bad answer from python3: " + answer, e);
        }
    }

    private void checkLive() {
        if (module == null)
            throw new PyException("The result of a call is kept only as its str(): " + str);
    }
}
