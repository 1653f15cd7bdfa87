/*
 * Runs clear-bill scripts through Scripts and checks the printed lines. One group of tests covers
 * defaults on a new bill. Others cover field enabling by source and quantity, and filling rows
 * from picked real cards, one per financial card. The rest cover proportional scaling of amounts,
 * the depreciation log shortcut, and refreshes after operations.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import host.Scripts;

/** 清理单（fa_clearbill）：各项作业经运行器跑脚本 */
class ClearBillFormPluginTest {

    /**
     * Full amounts of financial card 402, where netamount 3665.44 = 5000 - 1234.56 - 100.
     */
    private static final String AMOUNTS_402 = "assetvalue=5000 addupdepre=1234.56 decval=100 netamount=3665.44 preresidualval=250 bizdate=2026-05-31";

    private static List<String> data(List<String> lines) {
        return Scripts.after(lines, "> data");
    }

    private static void assertRow(List<String> lines, int seq, String... parts) {
        // The spaces around "seq=N" stop seq=1 from matching seq=10; a missing row becomes "", so
        // the failure message shows an empty row.
        String row = lines.stream().filter(l -> l.startsWith("  detail_entry:") && l.contains(" seq=" + seq + " ")).findFirst().orElse("");
        for (String part : parts) {
            assertTrue(row.contains(part), row + " lacks " + part);
        }
    }

    @Test
    void cb1NewBillTakesDefaults() {
        List<String> lines = Scripts.run("fa_clearbill/new.json");
        assertTrue(lines.contains("minDate cleardate: 2026-05-01"));
        assertTrue(lines.contains("action setShortCuts: [[{\"shortCuts\":\"shift+m\",\"type\":\"keyUp\"}]]"));
        assertTrue(lines.contains("fa_clearbill: billstatus=A org=100 clearperiod=1005 changemode=31 clearsource=ADDNEW cleardate=2026-05-31"));
    }

    @Test
    void cb2SavedBillLocksBySourceAndQuantity() {
        List<String> lines = Scripts.run("fa_clearbill/saved.json");
        assertRow(lines, 1, "number=A001 assetname=Truck");
        List<String> open = Scripts.after(lines, "> open");
        // Rows 0 and 3 come from different sources, so their enable states for clearqty and
        // assetvalue are opposite.
        assertTrue(open.containsAll(List.of("enable false row 0: clearqty", "enable true row 0: assetvalue",
                "enable true row 3: clearqty", "enable false row 3: assetvalue")));
        open = Scripts.after(Scripts.run("fa_clearbill/apply.json"), "> open");
        assertTrue(open.containsAll(List.of("enable false row 0: clearqty", "enable true row 0: assetvalue",
                "enable false row 1: clearqty", "enable false row 1: assetvalue")));
    }

    @Test
    void cb3PickedCardsFillOneRowPerFinCardAfterTheF7Row() {
        List<String> lines = Scripts.run("fa_clearbill/new.json");
        // The first F7 offers three cards; the second, opened from a filled row, offers only 305.
        assertTrue(lines.contains("f7 realcard: [301, 302, 305]") && lines.contains("f7 realcard: [305]"));
        // The second pick, from row 0, replaces A001 there and keeps both rows of A002.
        assertRow(lines, 1, "realcard=305 fincard=405");
        assertRow(lines, 2, "realcard=302 fincard=402 number=A002 assetname=Desks depreuse=11 measureunit=1 assetqty=5 clearqty=5 basecurrency=1 "
                + AMOUNTS_402 + " clearrate=1");
        assertRow(lines, 3, "realcard=302 fincard=403", "depreuse=12");
        // Four data lines: the bill header plus three detail rows.
        assertEquals(4, data(lines).size());
    }

    @Test
    void cb4ChangedCardReplacesRows() {
        List<String> lines = Scripts.run("fa_clearbill/change.json");
        // The refusal is printed in the section after the step that set value 305.
        assertTrue(Scripts.after(lines, "\"value\":305").contains("error: 资产编码【A005】在业务日期不可用：卡片未审核、已删除或入账日期晚于业务日期。"));
        // 302 filled rows 0 and 1, 305 was refused and took its row along, clearing row 0 emptied it.
        assertEquals(2, data(lines).size());
        assertRow(lines, 1, "realcard= fincard= number= assetname= depreuse= measureunit=", "assetvalue=0 addupdepre=0");
        JSONObject script = Scripts.load("fa_clearbill/change.json");
        // Steps are removed at index 4 first, then 3, so the first removal does not shift the
        // second.
        script.getJSONArray("steps").fluentRemove(4).fluentRemove(3);
        lines = Scripts.run(script);
        assertRow(lines, 1, "realcard=302 fincard=402", AMOUNTS_402);
        assertRow(lines, 2, "realcard=302 fincard=403");
        assertEquals(3, data(lines).size());
    }

