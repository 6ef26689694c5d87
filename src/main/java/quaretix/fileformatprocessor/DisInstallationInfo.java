package quaretix.fileformatprocessor;

/** What the name of a Dalet setup file tells: version, revision, language and whether it is 64-bit. */
public class DisInstallationInfo {
    private String version;
    private long revision;
    private String language;
    private boolean is64;

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getRevision() {
        return revision;
    }

    public void setRevision(long revision) {
        this.revision = revision;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public boolean is64() {
        return is64;
    }

    public void setIs64(boolean is64) {
        this.is64 = is64;
    }
}
