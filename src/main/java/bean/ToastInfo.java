/*
 * Setter-only holder for a toast's type, text and mask flag. With no getters, its fields are read
 * reflectively, for example when serialized to JSON.
 */
package bean;

/**
 * 交给页面 nativeToast 的提示内容
 */
public class ToastInfo {
    private int type;
    private String message;
    private boolean mask;

    public void setType(int type) {
        this.type = type;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMask(boolean mask) {
        this.mask = mask;
    }
}
