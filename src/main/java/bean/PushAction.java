/*
 * url has no setter; it stays null unless filled reflectively, for example by JSON parsing.
 */
package bean;

/**
 * 通知点击带回的数据（只取跳转地址）
 */
public class PushAction {
    private String url;

    public String getUrl() {
        return url;
    }
}
