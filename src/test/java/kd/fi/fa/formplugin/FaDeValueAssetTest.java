/*
 * Runs the devaluation bill scripts under devalue/ through the runner and checks the lines they
 * print. The new.json run happens once in @BeforeAll, and its output newBill is shared by several
 * tests, each reading a different step through Scripts.after. The other tests run the seed, saved,
 * guards, edits and import scripts, sometimes after changing a key such as pk or org. stored finds
 * the first stored bill line that holds a marker.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Scripts;

/** The devaluation bill (fa_asset_devalue) through the runner. */
class FaDeValueAssetTest {

    /** A new bill of org 100: cards picked, amounts entered, saved, submitted, then the org changed. */
    private static List<String> newBill;

    @BeforeAll
    static void runNewBill() {
        // Must run before any test reads newBill; the field holds the output for the whole class.
        newBill = Scripts.run("devalue/new.json");
    }

    private static String stored(List<String> lines, String marker) {
        // Matches stored header lines, whose ids in these runs start with 9; it returns "" when
        // none match, so the contains checks fail instead of throwing.
        return lines.stream().filter(l -> l.startsWith("fa_asset_devalue: id=9") && l.contains(marker)).findFirst().orElse("");
    }

    @Test
    void dv1OpenNewTakesTheMainBooksCurrentPeriod() {
        // A script with only a seed opens a new bill without further steps.
        List<String> lines = Scripts.run(new JSONObject().fluentPut("seed", "devalue/seed.json"));
        assertTrue(lines.contains("minDate bizdate: 2026-02-01"));
        assertTrue(lines.contains("maxDate bizdate: 2026-03-31"));
        assertTrue(lines.contains("fa_asset_devalue: billno=JZ-0001 billstatus=A org=100 depreuse=11 devalueperiod=1002 businessdate=2026-02-28 currency=1"));
        assertTrue(lines.contains("  changebillentry: seq=1 bizdate=2026-03-01"));
        // Without a devaluation period set on the book, the guards script prints the error.
        assertTrue(Scripts.run("devalue/guards.json").contains("error: 当前资产账簿未设置减值期间"));
    }

    @Test
    void dv2OpenSavedRefreshesRowsFromFinCards() {
        List<String> lines = Scripts.run("devalue/saved.json");
        assertTrue(lines.contains("enable false: billno"));
        assertTrue(lines.contains("  changebillentry: id=900000006 seq=1 realcard=302 fincard=402 networth=640 accumdevalue=30 decval=20"));
        assertTrue(lines.contains("  changebillentry: id=900000007 seq=2 realcard=301 fincard=401 networth=800 accumdevalue=-10 decval=10"));
        // The same saved script opened on pk 502 asks for a numbering rule.
        List<String> noRule = Scripts.run(Scripts.load("devalue/saved.json").fluentPut("pk", 502));
        assertTrue(noRule.contains("confirm[noAutoNumber] OK: 请确认单据在当前组织下有可用的编码规则"));
    }

    @Test
    void dv3OrgListsPermittedLeafOrgsWithBooksAndCannotBeCleared() {
        // The org list offers three orgs, and clearing org gives a tip.
        assertEquals(List.of("f7 org: [100, 101, 104]"), Scripts.after(newBill, "\"f7\":\"org\""));
        assertTrue(Scripts.after(newBill, "{\"set\":\"org\"}").contains("tip: 主业务组织不允许清空！"));
        // After the org change to 101 the stored bill shows depreuse 12, period 1003, currency 2
        // and a total of 0.
        assertTrue(newBill.contains("fa_asset_devalue: id=900000009 billno=JZ-0003 billstatus=B org=101 depreuse=12 devalueperiod=1003 businessdate=2026-03-31 currency=2 decvalsum=0"));
    }

    @Test
    void dv4DepreuseChangeResetsPeriodAndRows() {
        assertEquals(List.of("f7 depreuse: [11, 12]"), Scripts.after(newBill, "\"f7\":\"depreuse\""));
        List<String> lines = Scripts.run("devalue/guards.json");
        assertTrue(lines.contains("fa_asset_devalue: billstatus=A org=100 depreuse=13 devalueperiod=1002 businessdate=2026-02-28 currency=1 decvalsum=0"));
        // Picking use 13 resets the date bounds to the same range shown on opening.
        assertEquals(List.of("minDate bizdate: 2026-02-01", "maxDate bizdate: 2026-03-31"), Scripts.after(lines, "\"value\":13"));
    }

