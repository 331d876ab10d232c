package cn.brilatro.ppe.entity;

/**
 * The backend's answer to every call: whether it succeeded, its message and its result.
 */
public class BaseEntity<T> {
    private boolean success;
    private String message;
    private T result;

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    public T getResult() {
        return result;
    }
}
