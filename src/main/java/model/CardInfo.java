/*
 * Serializable card record. DialogLoRaWanChangeDeviceAct builds these from a JSON array with Gson,
 * groups them by areaNo parsed as an integer, and rewrites cardNumber into the spaced 8-byte form.
 * Because areaNo is a string, one non-numeric value makes that activity reject the whole list.
 */
package model;

import java.io.Serializable;

// 门卡：绑卡/清卡指令里的一条记录
public class CardInfo implements Serializable {
    private String cardNumber; // 8 字节卡号，空格分隔
    private String serialNo; // 2 字节编号
    private boolean newCard;
    private String areaNo; // 扇区号
    private boolean clear;

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public boolean isNewCard() {
        return newCard;
    }

    public void setNewCard(boolean newCard) {
        this.newCard = newCard;
    }

    public String getAreaNo() {
        return areaNo;
    }

    public void setAreaNo(String areaNo) {
        this.areaNo = areaNo;
    }

    public boolean isClear() {
        return clear;
    }

    public void setClear(boolean clear) {
        this.clear = clear;
    }
}
