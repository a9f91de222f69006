/*
 * Robolectric runner whose class-loader configuration differs for every test method, giving each
 * test its own sandbox and so its own copy of the SDK's static state. It also loads
 * org.apache.http from the test class path instead of Robolectric's android-all jar.
 */
package testsupport;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Runs each test in a sandbox of its own, so the SDK's static state (its singletons, the current
 * user, the open database) starts fresh in every test, as in a new process.
 */
public class SdkTestRunner extends RobolectricTestRunner {

	public SdkTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquireClass("sandbox.of." + method.getDeclaringClass().getName() + "." + method.getName())
				// Apache HttpClient from the class path, not android-all's older copies of a few of its
				// classes (the AWS SDK needs the newer ones)
				.doNotAcquirePackage("org.apache.http.")
				.build();
	}
}
