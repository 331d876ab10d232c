package cn.brilatro.ppe.entity.EWSRefresh;

/**
 * The server time: ISO 8601, China time, with milliseconds.
 */
public class EWSRefreshResponse {
    private String currentTime;

    public String getCurrentTime() {
        return currentTime;
    }
}
