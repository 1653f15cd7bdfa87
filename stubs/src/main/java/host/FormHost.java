// Stand-in for the platform's host: the runner. It seeds the store from a run script, opens a form
// under its parent form, plays the script's steps as user actions and prints what the user would see.
package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormHost {

    public static void main(String[] args) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        for (String line : run(JSON.parseObject(text, Feature.OrderedField))) {
            System.out.println(line);
        }
    }

    /** Runs a script and returns the lines it printed. */
    public static List<String> run(JSONObject script) {
        List<String> lines = new ArrayList<>();
        DataStore.clear();
        AppCache.clear();
        RequestContext.get().setCurrUserId(script.getLongValue("user"));
        RequestContext.get().setOrgId(script.getLongValue("org"));
        JSONObject data = script.getJSONObject("data");
        if (data != null) {
            for (String entity : data.keySet()) {
                for (Object row : data.getJSONArray(entity)) {
                    DataStore.seed(entity, (JSONObject) row);
                }
            }
        }
        BillView parent = openParent(script.getJSONObject("parent"), lines);
        BillView view = newView(script.getString("form"), script, parent, lines);
        lines.add("> open " + script.getString("form") + (script.containsKey("pk") ? " pk=" + script.get("pk") : ""));
        try {
            view.open(script.get("pk"));
        } catch (RuntimeException e) {
            lines.add(errorLine(e));
        }
        JSONArray steps = script.getJSONArray("steps");
        for (int i = 0; steps != null && i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            lines.add("> " + step.toJSONString());
            try {
                play(view, step);
            } catch (RuntimeException e) {
                lines.add(errorLine(e));
            }
        }
        lines.add("> data");
        describe(view.getModel().getDataEntity(), "", lines);
        JSONArray print = script.getJSONArray("print");
        for (int i = 0; print != null && i < print.size(); i++) {
            for (DynamicObject stored : DataStore.rows(print.getString(i))) {
                describe(stored, "", lines);
            }
        }
        return lines;
    }

    private static BillView openParent(JSONObject parent, List<String> lines) {
        String formId = parent == null ? "fa_mainpage_grid" : parent.getString("form");
        BillView view;
        if (EntityMetadataCache.exists(formId)) {
            view = newView(formId, parent, null, lines);
            view.open(parent == null ? null : parent.get("pk"));
        } else {
            view = new BillView(new MainEntityType(formId), new FormShowParameter(), null, lines);
            view.getBillModel().createNewData();
        }
        JSONObject cache = parent == null ? null : parent.getJSONObject("pageCache");
        if (cache != null) {
            cache.forEach((k, v) -> view.getPageCache().put(k, v instanceof JSONObject ? objects((JSONObject) v) : v == null ? null : v.toString()));
        }
        return view;
    }

    /** A page cache value given as {entity: {key: pk}}: those stored objects by long key, serialized as a form keeps them. */
    private static String objects(JSONObject spec) {
        String entity = spec.keySet().iterator().next();
        Map<Long, DynamicObject> objects = new HashMap<>();
        spec.getJSONObject(entity).forEach((k, pk) -> objects.put(Long.valueOf(k), BusinessDataServiceHelper.loadSingle(pk, entity)));
        return SerializationUtils.serializeToBase64(objects);
    }

    private static BillView newView(String formId, JSONObject spec, BillView parent, List<String> lines) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter parameter = type.getMeta().getBooleanValue("base") ? new BaseShowParameter()
                : type.getMeta().getBooleanValue("bill") ? new BillShowParameter() : new FormShowParameter();
        if (spec != null && spec.containsKey("status")) {
            parameter.setStatus(OperationStatus.valueOf(spec.getString("status")));
        }
        JSONObject params = spec == null ? null : spec.getJSONObject("params");
        if (params != null) {
            params.forEach(parameter::setCustomParam);
        }
        return type.getMeta().containsKey("list") ? new ListView(type, parameter, parent, lines) : new BillView(type, parameter, parent, lines);
    }

    /** Plays one step: the key that names the action, with its row and value. */
    @SuppressWarnings("unchecked")
    private static void play(BillView view, JSONObject step) {
        int row = step.containsKey("row") ? step.getIntValue("row") : -1;
        if (step.containsKey("set")) {
            view.setValue(step.getString("set"), step.get("value"), row);
        } else if (step.containsKey("addRow")) {
            view.addRow(step.getString("addRow"));
        } else if (step.containsKey("deleteRows")) {
            view.deleteRows(step.getString("deleteRows"), step.getJSONArray("rows").stream().mapToInt(r -> (Integer) r).toArray());
        } else if (step.containsKey("f7")) {
            view.openF7(step.getString("f7"), row);
        } else if (step.containsKey("pick")) {
            Object value = step.get("value");
            view.pick(step.getString("pick"), row, value instanceof JSONArray ? (JSONArray) value : value == null ? new ArrayList<>() : List.of(value));
        } else if (step.containsKey("click")) {
            view.click(step.getString("click"));
        } else if (step.containsKey("op")) {
            view.operate(step.getString("op"));
        } else if (step.containsKey("answer")) {
            view.answer(step.getString("answer"));
        } else if (step.containsKey("closeForm")) {
            view.closeShownForm(step.getString("closeForm"), step.get("returnData"));
        } else if (step.containsKey("import")) {
            List<Map<String, Object>> sources = new ArrayList<>();
            for (Object source : step.getJSONArray("import")) {
                sources.add((Map<String, Object>) source);
            }
            view.importData(sources, step.getString("key"));
        } else if (step.containsKey("event")) {
            view.customEvent(step.getString("key"), step.getString("event"), step.getString("args"));
        } else if (step.containsKey("search")) {
            ((ListView) view).search(step.getString("search"), step.getJSONArray("value"));
        } else if (step.containsKey("filterF7")) {
            ((ListView) view).filterF7(step.getString("filterF7"));
        } else if (step.containsKey("link")) {
            view.hyperLinkClick(step.getString("link"), row);
        } else if (step.containsKey("tab")) {
            view.selectTab(step.getString("tab"), step.getString("select"));
        } else if (step.containsKey("close")) {
            view.closeForm();
        } else {
            throw new IllegalArgumentException("Unknown step " + step);
        }
    }

    /** A failure as the user would see it: the message of a business error, else the exception. */
    private static String errorLine(RuntimeException e) {
        if (e instanceof KDBizException) {
            return "error: " + e.getMessage();
        }
        for (StackTraceElement frame : e.getStackTrace()) {
            if (frame.getClassName().startsWith("kd.fi.fa")) {
                return "exception: " + e + " at " + frame;
            }
        }
        return "exception: " + e;
    }

    /** One line per object and per entry row: its fields as field=value. */
    private static void describe(DynamicObject obj, String indent, List<String> lines) {
        StringBuilder line = new StringBuilder(indent + obj.getDynamicObjectType().getName() + ":");
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
            if (p instanceof EntryProp && !(p instanceof MulBasedataProp)) {
                entries.add((EntryProp) p);
            } else if (obj.containsRaw(p.getName()) || p instanceof MulBasedataProp) {
                Object raw = obj.getRaw(p.getName());
                line.append(' ').append(p.getName()).append('=').append(BillView.format(p instanceof MulBasedataProp ? p.getValue(obj) : raw));
            }
        }
        lines.add(line.toString());
        for (EntryProp entry : entries) {
            for (DynamicObject row : (DynamicObjectCollection) entry.getValue(obj)) {
                describe(row, indent + "  ", lines);
            }
        }
    }
}
