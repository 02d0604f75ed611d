/*
 * Checks that values stored through ThreadLocalLibrary, BooleanThreadLocal and StackThreadLocal on
 * the main thread are invisible to a second thread. It also checks that a write made on that
 * thread does not change the main thread's values.
 */
package com.quateren.thread.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class ThreadLocalsTest {

    @Test
    void valuesStayWithTheirThread() throws Exception {
        BooleanThreadLocal flag = new BooleanThreadLocal();
        StackThreadLocal stack = new StackThreadLocal();
        ThreadLocalLibrary.addVariable("user", "ann");
        ThreadLocalLibrary.getStack("calls").push("main");
        flag.set(true);
        stack.push("main");
        try {
            List seen = new ArrayList();
            // Records four readings in order: the "user" variable, the "calls" stack size, the
            // flag and the stack size.
            Thread other = new Thread(() -> {
                seen.add(ThreadLocalLibrary.getVariable("user"));
                seen.add(ThreadLocalLibrary.getStack("calls").size());
                seen.add(flag.booleanValue());
                seen.add(stack.getStack().size());
                // Writing "bob" here must not replace the main thread's "ann".
                ThreadLocalLibrary.addVariable("user", "bob");
            });
            other.start();
            other.join(5000);
            // Elements one to three are the stack sizes and flag; the thread sees empty stacks and
            // a false flag.
            assertEquals(List.of(0, false, 0), seen.subList(1, 4));
            assertNull(seen.get(0));
            assertEquals("ann", ThreadLocalLibrary.getVariable("user"));
            assertEquals("main", ThreadLocalLibrary.getStack("calls").peek());
            assertTrue(flag.booleanValue());
            assertEquals("main", stack.pop());
        } finally {
            // Clears the library's variable map so the "user" entry does not carry into later
            // tests run on this thread.
            ThreadLocalLibrary.getVariableMap().clear();
        }
    }
}
