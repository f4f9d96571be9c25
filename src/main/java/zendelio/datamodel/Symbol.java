package zendelio.datamodel;

/**
 * A symbol of the ELF file, listed under its section.
 */
public class Symbol {

    private final String name;
    private final long address;
    private final long size;

    public Symbol(String name, long address, long size) {
        this.name = name;
        this.address = address;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public long getAddress() {
        return address;
    }

    public long getSize() {
        return size;
    }
}
