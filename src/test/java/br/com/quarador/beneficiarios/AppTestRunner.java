/*
 * A Robolectric runner whose sandbox loads no org.apache.http. class itself, leaving that package
 * to the test's own class path.
 */
package br.com.quarador.beneficiarios;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Keeps org.apache.http out of the sandbox: android-all's old copies would hide httpclient 4.5.
 */
public class AppTestRunner extends RobolectricTestRunner {
	public AppTestRunner(Class<?> c) throws InitializationError {
		super(c);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod m) {
		// The builder starts from the default configuration, so this package rule is the only
		// change.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(m))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