    @Test
    void dv4ClearedDepreuseResetsTheTotalAndAllowsRows() {
        List<String> lines = Scripts.run("devalue/edits.json");
        // No step of the edits script may print an exception line.
        assertTrue(lines.stream().noneMatch(l -> l.startsWith("exception")));
        assertTrue(lines.contains("fa_asset_devalue: billno=JZ-0001 billstatus=A org=100 depreuse=11 devalueperiod=1002 businessdate=2026-02-28 currency=1 decvalsum=0"));
        // A card without a fin card gives a row with an empty fincard and zero amounts.
        assertTrue(lines.contains("  changebillentry: seq=1 realcard=305 fincard= bizdate=2026-03-01 networth=0 accumdevalue=0"));
    }

    @Test
    void dv5CardFillsFinCardAndRefusesCardsNotValidOnTheDate() {
        assertEquals(List.of("f7 realcard: [301, 302, 304, 305]"), Scripts.after(newBill, "\"f7\":\"realcard\",\"row\":0"));
        // Row 1's list lacks 301, the card that row 0 ends up holding.
        assertEquals(List.of("f7 realcard: [302, 304, 305]"), Scripts.after(newBill, "\"f7\":\"realcard\",\"row\":1"));
        // Card 304 is listed but refused when set.
        assertEquals(List.of("error: 资产编码【A004】在业务日期不可用：卡片未审核、已删除或入账日期晚于业务日期。"), Scripts.after(newBill, "\"value\":304"));
        assertTrue(newBill.contains("  changebillentry: id=900000010 seq=1 realcard=301 fincard=401 bizdate=2026-03-01 networth=800 accumdevalue=0 decval=100"));
    }

    @Test
    void dv5GuardsBeforeTheCardList() {
        List<String> lines = Scripts.run("devalue/guards.json");
        // Without a row the enable-period guard fires; with row 0 the book lookup fails.
        assertEquals(List.of("error: 请先维护资产组织的启用期间！"), Scripts.after(lines, "{\"f7\":\"realcard\"}"));
        assertEquals(List.of("error: 获取资产账簿出错"), Scripts.after(lines, "{\"f7\":\"realcard\",\"row\":0}"));
        // The guards script run with org 103 stops at the missing depreciation use.
        List<String> noDepreuse = Scripts.run(Scripts.load("devalue/guards.json").fluentPut("org", 103));
        assertTrue(noDepreuse.contains("error: 请先选择折旧用途"));
    }

    @Test
    void dv6DecvalSumIsTheRowsTotal() {
        // The total is the sum of the two rows' decval, 100 + 30 = 130.
        assertTrue(stored(newBill, "org=100").contains("decvalsum=130"));
    }

    @Test
    void dv7AddedRowStartsAtTheNextPeriod() {
        // The second row, on card 302, is dated 2026-03-01.
        assertTrue(newBill.contains("  changebillentry: id=900000011 seq=2 realcard=302 fincard=402 bizdate=2026-03-01 networth=640 accumdevalue=50 decval=30"));
    }

    @Test
    void dv8SaveNumbersFromTheRuleSkippingStoredNumbersAndSubmitKeepsIt() {
        // The org-100 bill is numbered JZ-0003, and its status after submit is B.
        assertTrue(stored(newBill, "org=100").contains("billno=JZ-0003 billstatus=B"));
    }

    @Test
    void dv9ImportChecksEachBillInOrder() {
        List<String> lines = Scripts.run("devalue/import.json");
        // Bills 2 to 8 each stop on their first failing check; bill 8 lists errors from two rows.
        assertEquals(List.of("import 1: saved 900000009", "import 2: error: 核算组织不能为空。", "import 3: error: 折旧用途不能为空。",
                "import 4: error: 未找到核算组织、折旧用途对应的资产账簿。", "import 5: error: 资产账簿未设置当前期间。",
                "import 6: error: 减值明细第2行：未找到对应的实物卡片。", "import 7: error: 减值明细第1行：未找到对应的财务卡片。",
                "import 8: error: 减值明细第1行：减值金额必须大于0。减值明细第2行：减值金额不能大于资产净额。"),
                lines.stream().filter(l -> l.startsWith("import ")).toList());
        assertTrue(lines.contains("fa_asset_devalue: id=900000009 billstatus=B org=100 depreuse=11 devalueperiod=1002 businessdate=2026-02-28 currency=1"));
        // Imported rows keep their own dates: 2026-02-01 for row 1 and 2026-03-05 for row 2.
        assertTrue(lines.contains("  changebillentry: id=900000010 seq=1 realcard=301 fincard=401 bizdate=2026-02-01 networth=800 accumdevalue=0 decval=100"));
        assertTrue(lines.contains("  changebillentry: id=900000011 seq=2 realcard=302 fincard=402 bizdate=2026-03-05 networth=640 accumdevalue=50 decval=20"));
    }
}
