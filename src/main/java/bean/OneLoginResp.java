/*
 * Response envelope: code and msg describe the outcome and data carries the user. Unlike UserInfo
 * it is not Serializable, so only data can be stored through UserPreference.putObject.
 */
package bean;

// 登录接口的返回：密码登录、账号登录、地盘登录、管理员/员工信息共用
public class OneLoginResp {

    private int code;
    private String msg;
    private UserInfo data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public UserInfo getData() {
        return data;
    }

    public void setData(UserInfo data) {
        this.data = data;
    }
}
