/*
 * Adds a MemoryRegion to the BuildData for each row of the linker map's Memory Configuration,
 * reading origin and length as hex. The map is the one of the same base name as the selected file;
 * when it does not exist nothing is added, and when it exists without that heading the load fails.
 */
package zendelio.datamodel;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;

/**
 * Reads the memory regions (name, origin, length) of the "Memory Configuration" of the build's
 * linker map.
 */
public class BuildDataProviderMap implements IBuildDataProvider {

    // "FLASH            0x08000000         0x00010000         xr"
    private static final Pattern REGION = Pattern.compile("(\\S+)\\s+0x(\\p{XDigit}+)\\s+0x(\\p{XDigit}+).*");

    @Override
    public void compute(BuildData data) throws Exception {
        IFile map = data.getFile("map");
        if (!map.exists()) {
            return;
        }
        // found records that the heading was seen at all, while inConfiguration limits matching to
        // the lines between it and the memory map heading.
        boolean found = false;
        boolean inConfiguration = false;
        // ISO-8859-1 decodes every byte, so unusual bytes in the map never cause a decoding error.
        for (String line : Files.readAllLines(Paths.get(map.getLocationURI()), StandardCharsets.ISO_8859_1)) {
            line = line.trim();
            if (line.equals("Memory Configuration")) {
                found = inConfiguration = true;
            } else if (line.startsWith("Linker script and memory map")) {
                inConfiguration = false;
            } else if (inConfiguration) {
                Matcher m = REGION.matcher(line);
                // The catch-all *default* row is skipped, so only the regions the script names are
                // shown.
                if (m.matches() && !m.group(1).equals("*default*")) {
                    data.getDataModel().add(new MemoryRegion(m.group(1), BuildDataProviderElf.hex(m.group(2)), BuildDataProviderElf.hex(m.group(3))));
                }
            }
        }
        // Throwing rather than returning makes a file that is not a linker map fail the load
        // instead of showing no regions.
        if (!found) {
            throw new IOException(map.getName() + " has no Memory Configuration");
        }
    }
}
