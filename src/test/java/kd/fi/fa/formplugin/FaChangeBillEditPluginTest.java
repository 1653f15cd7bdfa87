/*
 * Runs the change-bill import scripts through the Scripts runner, then checks what each imported
 * bill reported and which bill and entry lines were stored. imported keeps only the lines starting
 * with "import ", so comparing it with a list checks every bill's outcome and their order
 * together. The stored rows are then found by substring search in the whole output joined with
 * line breaks.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Scripts;

class FaChangeBillEditPluginTest {

    /** What the import said per bill. */
    private static List<String> imported(List<String> lines) {
        // The stream keeps the output order, so the lists compared below must follow the order in
        // which the script imports its bills.
        return lines.stream().filter(line -> line.startsWith("import ")).toList();
    }

    /** CI1: good bills are stored with their rows filled from the cards; bad ones are refused. */
    @Test
    void importsChangeBills() {
        List<String> lines = Scripts.run("fa_change_dept/import.json");
        // Bills 1 and 2 are saved under new ids; bill 3 reports two messages joined by "; "; bill
        // 4 fails on the card lookup.
        assertEquals(List.of("import 1: saved 900000019", "import 2: saved 900000028",
                "import 3: 变更使用状态时，只能做未来适用的变更。; 变更字段不在变更类型包含的范围内，请检查。",
                "import 4: error: 根据编码[A009]找不到实物卡片"), imported(lines));
        String data = String.join("\n", lines);
        assertTrue(data.contains("fa_change_dept: id=900000019 billno= billstatus=A org=100 changedate=2020-02-10 changetype=701 changeitem=[601, 604, 605]"));
        assertTrue(data.contains("realcard1=301 fincard1=401 depreuse1=11 currency1=1 basecurrency1=1 field=fa_card_real.headusedept beforevalue=501 aftervalue=503"));
        assertTrue(data.contains("field=fa_card_fin.originalval beforevalue=1000 aftervalue=1200"));
        assertTrue(data.contains("realcard1=302 fincard1=404 depreuse1=12 currency1=1 basecurrency1=1 field=fa_card_fin.preresidualval beforevalue=150 aftervalue=120 isadjustdepre1=true"));
        // One real entry per card, with the fin cards in effect in the current period (402 starts later).
        String bill = data.substring(data.indexOf("fa_change_dept: id=900000019"), data.indexOf("fa_change_dept: id=900000028"));
        // The slice runs from bill 900000019's header line up to bill 900000028's header line, so
        // these checks see only the first bill's rows. The "realcard=30" prefix fits either card,
        // so this checks only that two real entries exist.
        assertTrue(bill.contains(" seq=1 realcard=30") && bill.contains(" seq=2 realcard=30"));
        // Fin card 404 is kept while 402 is absent from this bill's real entries.
        assertTrue(bill.contains("fincard=404 depreuse=12 currency=1") && !bill.contains("fincard=402"));
        // A use-status change is stored with isadjustdepre1=true.
        assertTrue(data.contains("field=fa_card_real.usestatus beforevalue=1 aftervalue=2 isadjustdepre1=true"));
    }

    /** The checks that stop a bill, and a type cell in full-width brackets naming the item's entity. */
    @Test
    void refusesBadBills() {
        List<String> lines = Scripts.run("fa_change_dept/import-rules.json");
        // Each of the first eight bills stops on a single error; only bill 9 is saved, as
        // 900000023.
        assertEquals(List.of("import 1: error: 根据折旧用途编码[DU9]找不到折旧用途",
                "import 2: error: 变更单只支持系统编码，请设置编码规则",
                "import 3: error: 折旧方法为Accounting的账簿记账日期不在当前期间范围",
                "import 4: error: 卡片【A001】有重复的变更字段【originalval】。",
                "import 5: error: 卡片上找不到变更字段【colour】。",
                "import 6: error: 原值必须格式正确且大于等于0",
                "import 7: error: 找不到编码或名称为Nowhere的bos_adminorg",
                "import 8: error: 资产：A001使用部门不在当前资产组织的可用范围之内",
                "import 9: saved 900000023"), imported(lines));
        // The seq=2 field row of the saved bill stores an empty before value and 1 as the after
        // value.
        assertTrue(lines.contains("  fieldentry: id=900000025 seq=2 assetnumber=A001 realcard1=301 fincard1=401 depreuse1=11 currency1=1"
                + " basecurrency1=1 field=fa_card_real.itemval beforevalue= aftervalue=1"));
    }
}
