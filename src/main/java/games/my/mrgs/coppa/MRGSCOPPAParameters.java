package games.my.mrgs.coppa;

/**
 * The COPPA pages (asset paths; none: the SDK's own pages) and whether a declined child is
 * restricted.
 */
public final class MRGSCOPPAParameters {
    private String birthdayFile;
    private String emailFile;
    private String checkFile;
    private String restrictFile;
    private boolean restrictEnabled = true;

    public String getBirthdayFile() {
        return birthdayFile;
    }

    public String getEmailFile() {
        return emailFile;
    }

    public String getCheckFile() {
        return checkFile;
    }

    public String getRestrictFile() {
        return restrictFile;
    }

    public boolean isRestrictEnabled() {
        return restrictEnabled;
    }
}
