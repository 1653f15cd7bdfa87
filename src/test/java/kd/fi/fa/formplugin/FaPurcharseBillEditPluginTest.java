/*
 * Tests the purchase-to-fixed-asset bill form by running JSON scripts from the fa_purchasebill
 * resource folder and checking the lines the run prints. A test either runs a whole script file,
 * cuts a script to its first n steps with data to see the bill part-way, or builds a script inline
 * with open around the shared seed file. Assertions either look for a fragment inside any printed
 * line (has) or compare exactly the lines Scripts.after returns for a marker. The expected base
 * amounts are the origin amounts times the bill's rate, e.g. 1130 × 7.1 = 8023.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Scripts;

/** 采购转固单：各作业经运行器跑脚本 */
class FaPurcharseBillEditPluginTest {

    /**
     * Prefix for every script path here and for the seed path that open writes into its script.
     */
    private static final String DIR = "fa_purchasebill/";

    /** 脚本只跑前 n 步，返回 > data 之后的行 */
    private static List<String> data(String resource, int steps) {
        // Each call loads the script afresh, so calls with different step counts are separate
        // runs.
        JSONObject script = Scripts.load(DIR + resource);
        // Keeps only the first steps entries, e.g. 8 plays steps 0 to 7; a count above the array's
        // size makes subList throw.
        script.put("steps", script.getJSONArray("steps").subList(0, steps));
        return Scripts.after(Scripts.run(script), "> data");
    }

    private static List<String> open(String spec) {
        // The spec is spliced in as raw JSON members, e.g. "\"org\": 200" gives {"seed":
        // "fa_purchasebill/seed.json", "user": 1, "form": "fa_purchasebill", "org": 200}; all
        // printed lines are returned, not cut at a marker.
        return Scripts.run(JSON.parseObject("{\"seed\": \"" + DIR + "seed.json\", \"user\": 1, \"form\": \"fa_purchasebill\", " + spec + "}"));
    }

    private static void has(List<String> lines, String text) {
        // Matches a substring, so a fragment can sit anywhere in a longer line; the failure
        // message lists every line.
        assertTrue(lines.stream().anyMatch(l -> l.contains(text)), () -> text + " not in " + lines);
    }

    @Test
    void newBillTakesTheAccountingOrgOfTheDefaultAssetUnit() {
        List<String> lines = open("\"org\": 200");
        // Opened under org 200, the bill expects accounting org 100 with 200 as the asset unit.
        has(lines, "fa_purchasebill: billstatus=A org=100 assetunit=200 handler=1 purchasedate=2024-03-31 purchasecurrency=1 basecurrency=1 exchangetable=1 exchangeratetype=A exchangerate=1");
        has(lines, "  assetsentry: seq=1 currency=1");
        lines = open("\"org\": 201");
        has(lines, "error: 资产组织【Asset unit 2】无法找到对应的核算组织");
        // After the error, org is expected empty while the asset unit stays 201.
        has(lines, "org= assetunit=201 handler=1");
    }

    @Test
    void bindLimitsTheDateAndLocksRowsOfReceiptBills() {
        // Exact equality, so any extra line after the open marker or a change of order fails.
        assertEquals(List.of("tip: 账簿未设置汇率表", "minDate purchasedate: 2024-04-01", "maxDate purchasedate: 2024-04-30", "enable false: addrow"),
                Scripts.after(Scripts.run(DIR + "receipt.json"), "> open"));
    }

