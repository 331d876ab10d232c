package cn.brilatro.ppe.entity;

/**
 * The update check's answer: whether the app is the last version, whether to show the update
 * dialog, the newest version and its download addresses.
 */
public class UpdateEntity {
    private boolean isLastVersion;
    private boolean isIsShowUpdateDioLog;
    private String version;
    private String fileName;
    private String fileNameOSS;

    public boolean getIsLastVersion() {
        return isLastVersion;
    }

    public boolean getIsIsShowUpdateDioLog() {
        return isIsShowUpdateDioLog;
    }

    public String getVersion() {
        return version;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileNameOSS() {
        return fileNameOSS;
    }
}
