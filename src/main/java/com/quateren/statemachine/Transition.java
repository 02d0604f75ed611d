/*
 * Describes a single move from an initial state to a final state and applies it to a Stateful
 * object that is in the initial state. The constructor that takes arguments and the setters reject
 * null states. The empty constructor leaves both null so the object can be built and encoded as a
 * JavaBean.
 */
package com.quateren.statemachine;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;

public class Transition {
  private IState initialState;
  private IState finalState;

  public Transition() {}

  public Transition(IState initialState, IState finalState)
      throws java.lang.NullPointerException {
    if ((initialState == null) || (finalState == null)) {
      throw new NullPointerException("Transition::final/initial States can not be null");
    }

    this.initialState = initialState;
    this.finalState = finalState;
  }

  public IState getFinalState() {
    return finalState;
  }

  public void setFinalState(IState finalState) throws java.lang.NullPointerException {
    if (finalState == null) {
      throw new NullPointerException("Transition::finalState can not be null");
    }
    this.finalState = finalState;
  }

  public IState getInitialState() {
    return initialState;
  }

  public void setInitialState(IState initialState) {
    if (initialState == null) {
      throw new NullPointerException("Transition::initialState can not be null");
    }
    this.initialState = initialState;
  }

  /**
   * Compares the object's current state with equals. It returns false and changes nothing when
   * there is no object, no current state, no initial state or no match.
   */
  public boolean transition(Stateful statefulObject) {
    if (statefulObject == null) {
      return false;
    }

    State currentState = statefulObject.getState();
    if ((currentState == null) || (initialState == null)) {
      return false;
    }
    if (currentState.equals(this.initialState)) {
      statefulObject.setState(this.finalState);
      return true;
    }
    return false;
  }

  public String toString() {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XMLEncoder encoder = new XMLEncoder(os);
    encoder.writeObject(this);
    encoder.close();
    return os.toString();
  }
}
