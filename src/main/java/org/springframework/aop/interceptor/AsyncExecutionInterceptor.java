package org.springframework.aop.interceptor;

import java.lang.reflect.AccessibleObject;
import java.lang.reflect.Method;

import org.aopalliance.intercept.MethodInvocation;

import valvadex.agent.api.trace.TxMethod;
import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.api.weaving.Weaving;
import valvadex.agent.trace.TraceContext;
import valvadex.agent.trace.TraceContextManager;
import valvadex.lang.var.IntString;
import valvadex.spring2_1.WeaveConf;
import valvadex.util.HashUtil;
import valvadex.util.LinkedMap;

@Weaving
public class AsyncExecutionInterceptor {
	/**
	 * Keyed by Method, so the first target's class name sticks for later calls to the same Method;
	 * capped via setMax(213).
	 */
	private static LinkedMap<Method, IntString> nameTable = new LinkedMap<Method, IntString>(513, 0.7f).setMax(213);

	public Object invoke(MethodInvocation invocation) throws Throwable {

		if (WeaveConf.springboot_async_annotation_enabled) {
			TraceContext ctx;
			if ((ctx = TraceContextManager.getLocalContext()) != null) {
				try {
					IntString name = nameTable.get(invocation.getMethod());
					if (name == null) {
						name = new IntString();
						Object o = invocation.getThis();
						String className = o == null ? "Async@none" : "Async@" + o.getClass().getSimpleName();
						name.v2 = className + "." + invocation.getMethod().getName();
						name.v1 = HashUtil.hash(name.v2);
						nameTable.put(invocation.getMethod(), name);
					}
					TxMethod.method(ctx, name.v1, name.v2, 0);

					// A final copy is needed because the anonymous class captures it while the
					// invocation parameter itself is reassigned.
					final MethodInvocation original = invocation;
					invocation = new MethodInvocation() {
						@Override
						public Object proceed() throws Throwable {
							// Detaching in finally keeps the executor thread from holding the
							// context after the task ends, even when proceed throws.
							try {
								TraceContextManager.attach(ctx);
								return original.proceed();
							} finally {
								TraceContextManager.detach();
							}
						}

						// The remaining accessors delegate unchanged, so only proceed differs from
						// the original invocation.
						@Override
						public Object getThis() {
							return original.getThis();
						}

						@Override
						public AccessibleObject getStaticPart() {
							return original.getStaticPart();
						}

						@Override
						public Object[] getArguments() {
							return original.getArguments();
						}

						@Override
						public Method getMethod() {
							return original.getMethod();
						}
					};
				} catch (Throwable e) {
				}
			}

		}
		// Reached whether the setting is off, no context exists, or the tracing above failed.
		return OriginMethod.<Object>callThrowable();

	}
}
