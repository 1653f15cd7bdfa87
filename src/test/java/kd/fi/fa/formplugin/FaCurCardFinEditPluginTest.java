/*
 * Drives the financial card form through the scripts under fa_card_fin/ and checks the lines they
 * print. run caches each script's output in RUNS, so tests that share a script such as draft or
 * edit reuse a single run. Tests that need a variant load the script's JSON, change a key or keep
 * only its first steps, and run it without the cache. data returns the header line printed after
 * "> data", and has requires each expected string to equal a whole output line.
 */
package kd.fi.fa.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Scripts;

/** The financial card form (fa_card_fin) run through the runner on the scripts under fa_card_fin/. */
class FaCurCardFinEditPluginTest {

    /**
     * Shared by every test in the class and filled on first request; the tests only read the
     * cached lists.
     */
    private static final Map<String, List<String>> RUNS = new HashMap<>();

    private static List<String> run(String script) {
        // The key is the bare script name; the folder and the .json suffix are added here.
        return RUNS.computeIfAbsent(script, s -> Scripts.run("fa_card_fin/" + s + ".json"));
    }

    /** The form's data line (header fields) printed after "> data". */
    private static String data(List<String> lines) {
        // Takes the line right after the first "> data" marker.
        return lines.get(lines.indexOf("> data") + 1);
    }

    private static void has(List<String> lines, String... expected) {
        for (String line : expected) {
            // Compares whole lines, not substrings; the failure message carries the entire output.
            assertTrue(lines.contains(line), line + " in " + lines);
        }
    }

    @Test
    void newCardGetsTheOpenEndPeriod() {
        // A new card from the seed script gets the open end period 99999999999.
        assertTrue(data(run("seed")).contains("endperiod=99999999999"));
    }

    @Test
    void savedDraftCardIsBoundAndLimited() {
        List<String> lines = run("draft");
        has(Scripts.after(lines, "open"), "form fa_card_fin_realmsg opened InContainer", "visible false: flex_bissinessrecord",
                "enable false: decval", "enable false: currencyrate", "minDate finaccountdate: 2027-04-01");
        // A saved draft shows its net worth and net amount as equal, 700 each.
        assertTrue(data(lines).contains("networth=700 netamount=700"));
    }

    @Test
    void auditedCardShowsItsAuditedRecordsOfItsUse() {
        List<String> lines = run("audited");
        has(lines, "visible true: flex_bissinessrecord", "visible true: workload, entry_sumworkload",
                "  entrysplibill: spli_billno=FG-1 spli_billid=511 spli_afternumber=A001-1 spli_afterid=303",
                "  entrychangebill: changebillnumber=BG-1 changebillid=521", "  entrydevalbill: devaluebillno=JZ-1 devalueid=501",
                "form closed, unsaved-changes check off");
        // Only the three record rows start with "  entry"; forecast rows start with "
        // depreforecast" and are not counted.
        assertEquals(3, lines.stream().filter(l -> l.startsWith("  entry")).count());
    }

    @Test
    void bookWithoutCurrentPeriodGivesTheTip() {
        // Without a current period the tip names the org and the title panel is disabled.
        has(run("noperiod"), "tip: Org 1未找到账簿绑定的期间，请确认账簿当前期间是否正确", "enable false: titlepanelflex");
    }

    @Test
    void leaseCardLocksAmountsAndCardWithoutPolicyWarns() {
        List<String> lines = run("lease");
        has(lines, "enable false: originalval, preusingamount, depreuse", "enable false: showcurrency",
                "message: 注意：根据资产类别找不到对应的资产政策，无法确定残值率进而计算预计净残值！");
        // The printed lease card has net worth and net amount equal to its original value of 800.
        assertTrue(data(lines).contains("originalval=800 networth=800 netamount=800"));
    }

    @Test
    void amountsFollowEdits() {
        // The printed values give networth = originalval - accumdepre (2000 - 500 = 1500) and
        // netamount = networth - decval (1500 - 100 = 1400).
        assertTrue(data(run("edit")).contains("originalval=2000 accumdepre=500 decval=100 networth=1500 netamount=1400 preresidualval=100"));
    }

    @Test
    void currencyChangeSetsAndLocksTheRate() {
        List<String> lines = run("currency");
        // Both a saved card and a card loaded without "pk" lock the original value after the
        // currency field changes.
        has(Scripts.after(lines, "showcurrency"), "enable false: originalval");
        // A new card has no real card yet.
        has(Scripts.after(Scripts.run(Scripts.load("fa_card_fin/currency.json").fluentRemove("pk")), "showcurrency"), "enable false: originalval");
        // Setting currency 2 enables the rate field, and setting currency 1 disables it again.
        has(Scripts.after(lines, "\"value\":2"), "enable true: currencyrate");
        has(Scripts.after(lines, "\"value\":1"), "enable false: currencyrate");
        assertTrue(data(lines).contains("currency=1"));
        assertTrue(data(lines).contains("originalval=1000"));
    }

    @Test
    void foreignCurrencyRateComesFromTheBooksTable() {
        // Keeps only the first two steps of the currency script, so the form still holds the
        // foreign currency when the data is printed.
        List<String> lines = Scripts.run(Scripts.load("fa_card_fin/currency.json").fluentPut("steps",
                Scripts.load("fa_card_fin/currency.json").getJSONArray("steps").subList(0, 2)));
        // Net worth here is 7100 - 300 = 6800, with the rate read as 7.1.
        assertTrue(data(lines).contains("originalval=7100 accumdepre=300 networth=6800"));
        assertTrue(data(lines).contains("currencyrate=7.1"));
    }

