/*
 * Runs depreciation split setup scripts through Scripts, each built from an inline single-quoted
 * JSON text plus the shared seed. The tests cover opening a saved setup with one factor column per
 * dimension, and editing factor values, duties and percentages. They also cover picking
 * dimensions, the pickers for periods, cost centres and departments, and the repair shortcut. The
 * import tests check the stored result, the refusal of a duplicate and every validation message in
 * order.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Scripts;

/** 折旧分摊设置：编辑界面与引入，脚本共用 fa_depresplitsetup/seed.json */
class DepreSplitSetUpEditTest {

    private static List<String> run(String script) {
        // JSON.parseObject accepts single quotes here, which lets the scripts be written inside
        // Java strings without escapes.
        JSONObject s = JSON.parseObject(script, Feature.OrderedField);
        // Seed and form are forced after parsing, so any "seed" or "form" in the text is replaced.
        s.put("seed", "fa_depresplitsetup/seed.json");
        s.put("form", "fa_depresplitsetup");
        return Scripts.run(s);
    }

    private static boolean has(List<String> lines, String part) {
        // Substring match on any printed line, unlike List.contains, which needs the whole line.
        return lines.stream().anyMatch(l -> l.contains(part));
    }

    @Test
    void openShowsOneFactorColumnPerDimensionFilledFromSubEntries() {
        List<String> lines = run("{'pk': 501}");
        // Printed output uses double quotes, so the expected text is written with single quotes
        // and converted.
        assertTrue(has(lines, "{'dataIndex':'basedata0','header':'CostCentre'},{'dataIndex':'assistant0','header':'Project'}".replace('\'', '"')));
        assertTrue(has(lines, "seq=2 orgduty=52 percent=40 assinfo=91|96;bos_costcenter|62 assinfoimport=[2]PRJ:P2,CC:CC2 basedata0=62 assistant0=96"));
        assertTrue(has(lines, "asstype=bos_costcenter assid=62"));
        // A new setup with no dimensions must not build grid columns.
        assertFalse(has(run("{}"), "createGridColumns"));
    }

    @Test
    void factorValueGoesToSubEntryAndSummaryAndSetsDuty() {
        List<String> lines = run("""
                {'steps': [{'pick': 'asstypes', 'value': [41, 42, 43]}, {'addRow': 'assentry'}, {'addRow': 'assentry'},
                 {'set': 'basedata0', 'row': 0, 'value': 61}, {'set': 'basedata2', 'row': 1, 'value': 71},
                 {'set': 'assistant0', 'row': 0, 'value': 95}, {'set': 'basedata0', 'row': 0, 'value': null}]}""");
        assertTrue(has(lines, "msg=Plant 0.0000% Project-Bridge; Admin 0.0000% Dept-Finance/"));
        assertTrue(has(lines, "seq=1 orgduty=53 assinfo=91|95 assinfoimport=[2]PRJ:P1 basedata0= assistant0=95"));
        assertTrue(has(lines, "seq=2 orgduty=51 assinfo=bos_adminorg|71 assinfoimport=DEPT:DEP1 basedata2=71"));
        // Clearing basedata0 on row 0 keeps its sub-entry with the cost-centre type but id 0.
        assertTrue(has(lines, "asstype=bos_costcenter assid=0"));
        List<String> groups = run("""
                {'data': {'bos_assistantdatagroup': [{'id': 92}], 'bos_assistantdata_detail': [{'id': 97, 'group': 92}],
                          'bd_asstacttype': [{'id': 46, 'valuetype': '2', 'assistanttype': 92}]},
                 'steps': [{'pick': 'asstypes', 'value': [43, 46]}, {'addRow': 'assentry'}, {'f7': 'assistant0', 'row': 0}, {'f7': 'assistant1', 'row': 0}]}""");
        assertTrue(groups.contains("f7 assistant0: [95, 96]") && groups.contains("f7 assistant1: [97]"));
    }

