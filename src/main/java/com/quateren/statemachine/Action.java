/*
 * Models one numbered operation of a state machine as an ordered list of transition sets, each
 * guarded by an optional precondition. getFinalState walks the list and lets the first set whose
 * precondition passes decide the target state, and canAct and doAction build on that result. The
 * owning StateMachine is linked when the action is added to it. It supplies the validator object
 * that the preconditions run against.
 */
package com.quateren.statemachine;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Action {
  static Logger Log = LogManager.getLogger(Action.class);

  private int id;
  private String name;

  private StateMachine stateMachine;
  private List transitionSetList;

  public Action() {
    transitionSetList = new ArrayList();
  }

  public Action(int id) {
    this.id = id;
    transitionSetList = new ArrayList();
  }

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public StateMachine getStateMachine() {
    return stateMachine;
  }

  public void setStateMachine(StateMachine sm) {
    this.stateMachine = sm;
  }

  public List getTransitionSetList() {
    return transitionSetList;
  }

  public void setTransitionSetList(List transitionSetList) {
    this.transitionSetList = transitionSetList;
  }

  /**
   * Requires the action to belong to a machine: until StateMachine.addAction links it,
   * stateMachine is null and this throws NullPointerException.
   */
  public Object getValidator() {
    return stateMachine.getValidator();
  }

  public void addTransitionSet(TransitionSet transitionSet) {
    if (transitionSet == null) {
      return;
    }

    if (transitionSetList == null) {
      transitionSetList = new ArrayList();
    }

    transitionSetList.add(transitionSet);
    // Back-link so the set can reach this action's validator when it checks its precondition.
    transitionSet.setAction(this);
  }

  public void removeTransitionSet(TransitionSet transitionSet) {
    if ((transitionSetList == null) || (transitionSet == null)) {
      return;
    }

    transitionSetList.remove(transitionSet);
    return;
  }

  /**
   * Only the first set whose precondition holds is consulted. If that set has no entry for the
   * object's current state, the result is null even when a later set would match. When no set
   * passes, null is returned.
   */
  public IState getFinalState(Stateful statefulObject) {
    TransitionSet transitionSet;
    for (int i = 0; i < transitionSetList.size(); i++) {
      transitionSet = (TransitionSet) transitionSetList.get(i);
      if (transitionSet.validatePreCond(statefulObject)) {
        return transitionSet.getFinalState(statefulObject);
      }
    }
    return null;
  }

  public boolean canAct(Stateful statefulObject) {
    return (getFinalState(statefulObject) != null);
  }

  /**
   * Returns false rather than throwing for a null object, a missing state, or no reachable state;
   * on success the object's state is replaced.
   */
  public boolean doAction(Stateful statefulObject) {
    IState finalState;
    if ((statefulObject == null) || (statefulObject.getState() == null)) {
      return false;
    }

    finalState = this.getFinalState(statefulObject);
    if (finalState == null) {
      return false;
    }

    statefulObject.setState(finalState);
    return true;
  }

  /**
   * Serializes this action as JavaBeans XML through its getter and setter pairs.
   */
  public String toString() {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XMLEncoder encoder = new XMLEncoder(os);
    encoder.writeObject(this);
    encoder.close();
    return os.toString();
  }
}
