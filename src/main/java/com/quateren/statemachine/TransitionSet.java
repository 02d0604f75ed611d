/*
 * Groups initial-to-final state pairs under one optional precondition for an Action. The
 * precondition names a method on the owning machine's validator; that method is found by
 * reflection on first use, must take one Stateful argument and must return a Boolean. Action calls
 * validatePreCond first, then getFinalState with the object. Pairs are kept in a map, so each
 * initial state leads to at most one final state.
 */
package com.quateren.statemachine;

import com.quateren.util.CommonUtils;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TransitionSet {
  static Logger Log = LogManager.getLogger(TransitionSet.class);

  private Action action;
  private String preCondValidatorMethodName;
  /**
   * Cached result of the reflective lookup; it stays null until a lookup succeeds, so a failing
   * name is looked up again on each check.
   */
  private Method preCondValidator;

  // This Map encapsulates the InitialState as it's key and
  // FinalState as it's value.
  private Map stateTransitionMap;

  public TransitionSet() {
    stateTransitionMap = new HashMap();
  }

  public TransitionSet(Action action) {
    this.action = action;
    stateTransitionMap = new HashMap();
  }

  public Action getAction() {
    return action;
  }

  public void setAction(Action action) {
    this.action = action;
  }

  public String getPreCondValidatorMethodName() {
    return preCondValidatorMethodName;
  }

  public void setPreCondValidatorMethodName(String preCondValidationMethodName) {
    this.preCondValidatorMethodName = preCondValidationMethodName;
  }

  /**
   * A null or empty method name means there is no precondition, and the check passes. A missing
   * method, a reflection failure or an exception thrown by the validator each count as failure and
   * return false.
   */
  public boolean validatePreCond(Stateful statefulObject) {
    if (StringUtils.isEmpty(preCondValidatorMethodName)) {
      return true;
    }
    initValidators();
    if (preCondValidator == null) {
      return false;
    }
    try {
      Boolean result = (Boolean) preCondValidator.invoke(action.getValidator(), statefulObject);
      return result;
    } catch(IllegalArgumentException ex) {
      Log.error("IllegalArgumentException occured", ex);
    } catch(IllegalAccessException ex) {
      Log.error("IllegalAccessException occured", ex);
    } catch(InvocationTargetException ex) {
      Log.error("InvocationTargetException occured", ex);
    }
    return false;
  }

 public void initValidators() {
    if (preCondValidator == null) {
      try {
        // getDeclaredMethod sees only methods declared on the validator's own class, not inherited
        // ones, and needs exactly one Stateful parameter. Once found, the Method is reused without
        // reading the name again. The action and its machine's validator must already be set.
        preCondValidator = action.getValidator().getClass().getDeclaredMethod(preCondValidatorMethodName,
            new Class[] { Stateful.class });
      } catch(SecurityException ex) {
        Log.error("SecurityException occured", ex);
      } catch(NoSuchMethodException ex) {
        Log.error("NoSuchMethodException occured", ex);
      }
    }
  }

  public Map getStateTransitionMap() {
    return stateTransitionMap;
  }

  public void setStateTransitionMap(Map stateTransitionMap) {
    this.stateTransitionMap = stateTransitionMap;
  }

  public void addTransition(Transition transition) {
    if (transition == null) {
      return;
    }

    if (stateTransitionMap == null) {
      stateTransitionMap = new HashMap();
    }

    // A later transition with the same initial state replaces the earlier final state, and the
    // Transition object itself is not kept. Matching relies on IState equals and hashCode.
    stateTransitionMap.put(transition.getInitialState(), transition.getFinalState());
  }

  public void removeTransition(Transition transition) {
    if ((stateTransitionMap == null) || (transition == null)) {
      return;
    }
    // Removes by initial state alone, so it drops whatever final state is stored for that key.
    stateTransitionMap.remove(transition.getInitialState());
  }

  /**
   * Returns a new list, so changes to it leave the map untouched.
   */
  public List getInitialStates() {
    List initialStateList = new ArrayList();

    if (!(CommonUtils.isEmpty(stateTransitionMap))) {
      initialStateList.addAll(stateTransitionMap.keySet());
    }
    return initialStateList;
  }

  public List getFinalStates() {
    List finalStateList = new ArrayList();

    if (!CommonUtils.isEmpty(stateTransitionMap)) {
      finalStateList.addAll(stateTransitionMap.values());
    }
    return finalStateList;
  }

  public IState getFinalState(IState initialState) {
    return (IState) stateTransitionMap.get(initialState);
  }

  public IState getFinalState(Stateful statefulObject) {
    if (statefulObject == null) {
      return null;
    }

    return this.getFinalState(statefulObject.getState());
  }

  /**
   * Reverse lookup: with pairs A->C and B->C, asking for C gives A and B in map order. finalState
   * must not be null.
   */
  public List getInitialStates(IState finalState) {
    Set mapEntrySet = stateTransitionMap.entrySet();
    List initialStateList = new ArrayList();
    Iterator mapEntryIter = mapEntrySet.iterator();
    Map.Entry mapEntry;

    while (mapEntryIter.hasNext()) {
      mapEntry = (Map.Entry) mapEntryIter.next();
      if (finalState.equals(mapEntry.getValue())) {
        initialStateList.add(mapEntry.getKey());
      }
    }

    return initialStateList;
  }


  /**
   * Unlike Action.doAction, this applies the mapping without checking the precondition.
   */
  public boolean doAction(Stateful statefulObject) {
    IState finalState;

    if ((statefulObject == null) || (statefulObject.getState() == null)) {
      return false;
    }

    finalState = this.getFinalState(statefulObject.getState());
    if (finalState == null) {
      return false;
    }

    statefulObject.setState(finalState);
    return true;
  }

  public String toString() {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XMLEncoder encoder = new XMLEncoder(os);
    encoder.writeObject(this);
    encoder.close();
    return os.toString();
  }
}