    @Test
    void choosingDimensionsRebuildsGridAndDropsRemovedFactors() {
        List<String> lines = run("""
                {'pk': 501, 'steps': [{'f7': 'asstypes'}, {'pick': 'asstypes', 'value': [41, 43, 42]}, {'pick': 'asstypes', 'value': [43, 41]}]}""");
        assertTrue(lines.contains("f7 asstypes: [41, 42, 43]"));
        // For the order 41, 43, 42 the Dept column gets key basedata3, per the same counter
        // scheme.
        assertTrue(has(Scripts.after(lines, "[41,43,42]"), "\"basedata3\",\"header\":\"Dept\""));
        assertTrue(has(lines, "seq=1 orgduty=53 percent=60 assinfo=91|95 assinfoimport=[2]PRJ:P1 assistant0=95"));
        assertTrue(has(lines, "seq=2 orgduty=52 percent=40 assinfo=91|96 assinfoimport=[2]PRJ:P2 assistant0=96"));
        // After the last pick no printed line may still carry a cost-centre sub-entry.
        assertFalse(has(lines, "asstype=bos_costcenter"));
    }

    @Test
    void changingDutyRebuildsSummary() {
        List<String> lines = run("{'pk': 501, 'steps': [{'set': 'orgduty', 'row': 1, 'value': 51}]}");
        // Moving row 1 to duty 51 regroups the summary message under the new duties.
        assertTrue(has(lines, "msg=Plant 60.0000% CostCentre-Cutting/Project-Bridge; Admin 40.0000% CostCentre-Outlet/Project-Tunnel"));
    }

    @Test
    void changingFullPercentInsertsRestRow() {
        // Setup 502 holds one row at 100; lowering it to 60 must insert a second row carrying the
        // remaining 40.
        List<String> lines = run("{'pk': 502, 'steps': [{'set': 'percent', 'row': 0, 'value': 60}]}");
        assertTrue(has(lines, "seq=2 orgduty=53 percent=40"));
        assertTrue(has(lines, "msg=Plant 60.0000% ; Plant 40.0000% "));
    }

    @Test
    void beginPeriodListNeedsOrgAndDepreuseAndStartsAtCurrentPeriod() {
        List<String> lines = run("""
                {'steps': [{'f7': 'beginperiod'}, {'set': 'depreuse', 'value': 11}, {'f7': 'beginperiod'},
                 {'set': 'org', 'value': null}, {'f7': 'beginperiod'}, {'f7': 'asstypes'}]}""");
        assertTrue(lines.contains("message: 请选择折旧用途！"));
        assertTrue(lines.contains("f7 beginperiod: [1002, 1003]"));
        assertTrue(lines.contains("message: 请选择核算组织！"));
        // Without an org the dimension picker prints the message and is cancelled.
        assertTrue(Scripts.after(lines, "asstypes").containsAll(List.of("message: 请选择核算组织！", "f7 asstypes: cancelled")));
    }

    @Test
    void costCentreListIsTheOrgsUnlessDepartmentsAreShared() {
        String steps = ", 'steps': [{'f7': 'basedata0', 'row': 1}]}";
        // Only the org's own cost centre 61 is offered unless the system parameter for department
        // sharing is set for org 100.
        assertTrue(run("{'pk': 501" + steps).contains("f7 basedata0: [61]"));
        assertTrue(run("{'pk': 501, 'data': {'bos_sysparam': [{'org': 100, 'key': 'isdeptsharing', 'value': '1'}]}" + steps)
                .contains("f7 basedata0: [61, 62]"));
    }

    @Test
    void departmentListFollowsTheCardsAssetUnit() {
        List<String> lines = run("""
                {'steps': [{'pick': 'asstypes', 'value': [42]}, {'addRow': 'assentry'}, {'set': 'realcard', 'value': 301},
                 {'f7': 'basedata0', 'row': 0}, {'set': 'realcard', 'value': 302}, {'f7': 'basedata0'}]}""");
        // Row 0 of card 301 offers departments 71 and 72; after switching to card 302 the list is
        // 73.
        assertTrue(lines.contains("f7 basedata0: [71, 72]"));
        assertTrue(lines.contains("f7 basedata0: [73]"));
    }

