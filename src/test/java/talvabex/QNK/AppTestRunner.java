/*
 * Builds Robolectric's instrumentation settings for each test method from the default ones. The
 * only change is that one package is left out of the sandbox's own loading, so its classes come
 * from the test classpath.
 */
package talvabex.QNK;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric's runner, with org.apache.http taken from the httpclient jar that TransServer is
 * written against rather than from the few classes of that package that android-all carries.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Starting from the settings super returns keeps every default, and only the package
        // exclusion is added.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
