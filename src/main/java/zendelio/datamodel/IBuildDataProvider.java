package zendelio.datamodel;

/**
 * Reads one file of a build into its BuildData.
 */
public interface IBuildDataProvider {
    void compute(BuildData data) throws Exception;
}
