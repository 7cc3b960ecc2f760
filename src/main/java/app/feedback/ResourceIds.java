/*
 * Re-exports selected string ids from the app's generated R class, so helpers here such as
 * FileExporter reference them without importing R directly.
 */
package app.feedback;

import com.velnora.R;

/**
 * String resource ids used by this package.
 */
public final class ResourceIds {
    public static final int app_name = R.string.app_name;
    public static final int cant_write_to_sd = R.string.cant_write_to_sd;
    public static final int export_folder = R.string.export_folder;
    public static final int writing_file_failed = R.string.writing_file_failed;
}
