/*
 * Tracks an OSGi service, looked up by class name, that may not be registered; Spring opens the
 * tracker after properties are set and closes it on destroy.
 */
package net.syrolix.common;

import org.osgi.framework.BundleContext;
import org.osgi.util.tracker.ServiceTracker;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

public class OptionalService<T> implements InitializingBean, DisposableBean {
  private final ServiceTracker tracker;

  public OptionalService(BundleContext bundleContext, String className) {
    this.tracker = new ServiceTracker(bundleContext, className, null);
  }

  @SuppressWarnings("ConstantConditions")
  public T getService() {
    // Gives null when no matching service is tracked; the cast is unchecked.
    return (T) tracker.getService();
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    tracker.open();
  }

  @Override
  public final void destroy() {
    tracker.close();
  }
}
