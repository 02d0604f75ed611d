/*
 * Contract for objects whose current state actions read and then replace.
 */
package com.quateren.statemachine;

public interface Stateful {
  public abstract State getState();
  public abstract void setState(IState newState);
}
