package zendelio.datamodel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IFile;

/**
 * The memory use of one build, read from the selected file and the files of the same base name
 * beside it.
 */
public class BuildData {

    private final IFile file;
    private final long modificationStamp;
    private final List<IBuildDataProvider> providers = new ArrayList<>();
    private final List<MemoryRegion> regions = new ArrayList<>();
    private final List<Section> sections = new ArrayList<>();

    public BuildData(IFile file) {
        this.file = file;
        this.modificationStamp = file.getModificationStamp();
    }

    public void addProvider(IBuildDataProvider provider) {
        providers.add(provider);
    }

    /**
     * Runs the providers in the order added, then places the sections in the memory regions.
     */
    public void compute() throws Exception {
        for (IBuildDataProvider provider : providers) {
            provider.compute(this);
        }
        for (MemoryRegion region : regions) {
            region.addSections(sections);
        }
    }

    /**
     * True only for the same file with the same modification stamp, so a rebuilt file loads again.
     */
    public boolean isEqual(IFile other) {
        return file.equals(other) && modificationStamp == other.getModificationStamp();
    }

    public IFile getFile() {
        return file;
    }

    /**
     * The file of this build with the given extension: the selected file or the one of the same
     * base name beside it.
     */
    public IFile getFile(String extension) {
        return file.getWorkspace().getRoot().getFile(file.getFullPath().removeFileExtension().addFileExtension(extension));
    }

    public String getFullBuildId() {
        return file.getFullPath() + "  (" + DateFormat.getDateTimeInstance().format(new Date(file.getLocalTimeStamp())) + ")";
    }

    /**
     * The memory regions of the linker map, filled by compute.
     */
    public List<MemoryRegion> getDataModel() {
        return regions;
    }

    public List<Section> getSections() {
        return sections;
    }
}
