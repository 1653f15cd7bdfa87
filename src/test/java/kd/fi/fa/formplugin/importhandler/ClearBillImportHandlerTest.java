/*
 * Tests the clear-bill import by running fa_clearbill/import.json and checking the stored bill and
 * the messages of refused bills.
 */
package kd.fi.fa.formplugin.importhandler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import host.Scripts;

/** 清理单引入：校验与回填 */
class ClearBillImportHandlerTest {

    /**
     * A field initializer, so with JUnit's default lifecycle of one instance per test the script
     * runs again for each test.
     */
    private final List<String> lines = Scripts.run("fa_clearbill/import.json");

    @Test
    void cb10GoodBillIsStoredWithOneRowPerFinCard() {
        assertTrue(lines.contains("import 1: saved 900000008"));
        List<String> data = Scripts.after(lines, "> data");
        int at = data.indexOf("fa_clearbill: id=900000008 billno=QL-0001 billstatus=A org=100 changemode=31 clearsource=ADDNEW cleardate=2026-05-10");
        // The header must be found and must not be the first data line.
        assertTrue(at > 0, String.join("\n", data));
        // Net amount is value less depreciation less decrease: 1000 − 333.33 − 0 = 666.67, and
        // clearrate is clearqty over assetqty, 1/1.
        assertTrue(data.get(at + 1).contains("realcard=301 fincard=401 number=A001 assetname=Truck depreuse=11 measureunit=1 assetqty=1 clearqty=1 "
                + "basecurrency=1 assetvalue=1000 addupdepre=333.33 decval=0 netamount=666.67 preresidualval=50 bizdate=2026-05-31 clearrate=1 isclearall=1 remark=r1"));
        // Card 302 clears 2 of 5, so clearrate 0.4, and 2000 − 493.82 − 40 = 1466.18.
        assertTrue(data.get(at + 2).contains("realcard=302 fincard=402 number=A002 assetname=Desks depreuse=11 measureunit=1 assetqty=5 clearqty=2 "
                + "basecurrency=1 assetvalue=2000 addupdepre=493.82 decval=40 netamount=1466.18 preresidualval=100 bizdate=2026-05-31 clearrate=0.4 isclearall=2"));
        // The same card with a second fin card gives a second row: 2000 − 400 − 0 = 1600.
        assertTrue(data.get(at + 3).contains("realcard=302 fincard=403 number=A002 assetname=Desks depreuse=12 measureunit=1 assetqty=5 clearqty=2 "
                + "basecurrency=1 assetvalue=2000 addupdepre=400 decval=0 netamount=1600 preresidualval=100"));
        // The three rows must be the last data lines.
        assertEquals(at + 4, data.size());
    }

    @Test
    void badHeadersAreCancelled() {
        // containsAll ignores where these lines fall.
        assertTrue(lines.containsAll(List.of("import 2: 核算组织【O2】不存在或没有权限，引入失败", "import 3: 减少方式【CMX】不存在或不可用，引入失败",
                "import 4: 清理日期【2026-06-05】不是核算组织主账簿的当前期间，引入失败")));
    }

    @Test
    void eachBadRowIsReported() {
        // All bad rows of bill 5 are reported on one line, joined with "; ".
        assertTrue(lines.contains("import 5: 资产编码【A003】在该组织不存在或对应的卡片业务状态不是就绪; 资产编码【A002】的清理数量不为数字，引入失败; "
                + "资产编码【A002】的清理数量不大于0，引入失败; 资产编码【A002】的清理数量大于资产数量，引入失败; 资产编码【A002】的清理数量小数位超过计量单位精度，引入失败"));
    }
}
