/*
 * Serializable so UserPreference.putObject can store it whole. That works because its lists are
 * ArrayList and WheelItem is Serializable too. Any of the three lists may be null as well as
 * empty; token is also saved on its own through UserPreference.saveToken.
 */
package bean;

import java.io.Serializable;
import java.util.ArrayList;

// 登录后的用户信息，存于 "userinfo"
public class UserInfo implements Serializable {

    private String token;
    private long adminId;
    private long compId;
    /**
     * Kept as given; no shown code reads it.
     */
    private String cwr;
    private ArrayList<WheelItem> accounts;
    private ArrayList<WheelItem> companies;
    private ArrayList<WheelItem> staffs;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public long getAdminId() {
        return adminId;
    }

    public void setAdminId(long adminId) {
        this.adminId = adminId;
    }

    public long getCompId() {
        return compId;
    }

    public void setCompId(long compId) {
        this.compId = compId;
    }

    public String getCwr() {
        return cwr;
    }

    public void setCwr(String cwr) {
        this.cwr = cwr;
    }

    public ArrayList<WheelItem> getAccounts() {
        return accounts;
    }

    public void setAccounts(ArrayList<WheelItem> accounts) {
        this.accounts = accounts;
    }

    public ArrayList<WheelItem> getCompanies() {
        return companies;
    }

    public void setCompanies(ArrayList<WheelItem> companies) {
        this.companies = companies;
    }

    public ArrayList<WheelItem> getStaffs() {
        return staffs;
    }

    public void setStaffs(ArrayList<WheelItem> staffs) {
        this.staffs = staffs;
    }

    // 手机登录时返回了企业或员工
    public boolean hasCompanies() {
        // Null and empty lists both count as none, and accounts are not considered. Example:
        // companies null and staffs with one item gives true; both empty gives false.
        return (companies != null && !companies.isEmpty()) || (staffs != null && !staffs.isEmpty());
    }
}
