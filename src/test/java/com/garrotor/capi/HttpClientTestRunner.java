package com.garrotor.capi;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for code calling the Apache HTTP client over HTTPS. android-all carries a few legacy
 * org.apache.http classes (conn.ssl.SSLSocketFactory, conn.scheme.SocketFactory, params.HttpParams, ...) that the
 * sandbox would load in place of httpclient 4.5's, which then fails with IncompatibleClassChangeError; here the
 * whole package comes from httpclient/httpcore on the test classpath.
 */
public class HttpClientTestRunner extends RobolectricTestRunner {
	public HttpClientTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").build();
	}
}
