/*
 * Without a setter, url can only be filled reflectively, for instance by a JSON parser; otherwise
 * it is null.
 */
package bean;

/**
 * 推送透传内容（只取跳转地址）
 */
public class PushMessage {
    private String url;

    public String getUrl() {
        return url;
    }
}
