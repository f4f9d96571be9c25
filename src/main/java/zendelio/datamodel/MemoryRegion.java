package zendelio.datamodel;

import java.util.ArrayList;
import java.util.List;

/**
 * A memory region of the linker's "Memory Configuration".
 */
public class MemoryRegion {

    private final String name;
    private final long start;
    private final long size;
    private final List<Section> sections = new ArrayList<>();
    private long used;

    public MemoryRegion(String name, long start, long size) {
        this.name = name;
        this.start = start;
        this.size = size;
    }

    /**
     * Keeps the allocated sections that run here. The used bytes count them, and the loaded
     * sections stored here that run elsewhere (initialised data in flash).
     */
    void addSections(List<Section> all) {
        for (Section section : all) {
            if (!section.isAllocated()) {
                continue;
            }
            if (contains(section.getAddress())) {
                sections.add(section);
                used += section.getSize();
            } else if (section.isLoaded() && contains(section.getLoadAddress())) {
                used += section.getSize();
            }
        }
    }

    private boolean contains(long address) {
        return address >= start && address < start + size;
    }

    public String getName() {
        return name;
    }

    public long getStart() {
        return start;
    }

    /**
     * The last address of the region.
     */
    public long getEnd() {
        return start + size - 1;
    }

    public long getSize() {
        return size;
    }

    public long getUsed() {
        return used;
    }

    public long getFree() {
        return size - used;
    }

    public double getUsage() {
        return size == 0 ? 0 : 100.0 * used / size;
    }

    public List<Section> getSections() {
        return sections;
    }
}
