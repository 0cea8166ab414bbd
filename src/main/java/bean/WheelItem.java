/*
 * Plain Serializable picker entry with getters and setters and no checks. It must stay
 * Serializable because UserInfo keeps it in lists, and putObject stores UserInfo by Java
 * serialization.
 */
package bean;

import java.io.Serializable;

// 选择框的一项：账号、地盘（企业）或员工
public class WheelItem implements Serializable {

    private long compId;
    private boolean admin;
    private String label;
    private String account;

    public long getCompId() {
        return compId;
    }

    public void setCompId(long compId) {
        this.compId = compId;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }
}
