// Stand-in for the platform: reads each entity's metadata from metadata/<id>.json on the class path.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.UserProp;

/**
 * Types are built once per entity id from metadata/<id>.json and kept in a map. A fields object
 * holding number makes a base data type, and every type gets a long id. Each field spec becomes a
 * property; a spec is either a type name or an object with type, scale, unit, entity, typefield,
 * default and caption. Entry and multi-select base data fields get row types named by their key,
 * whose extend name is the main entity. Entry rows carry id and seq, multi rows carry pkid and
 * fbasedataid, and nested entries are read by recursion.
 */
public class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = read(name);
            TYPES.put(name, type);
        }
        return type;
    }

    public static boolean exists(String name) {
        return TYPES.containsKey(name) || EntityMetadataCache.class.getClassLoader().getResource("metadata/" + name + ".json") != null;
    }

    private static MainEntityType read(String name) {
        try (InputStream in = EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for the entity " + name);
            }
            JSONObject meta = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            JSONObject fields = meta.getJSONObject("fields");
            MainEntityType type = fields != null && fields.containsKey("number") ? new BasedataEntityType(name) : new MainEntityType(name);
            type.setMeta(meta);
            if (meta.containsKey("name")) {
                type.setDisplayName(new LocaleString(meta.getString("name")));
            }
            add(type, new LongProp(), "id");
            addFields(type, type, fields, null);
            return type;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void add(DynamicObjectType type, DynamicProperty prop, String key) {
        prop.setName(key);
        prop.setParent(type);
        type.registerProperty(prop);
    }

    private static void addFields(MainEntityType main, DynamicObjectType type, JSONObject fields, String entryKey) {
        if (fields == null) {
            return;
        }
        for (String key : fields.keySet()) {
            Object raw = fields.get(key);
            JSONObject spec = raw instanceof JSONObject ? (JSONObject) raw : new JSONObject().fluentPut("type", raw);
            DynamicProperty prop = newProp(spec.getString("type"));
            if (prop instanceof DecimalProp && spec.containsKey("scale")) {
                ((DecimalProp) prop).setScale(spec.getIntValue("scale"));
            }
            if (prop instanceof QtyProp) {
                ((QtyProp) prop).setRelatedUnit(spec.getString("unit"));
            }
            if (prop instanceof BasedataProp) {
                ((BasedataProp) prop).setBaseEntityId(spec.getString("entity"));
            }
            if (prop instanceof ItemClassProp) {
                ((ItemClassProp) prop).setTypePropName(spec.getString("typefield"));
            }
            if (prop instanceof FieldProp) {
                ((FieldProp) prop).setDefValue(spec.get("default"));
            }
            if (spec.containsKey("caption")) {
                prop.setDisplayName(new LocaleString(spec.getString("caption")));
            }
            add(type, prop, key);
            if (prop instanceof MulBasedataProp) {
                MulBasedataProp mul = (MulBasedataProp) prop;
                mul.setBaseEntityId(spec.getString("entity"));
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.setExtendName(main.getName());
                add(rowType, new LongProp(), "pkid");
                BasedataProp value = new BasedataProp();
                value.setBaseEntityId(spec.getString("entity"));
                add(rowType, value, "fbasedataid");
                mul.setDynamicCollectionItemPropertyType(rowType);
            } else if (prop instanceof EntryProp) {
                EntryProp entry = (EntryProp) prop;
                DynamicObjectType rowType = new DynamicObjectType(key);
                rowType.setExtendName(main.getName());
                add(rowType, new LongProp(), "id");
                add(rowType, new IntegerProp(), "seq");
                entry.setDynamicCollectionItemPropertyType(rowType);
                entry.setDefaultRows(spec.getIntValue("rows"));
                main.addEntry(entry, entryKey);
                addFields(main, rowType, spec.getJSONObject("fields"), key);
            }
        }
    }

    private static DynamicProperty newProp(String type) {
        switch (type) {
            case "text":
                return new TextProp();
            case "combo":
                return new ComboProp();
            case "boolean":
                return new BooleanProp();
            case "integer":
                return new IntegerProp();
            case "long":
                return new LongProp();
            case "decimal":
                return new DecimalProp();
            case "amount":
                return new AmountProp();
            case "qty":
                return new QtyProp();
            case "date":
                return new DateProp();
            case "basedata":
                return new BasedataProp();
            case "org":
                return new OrgProp();
            case "user":
                return new UserProp();
            case "assistant":
                return new AssistantProp();
            case "mulbasedata":
                return new MulBasedataProp();
            case "itemclasstype":
                return new ItemClassTypeProp();
            case "itemclass":
                return new ItemClassProp();
            case "entry":
                return new EntryProp();
            case "subentry":
                return new SubEntryProp();
            default:
                // An unknown field type stops the whole type from loading.
                throw new IllegalArgumentException("Unknown field type " + type);
        }
    }
}
