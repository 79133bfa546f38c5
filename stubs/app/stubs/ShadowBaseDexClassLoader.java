package app.stubs;

import dalvik.system.BaseDexClassLoader;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's dex loading, which Robolectric's JVM lacks: a shadow of
 * BaseDexClassLoader that loads the class files of the given jar. Their parent is this shadow's own
 * class loader, so platform classes such as android.content.Context are the sandbox's.
 */
@Implements(BaseDexClassLoader.class)
public class ShadowBaseDexClassLoader {

    private URLClassLoader jarLoader;

    @Implementation
    protected void __constructor__(String dexPath, File optimizedDirectory, String librarySearchPath, ClassLoader parent)
            throws MalformedURLException {
        // The given parent is ignored here, although the real BaseDexClassLoader delegates to it.
        jarLoader = new URLClassLoader(new URL[] { new File(dexPath).toURI().toURL() },
                ShadowBaseDexClassLoader.class.getClassLoader());
    }

    @Implementation
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        return jarLoader.loadClass(name);
    }
}
