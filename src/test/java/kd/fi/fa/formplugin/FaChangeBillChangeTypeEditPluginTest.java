package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scripts;

class FaChangeBillChangeTypeEditPluginTest {

    private static final List<String> EDIT = Scripts.run("fa_change_dept/edit.json");

    /** A card added to a saved bill that holds another card, then its other-book row deleted. */
    private static final List<String> ADDED = Scripts.run("fa_change_dept/add-to-saved.json");

    private static String after(List<String> lines, String marker) {
        return String.join("\n", Scripts.after(lines, marker));
    }

    /** CT1: a new bill gets its defaults; the change type's items are copied in and the grids drawn. */
    @Test
    void opensNewBill() {
        List<String> lines = Scripts.run("fa_change_dept/no-next-period.json");
        assertTrue(after(lines, "open").contains("minDate changedate: 2020-02-01"));
        String type = after(lines, "changetype");
        assertTrue(type.contains("column main_changebillentry.m_bef_headusedept header: {\"localeValue\":\"变更前使用部门\"}"));
        assertTrue(type.contains("column other_changebillentry.o_aft_preusingamount header: {\"localeValue\":\"变更后预计使用期间数\"}"));
        assertTrue(lines.contains("fa_change_dept: billstatus=A org=100 changedate=2020-02-28 changetype=701 changeitem=[601, 604, 605, 607]"
                + " sourcetype=2 creator=1 appliantid=1"));
    }

    /** CT2: a saved bill's grid comes back from fieldentry; source 3 locks the rows; no other books shown. */
    @Test
    void opensSavedBill() {
        List<String> lines = Scripts.run("fa_change_dept/readonly.json");
        String open = after(lines, "open");
        assertTrue(open.contains("enable false: main_add_row\nenable false: main_deleterow"));
        assertTrue(open.endsWith("collapse other_advconap_info: true\nvisible false: other_advconap_info"));
        assertTrue(lines.contains("  main_changebillentry: seq=1 m_realcard=302 m_fincard=403 m_depreuse=11 m_basecurrency=1 m_reason="
                + " m_isadjustdepre=false m_bizdate=2020-02-01 m_bef_headusedept=501 m_aft_headusedept=503"));
    }

    /** CT3: the org list holds leaf orgs with an enabled book; an org without other books hides that section. */
    @Test
    void setsOrg() {
        assertEquals("f7 org: [100]", after(EDIT, "\"f7\":\"org\""));
        assertEquals("collapse other_advconap_info: true\nvisible false: other_advconap_info", after(EDIT, "\"value\":102"));
        assertEquals("", after(EDIT, "{\"set\":\"org\"}"));
        assertTrue(after(EDIT, "\"value\":100}").startsWith("collapse other_advconap_info: false\nvisible true: other_advconap_info"));
    }

    /** CT4: a bad mix of items is refused; the other books' grid shows only fin-card items. */
    @Test
    void picksChangeItems() {
        assertEquals("error: 使用状态只能做未来适用的变更，不能与使用部门同时变更。", after(EDIT, "[603,601]"));
        String type = after(EDIT, "changetype");
        assertTrue(type.contains("column main_changebillentry.m_aft_headusedept header: {\"localeValue\":\"变更后使用部门\"}"));
        assertTrue(type.contains("column other_changebillentry.o_bef_originalval header: {\"localeValue\":\"变更前原值\"}"));
        assertTrue(!type.contains("column other_changebillentry.o_bef_headusedept"));
    }

    /** CT5: ready, audited cards of the org are offered; each card gets a row per book with its values, on a saved bill too. */
    @Test
    void addsCards() {
        assertEquals("form fa_realcard_listf7 opened Modal\nlist fa_card_real_base: [301, 302]", after(EDIT, "main_add_row"));
        String data = after(EDIT, "> data");
        assertTrue(data.contains("m_realcard=302 m_fincard=403 m_depreuse=11 m_basecurrency=1 m_reason= m_isadjustdepre=false"
                + " m_bizdate=2020-02-01 m_bef_headusedept=501 m_aft_headusedept= m_bef_originalval=3000"));
        assertTrue(data.contains("o_realcard=301 o_fincard=402 o_depreuse=12 o_basecurrency=1 o_reason= o_isadjustdepre=false o_bizdate=2020-02-01"
                + " o_bef_headusedept=501 o_aft_headusedept= o_bef_originalval=1000 o_aft_originalval=1000 o_bef_preresidualval=40"));
        assertTrue(ADDED.contains("  main_changebillentry: seq=2 m_realcard=301 m_fincard=401 m_depreuse=11 m_basecurrency=1"
                + " m_isadjustdepre=false m_bizdate=2020-02-01 m_bef_headusedept=501 m_aft_headusedept= m_bef_originalval=1000 m_aft_originalval=1000"));
        List<String> lines = Scripts.run("fa_change_dept/no-next-period.json");
        assertEquals("tip: 请先维护Months的下一个会计期间", Scripts.after(lines, "pick").get(0));
        assertTrue(lines.get(lines.size() - 1).startsWith("fa_change_dept:"));
    }

