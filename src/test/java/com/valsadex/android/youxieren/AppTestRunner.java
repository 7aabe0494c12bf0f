/*
 * Runs each test class in Robolectric, starts StubServer when the runner is built, and keeps two
 * packages out of the sandbox classloader.
 */
package com.valsadex.android.youxieren;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * Robolectric's runner with httpclient kept out of the sandbox (android-all's stray org.apache.http classes
 * would win over it) and the stand-in server shared by every test in the JVM.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
		StubServer.start();
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Leaving stubserver to the parent classloader means the server started in the constructor
		// and the one the tests configure are the same class, sharing the same static state.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("stubserver.")
				.build();
	}
}
