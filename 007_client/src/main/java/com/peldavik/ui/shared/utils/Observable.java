package com.peldavik.ui.shared.utils;

import com.google.gwt.event.shared.HandlerRegistration;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of observers that are told about each published value, in the order they registered.
 */
public class Observable<T> {
  private final List<Observer<T>> observers = new ArrayList<>();

  public static <T> Observable<T> createObservable() {
    return new Observable<T>();
  }

  /**
   * The returned registration removes the observer again.
   */
  public HandlerRegistration registerObserver(final Observer<T> observer) {
    observers.add(observer);
    return new HandlerRegistration() {
      @Override
      public void removeHandler() {
        observers.remove(observer);
      }
    };
  }

  /**
   * Works on a copy, so an observer may register or remove observers while being notified.
   */
  public void notifyObservers(T value) {
    for (Observer<T> observer : new ArrayList<>(observers)) {
      observer.update(value);
    }
  }
}
