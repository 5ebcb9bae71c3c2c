import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Reads the game's resources from the jar. Each id names a file of its own at the jar's root:
 * resource 1 is the file "/1".
 */
public final class ResourceLoader {
    static int lastId = -1;

    /**
     * Returns the bytes of resource id, or null when there is none.
     */
    public static byte[] loadData(int id) {
        lastId = id;
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream("/" + id);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
        }
        return null;
    }

    /*
     * Image ids inside layout data are resource ids already: each id names its own file.
     */
    public static int resolveId(int id) {
        return id;
    }

    public static void debugTrace() {
        System.out.println("ImageFrame: loading image from resource " + lastId);
    }
}
