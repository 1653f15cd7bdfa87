/*
 * Loads JSON test scripts from the classpath, merges in the data of a shared seed script, and
 * hands the result to FormHost.run, which returns the printed lines. A helper then cuts from those
 * lines the output of a single step, marked by lines starting with ">".
 */
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/** Runs test scripts through the runner; a script may name a shared seed file whose data comes first. */
public final class Scripts {

    private Scripts() {
    }

    /**
     * OrderedField keeps the key order of the file, so merged data and printed output follow the
     * order written in the script.
     */
    public static JSONObject load(String resource) {
        try (InputStream in = Scripts.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                throw new IllegalArgumentException("No test resource " + resource);
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The script with its seed's data merged in front of its own. */
    public static JSONObject withSeed(JSONObject script) {
        // Without a seed the script is returned as it is, same object.
        String seed = script.getString("seed");
        if (seed == null) {
            return script;
        }
        JSONObject base = load(seed);
        // The seed file is expected to hold a "data" object; the merge below writes into it.
        JSONObject data = base.getJSONObject("data");
        JSONObject own = script.getJSONObject("data");
        if (own != null) {
            for (String entity : own.keySet()) {
                JSONArray rows = data.getJSONArray(entity);
                // Entities only the script has are taken whole; for shared ones the script's rows
                // are appended after the seed's rows.
                if (rows == null) {
                    data.put(entity, own.getJSONArray(entity));
                } else {
                    rows.addAll(own.getJSONArray(entity));
                }
            }
        }
        // Copying every key of the script also overwrites "data" with the script's own rows only,
        // so the merged data must be put back afterwards.
        base.putAll(script);
        base.put("data", data);
        return base;
    }

    public static List<String> run(String resource) {
        return FormHost.run(withSeed(load(resource)));
    }

    public static List<String> run(JSONObject script) {
        return FormHost.run(withSeed(script));
    }

    /** The lines printed after the step whose text contains the marker, up to the next step. */
    public static List<String> after(List<String> lines, String marker) {
        int start = -1;
        // The loop does not stop at a match, so when several steps contain the marker the last one
        // is used.
        for (int i = 0; i < lines.size(); i++) {
            if (lines.get(i).startsWith(">") && lines.get(i).contains(marker)) {
                start = i + 1;
            }
        }
        if (start < 0) {
            throw new IllegalArgumentException("No step " + marker);
        }
        int end = start;
        // The section ends at the next step line or at the end; an immediately following step
        // yields an empty list.
        while (end < lines.size() && !lines.get(end).startsWith(">")) {
            end++;
        }
        // The result is a view backed by the given list.
        return lines.subList(start, end);
    }
}
