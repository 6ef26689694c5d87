// Stands in for the maker's API: which configuration an installation of the repository has.
package service.serviceapi;

import java.io.Serializable;

public class InstallationConfigurationState implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum RegistryStatus {
        OK
    }

    private String serverLicenseKey;
    private String clientLicenseKey;
    private String dispatchLicenseKey;
    private String oneCutLicenseKey;
    private boolean existConfigIni;
    private boolean existDaletServiceXml;
    private boolean existDaletSoftwareXml;
    private RegistryStatus existRegistryKeys;

    public String getServerLicenseKey() {
        return serverLicenseKey;
    }

    public void setServerLicenseKey(String serverLicenseKey) {
        this.serverLicenseKey = serverLicenseKey;
    }

    public String getClientLicenseKey() {
        return clientLicenseKey;
    }

    public void setClientLicenseKey(String clientLicenseKey) {
        this.clientLicenseKey = clientLicenseKey;
    }

    public String getDispatchLicenseKey() {
        return dispatchLicenseKey;
    }

    public void setDispatchLicenseKey(String dispatchLicenseKey) {
        this.dispatchLicenseKey = dispatchLicenseKey;
    }

    public String getOneCutLicenseKey() {
        return oneCutLicenseKey;
    }

    public void setOneCutLicenseKey(String oneCutLicenseKey) {
        this.oneCutLicenseKey = oneCutLicenseKey;
    }

    public boolean getExistConfigIni() {
        return existConfigIni;
    }

    public void setExistConfigIni(boolean existConfigIni) {
        this.existConfigIni = existConfigIni;
    }

    public boolean getExistDaletServiceXml() {
        return existDaletServiceXml;
    }

    public void setExistDaletServiceXml(boolean existDaletServiceXml) {
        this.existDaletServiceXml = existDaletServiceXml;
    }

    public boolean getExistDaletSoftwareXml() {
        return existDaletSoftwareXml;
    }

    public void setExistDaletSoftwareXml(boolean existDaletSoftwareXml) {
        this.existDaletSoftwareXml = existDaletSoftwareXml;
    }

    public RegistryStatus getExistRegistryKeys() {
        return existRegistryKeys;
    }

    public void setExistRegistryKeys(RegistryStatus existRegistryKeys) {
        this.existRegistryKeys = existRegistryKeys;
    }
}
