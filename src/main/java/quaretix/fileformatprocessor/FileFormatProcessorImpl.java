/*
 * Links format handlers into a chain where each parses paths ending with its suffix and hands
 * other paths to the next link, yielding null once the chain ends.
 */
package quaretix.fileformatprocessor;

public class FileFormatProcessorImpl implements FileFormatProcessor {
    private final String format;
    private FileFormatProcessor chain;

    public FileFormatProcessorImpl(String format) {
        this.format = format;
    }

    @Override
    public void setNextProcessor(FileFormatProcessor nextProcessor) {
        this.chain = nextProcessor;
    }

    @Override
    public DisInstallationInfo process(String uncPathToFile) {
        // Case-sensitive suffix match: with format ".xml", "a.xml" is parsed here while "a.XML" is
        // passed down the chain.
        if(uncPathToFile.endsWith(format)) {
            return parseUncFilePath(uncPathToFile);
        } else {
            if(chain != null) {
                return chain.process(uncPathToFile);
            } else {
                return null;
            }
        }
    }
}
