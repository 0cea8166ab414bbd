/*
 * Holds endpoint strings built once, when the class loads. The paths are fixed and only the root
 * varies, so a property set after loading changes neither BASE nor these fields.
 */
package api;

// 登录服务的地址，根地址取自系统属性 "api.base"
public class Urls {

    public static final String BASE = System.getProperty("api.base", "https://app.example/api");

    public static String passwordLoginUrl = BASE + "/login/password";
    public static String accountLoginUrl = BASE + "/login/account";
    public static String companyLoginUrl = BASE + "/login/company";
    public static String adminInfoUrl = BASE + "/info/admin";
    public static String staffInfoUrl = BASE + "/info/staff";
}
