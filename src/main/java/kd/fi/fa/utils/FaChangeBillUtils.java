/*
 * Resolves a change-field text from an import file to a property of the real or financial card
 * entity, and reports which of the two it belongs to. A "topic.key" text names the entity
 * directly. Otherwise the text is first looked up as a change-item name, and failing that is tried
 * as a field key on the real card, then on the financial card. The first property found that is
 * neither an entry nor "id" wins; if there is none, a business exception quoting the original text
 * is raised.
 */
package kd.fi.fa.utils;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.Tuple;

/** 变更单工具 */
public class FaChangeBillUtils {

    private static final String REAL_CARD = "fa_card_real";
    /**
     * Order matters: when both entities have the key, the real card is tried first and wins.
     */
    private static final List<String> TOPICS = Arrays.asList(REAL_CARD, "fa_card_fin");

    /**
     * 解析引入文件中的变更字段：可写作“主题.字段标识”（如 fa_card_fin.originalval）、字段标识
     * （先查实物卡片，再查财务卡片）或变更项目名称。
     *
     * @param field 文件中的变更字段
     * @return item1 卡片字段属性，item2 是否实物卡片字段
     */
    public static Tuple<IDataEntityProperty, Boolean> parseField(String field) {
        // Surrounding spaces are trimmed for lookup, but the exception below still quotes the
        // untrimmed text.
        String key = field == null ? "" : field.trim();
        List<String> topics = TOPICS;
        int dot = key.indexOf('.');
        if (dot > 0) {
            // A prefix other than the two card entities leaves no topics to try, so "fa_other.x"
            // goes straight to the exception; a dot at position 0 is not taken as a prefix.
            topics = TOPICS.contains(key.substring(0, dot)) ? List.of(key.substring(0, dot)) : List.of();
            key = key.substring(dot + 1);
        } else {
            // Without a prefix the whole text is tried as a change-item name, limited to items of
            // the two card topics; a hit replaces both the topic list and the key with the item's.
            DynamicObject item = QueryServiceHelper.queryOne("fa_change_item", "topic,number",
                    new QFilter[] {new QFilter("topic", "in", TOPICS), new QFilter("name", "=", key)});
            if (item != null) {
                topics = List.of(item.getString("topic"));
                key = item.getString("number");
            }
        }
        for (String topic : topics) {
            IDataEntityProperty prop = EntityMetadataCache.getDataEntityType(topic).getProperty(key);
            // For example "fa_card_fin.originalval" is checked only on fa_card_fin and returns
            // that property with false; an entry or the "id" key is rejected even when it exists.
            if (prop != null && !(prop instanceof EntryProp) && !"id".equals(key)) {
                return new Tuple<>(prop, REAL_CARD.equals(topic));
            }
        }
        throw new KDBizException(String.format(ResManager.loadKDString("卡片上找不到变更字段【%s】。",
                "FaChangeBillUtils_0", "fi-fa-formplugin"), field));
    }
}
