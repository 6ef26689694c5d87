/*
 * Parses installer file names from UNC paths into installation info and declares a processor that
 * can be linked to a next processor. The default parser takes the last path segment and accepts
 * two underscore layouts, five parts or four parts; any other part count yields null.
 */
package quaretix.fileformatprocessor;

import java.util.regex.Pattern;

public interface FileFormatProcessor {
    void setNextProcessor(FileFormatProcessor nextProcessor);
    DisInstallationInfo process(String uncPathToFile);

    default DisInstallationInfo parseUncFilePath(String uncPathToFile) {
        DisInstallationInfo disInfo = null;
        // substring(2) drops the leading double backslash; splitting on a quoted backslash leaves
        // the file name as the last token.
        String[] tokens = uncPathToFile.substring(2).split(Pattern.quote("\\"));
        String lastToken = tokens[tokens.length - 1];
        String[] fileNameParts = lastToken.split(Pattern.quote("_"));
        if (fileNameParts.length == 5) {
            //product_ML80_3633_x64_de.exe
            disInfo = new DisInstallationInfo();
            disInfo.setVersion(fileNameParts[1]);
            // Long.parseLong throws NumberFormatException when the revision part is not numeric.
            disInfo.setRevision(Long.parseLong(fileNameParts[2]));
            disInfo.setIs64("x64".equalsIgnoreCase(fileNameParts[3]));
            // Keeps the text before the first dot, so "de.exe" gives "de".
            disInfo.setLanguage(fileNameParts[4].split("\\.")[0]);
        }
        else if (fileNameParts.length == 4) {
            //product_ML80.3633_x64_de.exe
            String[] versionParts = fileNameParts[1].split("\\.");
            disInfo = new DisInstallationInfo();
            // For "ML80.3633", version is "ML80" and revision 3633; without a dot, lastIndexOf
            // returns -1 and substring throws.
            disInfo.setVersion(fileNameParts[1].substring(0, fileNameParts[1].lastIndexOf('.')));
            disInfo.setRevision(Long.parseLong(versionParts[versionParts.length - 1]));
            disInfo.setIs64("x64".equalsIgnoreCase(fileNameParts[2]));
            disInfo.setLanguage(fileNameParts[3].split("\\.")[0]);
        }
        return disInfo;
    }
}
