// Stand-in for Chaquopy's Python: runs the app's own Python modules with this machine's python3,
// one process per look-up or call. The modules are taken from the folder named by the system
// property "python.path" (default "src/main/python", relative to the working directory).
package com.chaquo.python;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each look-up or call imports the module again in a fresh python3 process, so module state and
 * import side effects do not carry over between calls as they do in Chaquopy's single interpreter.
 */
public class Python {
    /**
     * Reads {path, module, attrs, args} as JSON on stdin, imports the module, follows the
     * attributes, calls the object when args is given, and writes {str, dir} or {error} as JSON.
     * What the module prints goes to stderr, so that stdout carries only the answer.
     */
    private static final String DRIVER = String.join("\n",
            "import importlib, json, sys",
            "out, sys.stdout = sys.stdout, sys.stderr",
            "req = json.load(sys.stdin)",
            "try:",
            "    sys.path.insert(0, req['path'])",
            "    obj = importlib.import_module(req['module'])",
            "    for name in req['attrs']:",
            "        obj = getattr(obj, name)",
            "    if req.get('args') is not None:",
            "        obj = obj(*req['args'])",
            "    res = {'str': None if obj is None else str(obj), 'dir': dir(obj)}",
            "except BaseException as e:",
            "    res = {'error': '%s: %s' % (type(e).__name__, e)}",
            "out.write(json.dumps(res))");

    private static Python instance = null;

    private final String path;

    private Python(String path) {
        this.path = path;
    }

    /** Takes the module folder from "python.path" as it is now. */
    public static synchronized void start() {
        instance = new Python(new File(System.getProperty("python.path", "src/main/python")).getAbsolutePath());
    }

    public static synchronized Python getInstance() {
        if (instance == null)
            throw new IllegalStateException("Python is not started");
        return instance;
    }

    /** Imports the module once to check it; a missing module throws PyException. */
    public PyObject getModule(String name) {
        PyObject module = new PyObject(this, name, List.of());
        module.look();
        return module;
    }

    /** Runs the driver; args null only looks the object up. Returns the answer {str, dir}. */
    JSONObject run(String module, List<String> attrs, Object[] args) {
        try {
            JSONObject request = new JSONObject()
                    .put("path", path)
                    .put("module", module)
                    .put("attrs", new JSONArray(attrs));
            if (args != null) {
                JSONArray list = new JSONArray();
                for (Object arg : args) {
                    Object json = JSONObject.wrap(arg);
                    if (json == null)
                        throw new PyException("Cannot hand a " + arg.getClass().getName() + " to Python");
                    list.put(json);
                }
                request.put("args", list);
            }
            ProcessBuilder builder = new ProcessBuilder("python3", "-c", DRIVER)
                    .redirectError(ProcessBuilder.Redirect.INHERIT);
            builder.environment().put("PYTHONIOENCODING", "utf-8");
            builder.environment().put("PYTHONDONTWRITEBYTECODE", "1");
            Process process = builder.start();
            try (OutputStream in = process.getOutputStream()) {
                in.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            int exit = process.waitFor();
            if (out.isEmpty())
                throw new PyException("python3 gave no answer (exit code " + exit + ")");
            JSONObject answer = new JSONObject(out);
            if (answer.has("error"))
                throw new PyException(answer.getString("error"));
            return answer;
        } catch (IOException | JSONException e) {
            throw new PyException("Cannot run python3: " + e, e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PyException("Interrupted while python3 ran", e);
        }
    }
}
