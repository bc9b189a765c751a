/*
 * Opens a named resource as a stream through the current thread's class and returns whatever
 * getResourceAsStream gives, null when the resource is not found.
 */
package unnamed;

import java.io.InputStream;

public final class ResourceLoader
{
    private static ResourceLoader instance = new ResourceLoader();

    public static InputStream openResource(String s)
    {
        return loadResource(s);
    }

    private static InputStream loadResource(String s)
    {
        return Thread.currentThread().getClass().getResourceAsStream(s);
    }
}
