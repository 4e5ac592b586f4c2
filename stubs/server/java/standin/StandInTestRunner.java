// Test runner for runs that reach the stand-in servers: starts them before the app, shared with the sandbox.
package standin;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;

public class StandInTestRunner extends RobolectricTestRunner {

    public StandInTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // Before Robolectric creates the Application, whose start already calls the servers.
            StandInServer.start();
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    /**
     * The stand-ins are loaded once, outside the sandbox, so a test reads the same state that
     * the running server keeps.
     */
    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("standin.")
                .build();
    }
}
