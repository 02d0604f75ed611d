package com.quateren.statemachine;

/**
 * A state of a Stateful object. States are equal when their ids are equal, so a copy made by
 * XMLDecoder or by the caller finds the same entry in a TransitionSet's map.
 */
public class State implements IState {
  private String id;
  private String desc;

  public State() {}

  public State(String id, String desc) {
    this.id = id;
    this.desc = desc;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public boolean equals(Object obj) {
    if (!(obj instanceof IState)) {
      return false;
    }
    String otherId = ((IState) obj).getId();
    return (id == null) ? (otherId == null) : id.equals(otherId);
  }

  public int hashCode() {
    return (id == null) ? 0 : id.hashCode();
  }
}
