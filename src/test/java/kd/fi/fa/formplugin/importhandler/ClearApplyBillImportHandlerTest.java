/*
 * Tests the clear-apply-bill import by running scripts from fa_clearapplybill and comparing
 * exactly the per-bill lines Scripts.after gives for the import marker, so each bill's outcome and
 * order are fixed. Stored bills print their id; refused ones print their messages, several joined
 * with "; ".
 */
package kd.fi.fa.formplugin.importhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Scripts;

/** 清理申请单引入：经表单插件调用引入校验与回填 */
class ClearApplyBillImportHandlerTest {

    private static final String DIR = "fa_clearapplybill/";

    /** CA1：两张各两行的申请单通过校验并保存；缺省经办人、申请日期，计量单位取自卡片 */
    @Test
    void importStoresGoodBills() {
        List<String> lines = Scripts.run(DIR + "ca1.json");
        // Ids run on from the header: 900000003 for the first bill, 900000004 and 900000005 for
        // its rows, then 900000006 for the next.
        assertEquals(List.of("import 1: saved 900000003", "import 2: saved 900000006"), Scripts.after(lines, "import"));
        // The stored bills are expected as the last six lines: each header followed by its two
        // rows.
        List<String> stored = lines.subList(lines.size() - 6, lines.size());
        assertEquals(List.of(
                "fa_clearapplybill: id=900000003 org=100 assetunit=200 handler=1 changemode=51 cleardate=2026-02-01",
                "  clrapplybill_entry: id=900000004 seq=1 realcard=301 clearqty=2 measureunit=61",
                "  clrapplybill_entry: id=900000005 seq=2 realcard=302 clearqty=1.25 measureunit=62",
                "fa_clearapplybill: id=900000006 org=100 assetunit=200 handler=2 changemode=51 cleardate=2026-02-10",
                "  clrapplybill_entry: id=900000007 seq=1 realcard=303 clearqty=1 measureunit=61",
                "  clrapplybill_entry: id=900000008 seq=2 realcard=301 clearqty=1 measureunit=61"), stored);
    }

    /** 表头校验按顺序，首个不通过即停止：组织、资产组织、委托关系、经办人、减少方式、主账簿、当前期间 */
    @Test
    void headerChecksRefuseInOrder() {
        // One message per bill, so each bill stops at the first header check that fails.
        assertEquals(List.of(
                "import 1: 核算组织【OX】不存在",
                "import 2: 核算组织名称【Wrong】与核算组织编码【O1】不符，引入失败",
                "import 3: 核算组织【O9】不是叶子节点，引入失败",
                "import 4: 资产组织【】不存在",
                "import 5: 核算组织【O1】与资产组织【AU2】不符或没有委托关系，引入失败",
                "import 6: 经办人【u9】不属于组织人员，引入失败",
                "import 7: 核算组织【O1】减少方式非叶子节点，引入失败",
                "import 8: 核算组织【O1】减少方式名称与系统不一致，请修改",
                "import 9: 核算组织【O2】对应主账簿不存在，请修改",
                "import 10: 账簿对应当前期间不存在，请修改"), Scripts.after(Scripts.run(DIR + "header.json"), "import"));
    }

    /** 申请日期须在当前期间；卡片须存在、数量合规、已入账且无后续业务，数量各行都校验 */
    @Test
    void entryChecksRefuse() {
        // Bill 3 shows five quantity messages, so every row is checked rather than stopping at the
        // first bad one.
        assertEquals(List.of(
                "import 1: 申请日期【2026-03-05】不是核算组织主账簿的当前期间，引入失败",
                "import 2: error: 资产编码【A999】在该组织不存在或对应的卡片业务状态不是就绪",
                "import 3: 清理数量不为数字，引入失败; 清理数量不大于0，引入失败; 清理数量大于资产数量，引入失败; 清理数量小数位超过计量单位精度，引入失败; 清理数量不为数字，引入失败",
                "import 4: 资产编码【A003】的入账日期不是核算组织【O1】主账簿当前及以前期间，引入失败; 实物卡片存在后续业务：资产编码【A004】在2026-02-02之后有业务单据"),
                Scripts.after(Scripts.run(DIR + "entry.json"), "import"));
    }
}
