/*
 * Startup step that gives the Facebook SDK its own bounded thread pool. Each submitted task is
 * wrapped, so anything it throws while running is logged at debug level and does not propagate.
 * Submissions the pool refuses go to a handler that logs a warning and drops them. Runtime
 * exceptions raised while submitting are also logged instead of thrown.
 */
package ru.pelraro;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import ru.pelraro.util.log.Log;

public class SetUpFacebookSdk implements MailApplication.SetUpStep {

	private static final Log LOG = Log.getLog(SetUpFacebookSdk.class);

	@Override
	public void setUp(MailApplication application) {
		com.facebook.FacebookSdk.setExecutor(createExecutor());
	}

	private Executor createExecutor() {
		// With 4 processors this gives 5 core and 9 maximum threads. Threads beyond the core are
		// only created once the 128-slot queue is full, and idle extra threads stop after 1
		// second. Further tasks go to the logging handler and are dropped.
		int corePoolSize = Runtime.getRuntime().availableProcessors() + 1;
		int maximumPoolSize = 2 * Runtime.getRuntime().availableProcessors() + 1;
		int keepAlive = 1;

		BlockingQueue<Runnable> poolWorkQueue = new LinkedBlockingQueue<>(128);

		RejectedExecutionHandler handler = new LoggingRejectedExecutionHandler();

		return new WrappingThreadPoolExecutor(corePoolSize, maximumPoolSize, keepAlive, TimeUnit.SECONDS, poolWorkQueue, handler);
	}

	private static class LoggingRejectedExecutionHandler implements RejectedExecutionHandler {

		@Override
		public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
			LOG.w("FacebookAnalytics Executor rejectedExecution");
		}
	}

	private static class WrappingThreadPoolExecutor extends ThreadPoolExecutor {

		public WrappingThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, RejectedExecutionHandler handler) {
			super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, handler);
		}

		@Override
		public void execute(Runnable command) {
			try {
				super.execute(new RunnableWrapper(command));
			} catch (RuntimeException e) {
				LOG.d("FB throw unchecked exception : ", e);
			}
		}

	}

	private static final class RunnableWrapper implements Runnable{

		private final Runnable mWrapped;

		private RunnableWrapper(Runnable wrapped) {
			mWrapped = wrapped;
		}

		@Override
		public void run() {
			try {
				mWrapped.run();
			} catch (Throwable e){
				LOG.d("FB throw unchecked exception : ", e);
			}
		}
	}

}