    /** CT6: the new department lists the departments of the card's asset unit. */
    @Test
    void limitsDepartmentAndPerson() {
        assertEquals("f7 m_aft_headusedept: [501, 503]", after(EDIT, "\"f7\":\"m_aft_headusedept\""));
        assertEquals("f7 m_aft_headuseperson: [1, 2]", after(EDIT, "\"f7\":\"m_aft_headuseperson\""));
    }

    /** CT7 and CT10: deleted rows take the card's detail rows along, also for a card without them yet; a bill needing no voucher stops the preview. */
    @Test
    void deletesRowsAndSkipsVoucher() {
        List<String> lines = Scripts.run("fa_change_dept/saved.json");
        assertEquals("tip: 当前变更单无需记账。\noperation previewvoucher: cancelled", after(lines, "previewvoucher"));
        assertEquals(List.of("  fieldentry: id=900000012 seq=1 assetnumber=A002 realcard1=302 fincard1=403 depreuse1=11"
                + " field=fa_card_fin.originalval beforevalue=3000 aftervalue=3300 isadjustdepre1=true bizdate1=2020-03-01",
                "  realentry: id=900000016 seq=1 realcard=302", "    finentry: id=900000017 seq=1 fincard=403 depreuse=11"),
                lines.subList(lines.size() - 3, lines.size()));
        assertEquals("", after(ADDED, "deleteRows"));
        assertTrue(ADDED.stream().noneMatch(line -> line.startsWith("  other_changebillentry")));
        // A card without fin cards has a main row without depreciation use.
        lines = Scripts.run("fa_change_dept/no-fincard.json");
        assertEquals("", after(lines, "deleteRows"));
        assertTrue(lines.stream().noneMatch(line -> line.startsWith("  main_changebillentry")));
    }

    /** CT8: a row without change is refused; otherwise one fieldentry row per changed field and the card rows are stored, by save-and-new too. */
    @Test
    void savesChangedFields() {
        assertEquals("tip:    副账簿未发生变更，所在行号:1\noperation save: cancelled", after(EDIT, "\"op\":\"save\""));
        assertEquals("operation submit: done", after(EDIT, "\"op\":\"submit\""));
        String data = after(EDIT, "> data");
        assertTrue(data.contains("realcard1=301 fincard1=401 depreuse1=11 currency1=1 basecurrency1=1 field=fa_card_real.headusedept"
                + " beforevalue=501 aftervalue=503 isadjustdepre1=false reason= bizdate1=2020-02-01"));
        assertTrue(data.contains("field=fa_card_fin.originalval beforevalue=3000 aftervalue=3300"));
        assertTrue(data.contains("fincard1=402 depreuse1=12 currency1=1 basecurrency1=1 field=fa_card_fin.preresidualval beforevalue=40 aftervalue=30"));
        assertTrue(data.contains("fincard1=404 depreuse1=12 currency1=1 basecurrency1=1 field=fa_card_fin.preusingamount beforevalue=96 aftervalue=90"));
        assertTrue(data.contains("  realentry: id=900000031 seq=2 realcard=302\n    finentry: id=900000032 seq=1 fincard=403 depreuse=11 currency=1"
                + " isadjustdepre=false bizdate=2020-02-01\n    finentry: id=900000033 seq=2 fincard=404 depreuse=12"));
        JSONObject script = Scripts.load("fa_change_dept/edit.json").fluentPut("print", List.of("fa_change_dept"));
        script.getJSONArray("steps").set(script.getJSONArray("steps").size() - 1, new JSONObject().fluentPut("op", "saveandnew"));
        data = after(Scripts.run(script), "> data");
        assertTrue(data.contains("fincard1=404 depreuse1=12 currency1=1 basecurrency1=1 field=fa_card_fin.preusingamount beforevalue=96 aftervalue=90"));
    }

    /** CT9: submit-and-new checks method switches, dates and earlier retro or future changes; flags lock per grid. */
    @Test
    void checksOnSubmitAndNew() {
        List<String> lines = Scripts.run("fa_change_dept/submit-checks.json");
        assertTrue(after(lines, "pick").endsWith("enable false row 0: o_isadjustdepre\nenable false row 0: o_isadjustdepre\n"
                + "enable false row 1: o_isadjustdepre"));
        String future = "副账簿1行，存在卡片已使用未来适用，不可以进行追溯调整。";
        assertEquals(List.of("tip: 主账簿1行存在工作量法与非工作量法相互转换" + future,
                "tip: 主账簿1行存在：变更后日期不能早于账簿适用会计期间类型中最小会计年度的起始日，请检查" + future,
                "tip: 主账簿1行存在：变更后日期不能晚于变更单记账日期，请检查" + future,
                "tip: 主账簿2行，存在卡片已使用追溯调整，不可以进行未来适用。" + future),
                lines.stream().filter(line -> line.startsWith("tip:")).toList());
    }
}