    @Test
    void cb5AssetValueSetsRateAndScalesAmounts() {
        // Setting 300 against a full value of 1000 gives rate 0.3, and netamount 200 = 300 - 100 -
        // 0.
        assertRow(Scripts.run("fa_clearbill/edit.json"), 1,
                "assetvalue=300 addupdepre=100 decval=0 netamount=200 preresidualval=15 bizdate=2026-05-31 clearrate=0.3 isclearall=0");
        JSONObject script = Scripts.load("fa_clearbill/edit.json");
        script.getJSONArray("steps").add(new JSONObject().fluentPut("set", "assetvalue").fluentPut("row", 0).fluentPut("value", 1000));
        // At rate 1 the accumulated depreciation returns to 100 / 0.3 = 333.33, rounded to two
        // places.
        assertRow(Scripts.run(script), 1, "assetvalue=1000 addupdepre=333.33", "clearrate=1 isclearall=1");
    }

    @Test
    void cb6ClearQtyScalesAmounts() {
        List<String> lines = Scripts.run("fa_clearbill/edit.json");
        // Clearing 2 of 5 gives rate 0.4: 5000 * 0.4 = 2000, 1234.56 * 0.4 = 493.82, 100 * 0.4 =
        // 40, 250 * 0.4 = 100, and netamount 2000 - 493.82 - 40 = 1466.18.
        assertRow(lines, 2, "clearqty=2", "assetvalue=2000 addupdepre=493.82 decval=40 netamount=1466.18 preresidualval=100", "clearrate=0.4 isclearall=2");
        assertRow(lines, 3, "clearqty=5", "assetvalue=5000", "clearrate=1");
        // The close step must print exactly one line.
        assertEquals(List.of("close held: unsaved changes, the user is asked to save them"), Scripts.after(lines, "\"close\""));
    }

    @Test
    void cb7DeletedRowTakesTheCardsOtherRows() {
        List<String> lines = data(Scripts.run("fa_clearbill/saved.json"));
        // Index 2 of the data section is the row without a card, now numbered seq=2; the next line
        // is already bill 501.
        assertEquals("  detail_entry: id=900000005 seq=2 remark=no card", lines.get(2));
        assertTrue(lines.get(3).startsWith("fa_clearbill: id=501"));
    }

    @Test
    void cb8ShortcutShowsButtonThatOpensTheLog() {
        List<String> lines = Scripts.run("fa_clearbill/saved.json");
        assertTrue(Scripts.after(lines, "shortCuts").contains("visible true: fetchdepreinfo"));
        String shown = Scripts.after(lines, "fetchdepreinfo").get(0);
        // The first line after the button step must open fa_deprehelp in a new window with the log
        // keyed by asset number.
        assertTrue(shown.startsWith("form fa_deprehelp opened NewWindow {\"deprelog\":{\"A001\":\"折旧用途【DU1】：清理比例 1，原值 1000.00，"), shown);
        // The row held the old version 404; the current one (402) is taken and stored with the save.
        assertTrue(shown.contains("\"A002\":\"折旧用途【DU1】：清理比例 1，原值 5000.00，累计折旧 1234.56，减值准备 100.00，净额 3665.44，预计净残值 250.00；折旧用途【DU2】"));
        assertTrue(data(lines).stream().anyMatch(l -> l.contains("seq=3 realcard=302 fincard=402")));
    }

    @Test
    void cb9OperationsResetEnableStatesAndAuditRefreshes() {
        List<String> lines = Scripts.run("fa_clearbill/saved.json");
        List<String> save = Scripts.after(lines, "\"save\"");
        // Row 1 has no card and is skipped; the rows after it still get their rules.
        assertTrue(save.containsAll(List.of("enable false row 0: clearqty", "enable true row 2: clearqty", "enable false row 3: assetvalue")));
        // Row 1 has no card, so the save step prints no enable line for it.
        assertTrue(save.stream().noneMatch(l -> l.contains("row 1")));
        List<String> audit = Scripts.after(lines, "\"audit\"");
        // The refresh must be the last line of the audit step.
        assertEquals("operation refresh: done", audit.get(audit.size() - 1));
    }

    @Test
    void cb11OrgF7ListsLeafOrgsWithEnabledBookAndPermission() {
        // The org F7 of the new-bill script must offer only org 100.
        assertTrue(Scripts.run("fa_clearbill/new.json").contains("f7 org: [100]"));
    }
}
