/*
 * Holds one order's details as public text fields that callers set directly or through the
 * setters, and is the order argument of SdkBuilder.BYPay; the price is kept as a string, so
 * nothing here checks that it is a number.
 */
package cn.by.bypaylib.bymgr;

//订单信息
public class BYPayInfo {
    public String byextra; //自定义扩传字段
    public String bygoodprices; //支付金额
    public String bygooddes; //商品名
    public String bygoodcpOrder; //商户订单号
    public String byuserID; //用户id

    public void setByextra(String byextra) {
        this.byextra = byextra;
    }

    public void setBygoodprices(String bygoodprices) {
        this.bygoodprices = bygoodprices;
    }

    public void setBygooddes(String bygooddes) {
        this.bygooddes = bygooddes;
    }

    public void setBygoodcpOrder(String bygoodcpOrder) {
        this.bygoodcpOrder = bygoodcpOrder;
    }

    public void setByuserID(String byuserID) {
        this.byuserID = byuserID;
    }
}