    @Test
    void repairRewritesOnlyAStoredSummaryThatDiffers() {
        // The shortcut event shows the repair button, and the click runs the repair; printing the
        // form lets the stored message be checked.
        String steps = "'steps': [{'event': 'shortCuts', 'args': '[16,77]'}, {'click': 'tblrepair'}], 'print': ['fa_depresplitsetup']}";
        // No pk means an unsaved setup, so nothing is repaired.
        List<String> lines = run("{" + steps);
        assertTrue(lines.contains("visible true: tblrepair"));
        assertTrue(lines.contains("tip: 分摊设置尚未保存无须修复。"));
        // Setup 501 already stores the right summary and is left as is.
        assertTrue(run("{'pk': 501, " + steps).contains("tip: 分摊设置信息无须修复。"));
        lines = run("{'pk': 502, " + steps);
        assertTrue(lines.contains("success: 分摊设置信息修复成功。"));
        // Setup 502's stored message is rewritten to the rebuilt summary.
        assertTrue(has(lines, "fa_depresplitsetup: id=502 number=A002 createorg=100 org=100 depreuse=11 realcard=302 beginperiod=1002 asstypes=[] msg=Plant 100.0000% "));
    }

    @Test
    void importStoresCheckedSetupAndRefusesASecondForTheSameCardAndPeriod() {
        String good = """
                {'createorg': {'number': 'O1'}, 'depreuse': {'number': 'DU1'}, 'beginperiod': {'name': '2026-03'}, 'realcard': {'number': 'A002'},
                 'assentry': [{'assinfoimport': 'CC:CC1,[2]PRJ:P1', 'orgduty': {'number': 'D3'}, 'percent': 60},
                              {'assinfoimport': 'DEPT:DEP1', 'orgduty': {'number': 'D1'}, 'percent': 40}]}""";
        // The same valid source is imported twice; the first is saved and the second refused for
        // the same card and period.
        List<String> lines = run("{'steps': [{'import': [" + good + ", " + good + "]}], 'print': ['fa_depresplitsetup']}");
        assertTrue(has(lines, "import 1: saved "));
        assertTrue(lines.contains("import 2: error: 卡片编号A002已存在当期分摊配置，请检查"));
        assertTrue(has(lines, "number=A002 name=Press status=A enable=1 ctrlstrategy=7 creator=1 createorg=100 org=100 depreuse=11"
                + " realcard=302 beginperiod=1003 endperiod=99999999999 asstypes=[41, 42, 43] msg=Plant 60.00% CostCentre-Cutting/Project-Bridge;Admin 40.00% Dept-Finance"));
        // The imported text is kept as typed, while assinfo is built from the resolved dimensions.
        assertTrue(has(lines, "seq=1 orgduty=53 percent=60 assinfo=bos_costcenter|61;91|95 assinfoimport=CC:CC1,[2]PRJ:P1"));
        assertTrue(has(lines, "seq=2 asstype=91 assid=95"));
    }

