/*
 * Holds a machine's actions keyed by id, plus the validator object whose methods act as transition
 * preconditions. Callers set the validator class name and add actions. They then query or perform
 * actions on a Stateful object by action id. Each query goes to the matching Action, which in turn
 * asks its transition sets. getValidActions tries every registered action against the object's
 * current state.
 */
package com.quateren.statemachine;

import java.beans.XMLEncoder;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class StateMachine {
  static Logger Log = LogManager.getLogger(StateMachine.class);

  /**
   * Keys are the decimal text of action ids: id 7 is stored under "7", so every lookup must
   * convert the int the same way.
   */
  private Map actionMap = new HashMap();
  private String validatorClass;
  private Object validator;

  public String getValidatorClass() {
    return validatorClass;
  }

  /**
   * Instantiates the named class at once through its no-argument constructor. On failure the error
   * is only logged, and the previous validator, or null, stays in place.
   */
  public void setValidatorClass(String validatorClass) {
    this.validatorClass = validatorClass;
    try {
      validator = Class.forName(validatorClass).newInstance();
    } catch(InstantiationException ex) {
      Log.error("InstantiationException occured", ex);
    } catch(IllegalAccessException ex) {
      Log.error("IllegalAccessException occured", ex);
    } catch(ClassNotFoundException ex) {
      Log.error("ClassNotFoundException occured", ex);
    }
  }

  public Object getValidator() {
    return validator;
  }

  public Map getActionMap() {
    return actionMap;
  }

  public void setActionMap(Map actionMap) {
    this.actionMap = actionMap;
  }

  public void addAction(Action action) {
    if (action == null) {
      return;
    }

    if (actionMap == null) {
      actionMap = new HashMap();
    }

    // A second action with the same id replaces the first in the map.
    actionMap.put(Integer.toString(action.getId()), action);
    action.setStateMachine(this);
  }

  public void removeAction(Action action) {
    if ((actionMap == null) || (action == null)) {
      return;
    }
    actionMap.remove(Integer.toString(action.getId()));
  }

  public Action getAction(int actionId) {
    return (Action) actionMap.get(Integer.toString(actionId));
  }

  /**
   * The id must be registered. For an unknown id getAction returns null, and this method and
   * isValidAction then throw NullPointerException, whereas doAction returns false.
   */
  public IState getFinalState(Stateful statefulObject, int actionId) {
    return this.getAction(actionId).getFinalState(statefulObject);
  }

  public boolean isValidAction(Stateful statefulObject, int actionId) {
    return this.getAction(actionId).canAct(statefulObject);
  }

  /**
   * Result order follows HashMap iteration, not id order. When nothing can act, an empty array is
   * returned, never null.
   */
  public Action[] getValidActions(Stateful statefulObject) {
    Action[] actions = null;
    Action action;
    Collection actionSet = actionMap.values();
    List validActionList = new ArrayList();
    Iterator mapIter = actionSet.iterator();

    while (mapIter.hasNext()) {
      action = (Action) mapIter.next();
      if (action.canAct(statefulObject)) {
        validActionList.add(action);
      }
    }
    actions = (Action[]) validActionList.toArray(new Action[validActionList.size()]);

    return actions;
  }

  public int[] getValidActionCodes(Stateful statefulObject) {
    Action[] actions = getValidActions(statefulObject);
    
    if (actions == null || actions.length == 0){
      return new int[0];
    }
    
    int[] actionCodes = new int[actions.length];
    

    // Copies ids in the same order as getValidActions: valid actions 2 and 5 give {2, 5} or {5,
    // 2}.
    for(int i = 0; i < actions.length; i++) {
        actionCodes[i] = actions[i].getId();
    }

    return actionCodes;
  }

  public boolean doAction(Stateful statefulObject, int actionId) {
    if ((statefulObject == null) || (statefulObject.getState() == null)) {
      return false;
    }

    Action action = this.getAction(actionId);
    if (action == null) {
      return false;
    }

    return action.doAction(statefulObject);
  }

  public String toString() {
    ByteArrayOutputStream os = new ByteArrayOutputStream();
    XMLEncoder encoder = new XMLEncoder(os);
    encoder.writeObject(this);
    encoder.close();
    return os.toString();
  }
}
