/*
 * Holds the view's translatable strings; the static block fills each public String field from the
 * zendelio.messages bundle, matching each key to a field name.
 */
package zendelio;

import org.eclipse.osgi.util.NLS;

public class Messages extends NLS {
    private static final String BUNDLE_NAME = "zendelio.messages";

    public static String ElfAnalyzerView_IGNORE_SELECTION_CHANGED;
    public static String ElfAnalyzerView_MemoryDetails;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