    @Test
    void workloadMethodSwitchesFieldsAndCaptions() {
        // After the method change the workload fields show, two captions change, and the metadata
        // of preusingamount is rewritten.
        has(Scripts.after(run("edit"), "depremethod"), "visible true: workload, entry_sumworkload",
                "caption preusingamount: 预计总工作量", "caption depredamount: 累计工作量", "metadata preusingamount: {\"item\":{\"sc\":\"2\"}}");
    }

    @Test
    void postingDateMovesThePeriodsAndADateWithoutPeriodIsRefused() {
        List<String> lines = run("edit");
        // The date 2030-01-01 has no period, so a tip appears; the data line keeps period 2703
        // with posting date 2027-08-15.
        has(Scripts.after(lines, "2030-01-01"), "tip: 请维护入账日期对应的期间");
        assertTrue(data(lines).contains("bizperiod=2703"));
        assertTrue(data(lines).contains("finaccountdate=2027-08-15 period=2703"));
    }

    @Test
    void switchingTheUseAsksAndLoadsThatUsesCard() {
        List<String> lines = run("switch");
        // The use list offers 11 and 12, and switching asks for confirmation.
        has(lines, "f7 depreuse: [11, 12]", "confirm[changeDepreUse] YesNo: 切换折旧用途视为退出并重新打开新的财务卡片，确定要切换吗？ ");
        assertTrue(data(lines).startsWith("fa_card_fin: id=402 "));
        // Stopping after the first three steps leaves the form on card 401 with use 11, while the
        // full run ends on card 402.
        List<String> no = Scripts.run(Scripts.load("fa_card_fin/switch.json").fluentPut("steps",
                Scripts.load("fa_card_fin/switch.json").getJSONArray("steps").subList(0, 3)));
        assertTrue(data(no).startsWith("fa_card_fin: id=401 ") && data(no).contains("depreuse=11"));
    }

    @Test
    void insideTheAssetCardTheCardsComeFromAndGoBackToItsCache() {
        List<String> lines = run("assetcard");
        // Inside the asset card no confirmation is asked, and the data shows card 401 with the
        // value 2000 from that card's cache.
        assertFalse(lines.stream().anyMatch(l -> l.startsWith("confirm")));
        assertTrue(data(lines).contains("id=401 ") && data(lines).contains("depreuse=11") && data(lines).contains("originalval=2000"));
    }

    @Test
    void shortcutShowsTheHelperButtonWhichOpensTheHelper() {
        List<String> lines = run("draft");
        has(Scripts.after(lines, "shortCuts"), "visible true: fetchdepreinfo");
        // The helper window receives book 21 and master id 301.
        has(Scripts.after(lines, "click"), "form fa_deprehelp opened NewWindow {\"data\":{\"assetBookId\":21,\"masterids\":[301]}}");
    }

    @Test
    void recordLinkOpensTheBillInView() {
        // The record link opens devaluation bill 502 in view status in a new main tab.
        has(Scripts.after(run("draft"), "link"), "form fa_asset_devalue opened MainNewTabPage VIEW pk=502");
    }

    @Test
    void forecastTabFillsTheRemainingPeriods() {
        // Each forecast row adds 162.5 to accumulated depreciation, and net worth plus accumulated
        // depreciation stays 1000 (537.5 + 462.5, 50 + 950); from 462.5 to 950 there are three
        // steps of 162.5, ending at period 2801.
        has(run("draft"), "  depreforecast_entry: forecastperiod=2702 forecastdepre=162.5 forecastaccumdepre=462.5 forecastnetworth=537.5",
                "  depreforecast_entry: forecastperiod=2801 forecastdepre=162.5 forecastaccumdepre=950 forecastnetworth=50");
    }

    @Test
    void importChecksRowsAndDefaultsGoodCards() {
        List<String> lines = run("import");
        // Row 1 updates card 401; rows 2 to 6 are refused with their own messages.
        has(lines, "import 1: saved 401", "import 2: A001：只能更新暂存状态的财务卡片。",
                "import 3: A009：“资产编码”不允许修改。A009：“核算组织”不允许修改。", "import 4: error: 原值不能小于累计折旧。",
                "import 5: error: 财务卡片入账日期不能早于账簿的当前期间的开始日期", "import 6: error: 租赁合同下推的财务卡片不能通过新增引入");
        // The last output line is the newly imported card A003.
        String added = lines.get(lines.size() - 1);
        assertTrue(added.contains("number=A003") && added.contains("billstatus=A bizperiod=2702 endperiod=99999999999"), added);
        // The expected usage defaults to the policy's 5 years times the 4 periods of the posting date's year.
        assertTrue(added.contains("preusingamount=20 ") && added.contains("period=2702 isimport=true"), added);
        // The updated card 401 prints net worth 1200 - 300 = 900.
        assertTrue(lines.stream().anyMatch(l -> l.startsWith("fa_card_fin: id=401 ") && l.contains("originalval=1200 accumdepre=300 networth=900")));
    }

    @Test
    void viewedOrDraftCardClosesWithOrWithoutTheCheck() {
        has(run("draft"), "form closed, unsaved-changes check on");
        // The same draft script run in VIEW status closes with the unsaved-changes check off.
        has(Scripts.run(Scripts.load("fa_card_fin/draft.json").fluentPut("status", "VIEW")), "form closed, unsaved-changes check off");
    }
}
