/*
 * Drives a small state machine through two actions on a ticket: NEW to OPEN with no precondition,
 * then OPEN to CLOSED guarded by a precondition named "approved". The test checks which action
 * codes are offered in each state and that unknown or guarded actions are refused without changing
 * state. It finishes by checking that toString() produces XML naming the final state and the
 * validator class.
 */
package com.quateren.statemachine;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

public class StateMachineTest {

    /**
     * Validator class handed to the machine by name; its method name matches the precondition name
     * given to action 2.
     */
    public static class Rules {
        public Boolean approved(Stateful obj) {
            return Boolean.valueOf(((Ticket) obj).approved);
        }
    }

    /**
     * Minimal Stateful object whose only extra field is the flag read by the precondition.
     */
    static class Ticket implements Stateful {
        State state;
        boolean approved;

        public State getState() {
            return state;
        }

        public void setState(IState newState) {
            state = (State) newState;
        }
    }

    /**
     * Builds an action with one transition set holding one transition; each State uses the same
     * string for both id and description.
     */
    static Action action(int id, String from, String to, String preCond) {
        TransitionSet set = new TransitionSet();
        set.setPreCondValidatorMethodName(preCond);
        set.addTransition(new Transition(new State(from, from), new State(to, to)));
        Action action = new Action(id);
        action.addTransitionSet(set);
        return action;
    }

    @Test
    void movesThroughItsActionsAndRefusesInvalidOnes() {
        StateMachine sm = new StateMachine();
        sm.setValidatorClass(Rules.class.getName());
        sm.addAction(action(1, "NEW", "OPEN", null));
        sm.addAction(action(2, "OPEN", "CLOSED", "approved"));

        Ticket t = new Ticket();
        t.setState(new State("NEW", "just made"));
        assertArrayEquals(new int[] {1}, sm.getValidActionCodes(t));
        assertFalse(sm.doAction(t, 2));
        // Code 99 belongs to no action and is refused the same way as an action that is not valid
        // from the current state.
        assertFalse(sm.doAction(t, 99));
        assertEquals("NEW", t.getState().getId());

        assertTrue(sm.doAction(t, 1));
        // The stored state has "OPEN" as its description while the expected one has null, so State
        // equality is expected to compare ids only.
        assertEquals(new State("OPEN", null), t.getState());
        // the precondition refuses until the ticket is approved
        assertEquals(0, sm.getValidActions(t).length);
        assertFalse(sm.doAction(t, 2));
        t.approved = true;
        assertArrayEquals(new int[] {2}, sm.getValidActionCodes(t));
        assertTrue(sm.doAction(t, 2));
        assertEquals("CLOSED", t.getState().getId());

        // The serialised machine is expected to contain the current state id and the validator
        // class name.
        String xml = sm.toString();
        assertTrue(xml.contains("<string>CLOSED</string>"), xml);
        assertTrue(xml.contains(Rules.class.getName()), xml);
    }
}