    @Test
    void rateFollowsCurrencyTypeAndDateAndRecomputesRows() {
        // After 7 steps the base amounts still equal the origin amounts.
        has(data("rate.json", 7), "origintotalamount=1130 origintaxamount=130 originnotaxamount=1000 totalamount=1130 taxamount=130 notaxamount=1000");
        has(data("rate.json", 8), "exchangeratetype=A exchangerate=7.1");
        // The origin amounts stay put while the base ones become 1130 × 7.1 = 8023, 130 × 7.1 =
        // 923 and 1000 × 7.1 = 7100.
        has(data("rate.json", 8), "origintotalamount=1130 origintaxamount=130 originnotaxamount=1000 totalamount=8023 taxamount=923 notaxamount=7100");
        has(data("rate.json", 9), "exchangeratetype=B exchangerate=0.1408");
        // At 10 steps both rows show base amounts at twice the origin, e.g. 100 gives 200.
        List<String> lines = data("rate.json", 10);
        has(lines, "totalamount=2260 taxamount=260 notaxamount=2000");
        has(lines, "origintotalamount=100 origintaxamount=0 originnotaxamount=100 totalamount=200 taxamount=0 notaxamount=200");
        has(data("rate.json", 12), "purchasecurrency=1 basecurrency=1 exchangetable=1 exchangeratetype=B exchangerate=1");
        // A secondary book with its own rate table, found before the main book, is not used.
        JSONObject script = Scripts.withSeed(Scripts.load(DIR + "rate.json"));
        // Dropping seed leaves only the data object, so the extra book added below is part of the
        // run.
        script.remove("seed");
        // Index 0 puts the secondary book for org 100 ahead of the main book in the seeded rows.
        script.getJSONObject("data").getJSONArray("fa_assetbook").add(0, JSON.parseObject("{\"id\": 20, \"org\": 100, \"exchangetable\": 2}"));
        // Eight steps match the run that expects rate 7.1, so only the rate table can differ.
        script.put("steps", script.getJSONArray("steps").subList(0, 8));
        has(Scripts.after(Scripts.run(script), "> data"), "exchangetable=1 exchangeratetype=A exchangerate=7.1");
    }

    @Test
    void indirectRateZeroTakesOriginAmountsAndKeepsAmountWithoutTax() {
        // One more step than the doubled run brings the base amounts back to the origin
        // 1130/130/1000.
        has(data("rate.json", 11), "origintotalamount=1130 origintaxamount=130 originnotaxamount=1000 totalamount=1130 taxamount=130 notaxamount=1000");
    }

    @Test
    void rowAmountsAndTaxAboveTotalRefused() {
        List<String> lines = Scripts.run(DIR + "amounts.json");
        // Only the tip may follow this step.
        assertEquals(List.of("tip: 税额不能大于价税合计"), Scripts.after(lines, "\"taxamount\""));
        assertEquals(List.of("tip: 原币税额不能大于原币价税合计"), Scripts.after(lines, "\"origintaxamount\""));
        // Setting the unit price on row 0 prints nothing.
        assertEquals(List.of(), Scripts.after(lines, "\"newunitprice\",\"row\":0"));
        // The refused origin tax of 500 still shows against an origin total of 113, while the base
        // tax stays 93.6 = 13 × 7.2 and 813.6 = 113 × 7.2.
        has(lines, "origintotalamount=113 origintaxamount=500 originnotaxamount=100 totalamount=813.6 taxamount=93.6 notaxamount=720");
        // 10 × 7.2 = 72.
        has(lines, "origintotalamount=10 origintaxamount=0 originnotaxamount=10 totalamount=72 taxamount=0 notaxamount=72");
    }

    @Test
    void receiptRowsRecomputeFromQuantity() {
        List<String> lines = Scripts.run(DIR + "receipt.json");
        // 3 × 10.005 = 30.015 is expected as 30.02, 3 × 8.85 = 26.55, and the tax 3.47 is 30.02 −
        // 26.55.
        has(lines, "assetqty=3 newunitprice=10.005 unitprice=8.85 origintotalamount=10.005 totalamount=30.02 taxamount=3.47 notaxamount=26.55");
        // 3 × 113 = 339, 3 × 100 = 300 and 339 − 300 = 39.
        has(lines, "assetqty=3 newunitprice=113 unitprice=100 origintotalamount=226 totalamount=339 taxamount=39 notaxamount=300");
    }

