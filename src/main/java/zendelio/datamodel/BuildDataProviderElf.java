package zendelio.datamodel;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;

import zendelio.Activator;

/**
 * Reads the sections and symbols of the build's ELF file (or archive) with objdump -h -t.
 */
public class BuildDataProviderElf implements IBuildDataProvider {

    // "  0 .text  00000048  08000000  08000000  00001000  2**2", its flags on the next line
    private static final Pattern SECTION = Pattern.compile("\\s*\\d+\\s+(\\S+)\\s+(\\p{XDigit}+)\\s+(\\p{XDigit}+)\\s+(\\p{XDigit}+)\\s+\\p{XDigit}+\\s+2\\*\\*\\d+\\s*");
    // "08000000 g     F .text	0000002c main"
    private static final Pattern SYMBOL = Pattern.compile("(\\p{XDigit}+) .{7} (\\S+)\\t(\\p{XDigit}+)\\s+(.+)");

    @Override
    public void compute(BuildData data) throws Exception {
        IFile file = "map".equalsIgnoreCase(data.getFile().getFileExtension()) ? data.getFile("elf") : data.getFile();
        if (!file.exists()) {
            return;
        }
        List<String> lines = runTool(Activator.getObjdumpPath(), "-h", "-t", file.getLocation().toOSString());
        Map<String, Section> sections = new HashMap<>();
        for (int i = 0; i < lines.size(); i++) {
            Matcher m = SECTION.matcher(lines.get(i));
            if (m.matches() && i + 1 < lines.size()) {
                Section section = new Section(m.group(1), hex(m.group(3)), hex(m.group(4)), hex(m.group(2)), lines.get(i + 1));
                data.getSections().add(section);
                sections.put(section.getName(), section);
            } else if ((m = SYMBOL.matcher(lines.get(i))).matches() && sections.containsKey(m.group(2)) && hex(m.group(3)) > 0) {
                sections.get(m.group(2)).getSymbols().add(new Symbol(m.group(4), hex(m.group(1)), hex(m.group(3))));
            }
        }
    }

    static long hex(String value) {
        return Long.parseUnsignedLong(value, 16);
    }

    /**
     * Runs a tool of the bundle and returns its output lines. A tool that fails throws.
     */
    public static List<String> runTool(String tool, String... args) throws IOException, InterruptedException {
        // A tool extracted from the bundle's jar has lost its executable bit.
        new File(tool).setExecutable(true);
        List<String> command = new ArrayList<>(Arrays.asList(args));
        command.add(0, tool);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        List<String> lines = Arrays.asList(new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8).split("\\R"));
        if (process.waitFor() != 0) {
            throw new IOException(command + " failed: " + String.join("\n", lines));
        }
        return lines;
    }
}