    @Test
    void importChecksEachPartInOrder() {
        // Each case leaves later parts missing or wrong so that exactly one check fails, and the
        // expected texts follow the order in which the import checks them.
        String[][] cases = {
            {"'realcard': {'number': 'A001'}", "核算组织不能为空，请检查"},
            {"'createorg': {'number': 'OX'}", "核算组织不存在"},
            {"'createorg': {'number': 'O2'}", "核算组织没有权限"},
            {"'createorg': {'number': 'O1'}, 'depreuse': {'number': 'DUX'}", "编码DUX的折旧用途不存在，请检查"},
            {"'createorg': {'number': 'O1'}, 'depreuse': {'number': 'DU2'}", "账簿不存在"},
            {"'createorg': {'number': 'O1'}, 'beginperiod': {'name': '2026-03'}", "折旧用途不能为空，请检查"},
            {"'createorg': {'number': 'O1'}, 'depreuse': {'number': 'DU1'}, 'beginperiod': {'name': '2026-09'}", "名称2026-09的会计期间不存在，请检查"},
            {"'createorg': {'number': 'O1'}, 'depreuse': {'number': 'DU1'}, 'beginperiod': {'name': '2026-01'}", "名称2026-01的会计期间不在生效期间内，请检查"},
            {"'createorg': {'number': 'O1'}", "实物卡片编号不能为空，请检查"},
            {"'createorg': {'number': 'O1'}, 'realcard': {'number': 'A009'}", "核算组织 100 下不存在资产编码为 A009 的实物卡片，请检查\r\n"},
            {"'createorg': {'number': 'O1'}, 'realcard': {'number': 'A001'}", "折旧分摊详情不能为空，请检查"},
            {row("'orgduty': {'number': 'D3'}, 'percent': 100"), "横表组合信息(引入)不能为空，请检查"},
            {row("'assinfoimport': 'CC:CC1', 'percent': 100"), "部门属性不能为空，请检查"},
            {row("'assinfoimport': 'CC:CC1', 'orgduty': {'number': 'D3'}"), "分摊比例不能为空，请检查"},
            {row("'assinfoimport': 'CC', 'orgduty': {'number': 'D3'}, 'percent': 100"), "折旧分摊维度数据格式错误，请按照给定格式填充\r\n"},
            {row("'assinfoimport': 'CC:CC1,CC:CC2', 'orgduty': {'number': 'D3'}, 'percent': 100"), "折旧分摊维度编码重复，请检查\r\n"},
            {row("'assinfoimport': 'TXT:X', 'orgduty': {'number': 'D3'}, 'percent': 100"), "未查询到编码为TXT的核算维度，请检查"},
            {row("'assinfoimport': 'DEPT:DEP9', 'orgduty': {'number': 'D3'}, 'percent': 100"), "未查询到编码为DEP9的子核算维度，请检查"},
            {row("'assinfoimport': 'PRJ:P1', 'orgduty': {'number': 'D3'}, 'percent': 100"), "未查询到编码为P1的子核算维度，请检查"},
            {row("'assinfoimport': '[2]CC:CC1', 'orgduty': {'number': 'D3'}, 'percent': 100"), "未查询到编码为CC1的子核算维度，请检查"},
            {row("'assinfoimport': 'CC:CC2', 'orgduty': {'number': 'D3'}, 'percent': 100"), "编码为CC2的成本中心不是当前核算组织可用的成本中心,请检查"},
            {row("'assinfoimport': 'DEPX:DEP1', 'orgduty': {'number': 'D3'}, 'percent': 100"), "会计科目中未查询到名称为DeptX，编码为DEPX的可使用核算维度，请检查。"},
            {row("'assinfoimport': 'CC:CC1', 'orgduty': {'number': 'D9'}, 'percent': 100"), "编号为D9的部门属性不存在，请检查"},
            {row("'assinfoimport': 'CC:CC1', 'orgduty': {'number': 'D3'}, 'percent': 0"), "分摊比例不能小于等于0，请检查"},
            {row("'assinfoimport': 'CC:CC1', 'orgduty': {'number': 'D3'}, 'percent': 120"), "分摊比例不能超过100，请检查"},
            {row("'assinfoimport': 'CC:CC1', 'orgduty': {'number': 'D3'}, 'percent': 90"), "同一核算组织的实物卡片分摊比例之和必须等于100%，请检查"}};
        StringBuilder sources = new StringBuilder();
        for (String[] c : cases) {
            // Joins the cases into one comma-separated list of sources, all imported in a single
            // step.
            sources.append(sources.length() == 0 ? "" : ", ").append('{').append(c[0]).append('}');
        }
        List<String> lines = run("{'steps': [{'import': [" + sources + "]}]}");
        for (int i = 0; i < cases.length; i++) {
            // Import results are numbered from 1, so case i is reported as "import i+1".
            assertTrue(lines.contains("import " + (i + 1) + ": " + cases[i][1]), cases[i][1]);
        }
    }

    /**
     * Wraps one detail entry in a source with a valid org and card, so only the entry's own checks
     * can fail.
     */
    private static String row(String entry) {
        return "'createorg': {'number': 'O1'}, 'realcard': {'number': 'A001'}, 'assentry': [{" + entry + "}]";
    }
}