    @Test
    void headerFollowUpsAndPermittedLists() {
        List<String> lines = Scripts.run(DIR + "header.json");
        has(lines, "f7 assetunit: [200, 201]");
        has(lines, "f7 org: [100]");
        has(lines, "f7 handleorg: [502]");
        // Changing org prints only the new date bounds.
        assertEquals(List.of("minDate purchasedate: 2024-04-01", "maxDate purchasedate: 2024-04-30"), Scripts.after(lines, "\"org\""));
        has(lines, "org=101 assetunit=200 handler=2 handleorg=502 purchasedate=2024-04-30");
        has(lines, "  assetsentry: seq=1 assetcat=31 unit=41 currency=1");
    }

    @Test
    void newRowTakesBaseCurrencyAndPurchaseDate() {
        // The new row's realaccountdate is the header purchasedate of 2024-04-30 expected in the
        // same script.
        has(Scripts.run(DIR + "header.json"), "  assetsentry: seq=2 currency=1 realaccountdate=2024-04-30");
    }

    @Test
    void auditNoticesDifferentSuppliersOnly() {
        List<String> lines = open("\"pk\": 702, \"steps\": [{\"op\": \"audit\"}]");
        // Bill 702 asks once before finishing; bill 703 just below finishes without asking.
        assertEquals(List.of("confirm OK: 采购转固单中各分录行中供应商不一致，取第一行供应商", "operation audit: done"), Scripts.after(lines, "audit"));
        has(lines, "billno=PB-2 billstatus=C");
        assertEquals(List.of("operation audit: done"), Scripts.after(open("\"pk\": 703, \"steps\": [{\"op\": \"audit\"}]"), "audit"));
    }

    @Test
    void importChecksEachBillAndStoresTheGoodOnes() {
        List<String> lines = Scripts.run(DIR + "import.json");
        // One line per imported bill, in order: refused ones print their message and stored ones
        // their id.
        assertEquals(List.of("import 1: error: 业务日期为空", "import 2: error: 不能选择当前期间之前的日期", "import 3: saved 701",
                "import 4: error: 单据不处于暂存状态，不能进行更新引入", "import 5: error: 没有主账簿或主账簿没有当前期间",
                "import 6: error: 单价精度超过采购币别单价精度，引入失败", "import 7: 组织【AU3】不存在或没有该单据的权限。",
                "import 8: error: 没有采购币别", "import 9: saved 900000017", "import 10: saved 900000020"), Scripts.after(lines, "import"));
        has(lines, "id=701 billno=PB-1 billstatus=A org=100 assetunit=200 purchasedate=2024-03-06");
        // 3 × 10 = 30, and assetqtyleft starts equal to assetqty.
        has(lines, "assetqty=3 assetqtyleft=3 newunitprice=10 origintotalamount=30 origintaxamount=0 originnotaxamount=30 totalamount=30");
        has(lines, "billno=N-1 billstatus=A org=100 assetunit=200 purchasedate=2024-03-20 purchasecurrency=2 basecurrency=1 exchangetable=1 exchangeratetype=A exchangerate=7.2");
        // 113, 13 and 100 times the imported rate of 7.2.
        has(lines, "origintotalamount=113 origintaxamount=13 originnotaxamount=100 totalamount=813.6 taxamount=93.6 notaxamount=720");
    }

    @Test
    void importedRateOtherThanOneIsUsedForTheRows() {
        List<String> lines = Scripts.run(DIR + "importrate.json");
        has(lines, "exchangeratetype=A exchangerate=7.5");
        // 10 × 7.5 = 75 and, on the next row, 20 × 7.5 = 150.
        has(lines, "origintotalamount=10 origintaxamount=0 originnotaxamount=10 totalamount=75 taxamount=0 notaxamount=75");
        has(lines, "origintotalamount=20 origintaxamount=0 originnotaxamount=20 totalamount=150 taxamount=0 notaxamount=150");
    }
}
