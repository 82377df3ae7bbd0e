package com.bralevo.installer.app.json;

/**
 * The licensee's part of the installer config: branding, support, domains and the home-screen
 * shortcut.
 */
public class Data {

    /**
     * Each field name must match its JSON key for Gson to fill it. An absent key leaves the field
     * null.
     */
    private String licenseeName;
    private String welcomeScreenText;
    private String installerBGColor;
    private String installerTextColor;
    private String installerIcon;
    private String defaultSupportURL;
    /** Comma-separated fallback domains, as the config gives them. */
    private String domainList;
    /** The same domains separated by semicolons, as the installer reads them. */
    private String domainsList;
    private String hsWidgetIcon;
    private String hsWidgetName;

    public String getLicenseeName() {
        return licenseeName;
    }

    public String getWelcomeScreenText() {
        return welcomeScreenText;
    }

    public String getInstallerBGColor() {
        return installerBGColor;
    }

    public String getInstallerTextColor() {
        return installerTextColor;
    }

    public String getInstallerIcon() {
        return installerIcon;
    }

    public String getDefaultSupportURL() {
        return defaultSupportURL;
    }

    public String getDomainList() {
        return domainList;
    }

    public String getDomainsList() {
        return domainsList;
    }

    /**
     * domainsList is the only field with a setter, so it is the only one code can change after
     * parsing.
     */
    public void setDomainsList(String domainsList) {
        this.domainsList = domainsList;
    }

    public String getHsWidgetIcon() {
        return hsWidgetIcon;
    }

    public String getHsWidgetName() {
        return hsWidgetName;
    }
}
