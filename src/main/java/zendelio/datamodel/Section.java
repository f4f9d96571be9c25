/*
 * Holds one ELF section as objdump reports it, together with the symbols that lie in it; its flags
 * text decides how MemoryRegion counts the section's bytes.
 */
package zendelio.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A section of the ELF file: run address, load address, size and objdump's flags.
 */
public class Section {

    private final String name;
    private final long address;
    private final long loadAddress;
    private final long size;
    private final String flags;
    private final List<Symbol> symbols = new ArrayList<>();

    public Section(String name, long address, long loadAddress, long size, String flags) {
        this.name = name;
        this.address = address;
        this.loadAddress = loadAddress;
        this.size = size;
        this.flags = flags;
    }

    public boolean isAllocated() {
        // A plain substring test on objdump's flags text: "CONTENTS, ALLOC, LOAD, DATA" is both
        // allocated and loaded, while .bss's "ALLOC" is allocated only, so it counts only where it
        // runs.
        return flags.contains("ALLOC");
    }

    public boolean isLoaded() {
        return flags.contains("LOAD");
    }

    public String getName() {
        return name;
    }

    public long getAddress() {
        return address;
    }

    public long getLoadAddress() {
        return loadAddress;
    }

    public long getSize() {
        return size;
    }

    public List<Symbol> getSymbols() {
        return symbols;
    }
}
