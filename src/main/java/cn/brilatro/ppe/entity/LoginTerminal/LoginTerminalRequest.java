package cn.brilatro.ppe.entity.LoginTerminal;

/**
 * The terminal login: the MACs of the LAN and the Wi-Fi interface.
 */
public class LoginTerminalRequest {
    private String mac_lan;
    private String mac_wifi;

    public void setMac_lan(String mac_lan) {
        this.mac_lan = mac_lan;
    }

    public void setMac_wifi(String mac_wifi) {
        this.mac_wifi = mac_wifi;
    }
}
