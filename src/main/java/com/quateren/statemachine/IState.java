/*
 * Contract for a machine state: a string id and a description.
 */
package com.quateren.statemachine;

public interface IState {
  public abstract String getId();

  public abstract void setId(String id);

  public abstract String getDesc();

  public abstract void setDesc(String desc);
}
