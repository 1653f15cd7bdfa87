package kd.fi.fa.formplugin.assetcard;

import static host.Scripts.after;
import static host.Scripts.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class FaAssetCardInitListPluginTest {

    private static final String DIR = "fa_asset_initcard_list/";

    /** L1: only permitted orgs with a book are offered, the current org is the default, master initial cards only. */
    @Test
    void openAndFilterByOrg() {
        List<String> lines = run(DIR + "open.json");
        List<String> open = after(lines, "open fa_asset_initcard_list");
        assertEquals("filter org.id: [100, 200, 300, 500] default 100", open.get(0));
        assertEquals(List.of("enable true: closeinit", "list fa_initcard_real: [1001]"), open.subList(open.size() - 2, open.size()));
        assertEquals(List.of("f7 org.id: [100, 200, 300, 500]"), after(lines, "filterF7"));
        assertEquals("list fa_initcard_real: [2001]", after(lines, "search").get(2));
    }

    /** The org passed to the list is the default, and the close check looks at that org's cards. */
    @Test
    void orgParameterIsTheOrgClosed() {
        List<String> lines = run(DIR + "param.json");
        assertEquals("filter org.id: [100, 200, 300, 500] default 200", lines.get(1));
        assertEquals(List.of("error: 结束初始化失败：初始化实物卡片未生成财务卡片或财物卡片未审核。"), after(lines, "closeinit"));
    }

    /** L2: the main book opens while still in its start period. */
    @Test
    void dynamicDepreciation() {
        List<String> lines = run(DIR + "dyndepre.json");
        assertEquals("form fa_dyndepre opened MainNewTabPage {\"bookid\":1}", lines.get(8));
        assertEquals("error: 启用期间已结账，不能操作。", lines.get(14));
        assertEquals(List.of("error: 选中的核算组织和折旧用途找不到对应的账簿"), after(lines, "todyndepre"));
    }

    /** L3: refused for a card without fin card and for several books; otherwise the book closes. */
    @Test
    void closeInitialisation() {
        List<String> lines = run(DIR + "closeinit.json");
        assertTrue(lines.contains("error: 结束初始化失败：初始化实物卡片未生成财务卡片或财物卡片未审核。"));
        assertTrue(lines.contains("error: 多账簿资产卡片不允许结束初始化和反初始化。"));
        assertEquals(List.of("tip: 无需对账。"), after(lines, "reconciliation"));
        int closed = lines.indexOf("success: 结束初始化成功。");
        assertEquals("enable false: closeinit", lines.get(closed + 1));
    }

    /** L4: the closed book reopens. */
    @Test
    void reopenInitialisation() {
        List<String> lines = run(DIR + "closeinit.json");
        assertEquals(List.of("success: 反初始化成功。", "enable false: closeinit", "enable true: closeinit"), after(lines, "anticloseinit"));
        assertTrue(lines.get(lines.size() - 6).contains("id=1 ") && lines.get(lines.size() - 6).contains("status=A"));
    }

    /** L5: a result opens; a failed check while closing asks first; a book that cannot be reconciled says why. */
    @Test
    void reconciliation() {
        List<String> lines = run(DIR + "reconcile.json");
        String opened = "form ai_reconciliation_rst_fst opened MainNewTabPage {\"model\":\"r1\"}";
        assertEquals(opened, lines.get(8));
        assertEquals("confirm[call_back_reconciliation] OKCancel: 对账检查 原值不平，是否联查对账汇总表", lines.get(10));
        assertEquals(List.of(opened), after(lines, "answer"));
        assertEquals("form ai_reconciliation_rst_fst opened MainNewTabPage {\"model\":\"r5\"}", lines.get(18));
        assertEquals("success: 结束初始化成功。", lines.get(20));
        assertEquals(List.of("message: 对账检查 华南账簿:总账未启用"), after(lines, "reconciliation"));
    }

    /** L6: shift+M shows the hidden button. */
    @Test
    void shortcutShowsHiddenButton() {
        List<String> lines = run(DIR + "open.json");
        assertEquals("visible false: btn_delsysbotp", lines.get(2));
        assertEquals(List.of("visible true: btn_delsysbotp"), after(lines, "shortCuts"));
    }
}
