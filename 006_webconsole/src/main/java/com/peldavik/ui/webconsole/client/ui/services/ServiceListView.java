/*
 * Defines the contract between the services list tab and its view: a presenter pushes service
 * descriptors, details and metrics in through the set methods, and listens for user actions
 * through observers. Each add method returns a HandlerRegistration that can later be used to
 * remove that observer.
 */
package com.peldavik.ui.webconsole.client.ui.services;

import com.google.gwt.event.shared.HandlerRegistration;
import com.google.inject.BindingAnnotation;
import com.peldavik.ui.shared.utils.Observer;
import com.peldavik.ui.webconsole.client.ui.widgets.listtab.GenericListView;
import com.peldavik.ui.webconsole.client.utils.IdAndValue;
import com.peldavik.ui.webconsole.shared.monitoring.metrics.SystemMetricResponse;
import com.peldavik.ui.webconsole.shared.services.ServiceDescriptor;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface ServiceListView extends GenericListView {
  /**
   * Passes the selected service set along with the data so the view can show which services are
   * already selected. The per-server service counts are keyed by String.
   */
  void setData(List<ServiceDescriptor> serviceDescriptors, String groupingType, Map<String, Integer> numberOfServicesPerServer, Set<String> selectedServices);

  void setDetails(List<ServiceDescriptor> serviceDescriptors, Set<String> selectedServices);
  
  void setServiceMetrics(List<SystemMetricResponse> systemMetrics);

  void setHostMetrics(Collection<SystemMetricResponse> systemMetrics);

  HandlerRegistration addSelectedEndpointObserver(Observer<String> ob);

  HandlerRegistration addSelectedLogObserver(Observer<String> ob);

  HandlerRegistration addExpandDetailsObserver(Observer<String> ob);

  HandlerRegistration addExpandGroupObserver(Observer<List<String>> ob);

  HandlerRegistration addDeregisterServiceObserver(Observer<List<String>> ob);

  HandlerRegistration addUploadDumpObserver(Observer<IdAndValue<Integer>> ob);

  HandlerRegistration addGroupByObserver(Observer<String> f);

  HandlerRegistration addCollapseAllObserver(Observer<List<String>> f);
  
  /**
   * Guice binding annotation, kept at runtime so that injection can tell this widget binding apart
   * from other bindings of the same type.
   */
  @BindingAnnotation
  @Retention(RetentionPolicy.RUNTIME)
  @interface ServiceListWidget {
  }
}
