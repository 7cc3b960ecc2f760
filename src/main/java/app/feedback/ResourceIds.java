package app.feedback;

/**
 * String resource ids used by this package.
 */
public final class ResourceIds {
    /**
     * Raw resource ids, so they must stay in step with the generated resource table.
     */
    public static final int app_name = 2131623986;
    public static final int cant_write_to_sd = 2131624002;
    public static final int export_folder = 2131624071;
    public static final int writing_file_failed = 2131624182;
}
