/*
 * Checks ConditionHandler through its shared instance: each test registers two
 * NullPointerException handlers and asserts which ones run under each Decision. Because addHandler
 * puts new handlers at the front, the second handler added in each test is consulted first.
 * Handlers from earlier tests stay in the shared map behind the new ones, so they are reached only
 * when both new handlers answer NEXT_HANDLER.
 */
package com.prinodex.share;

import junit.framework.Assert;

import org.junit.Test;

public class ConditionHandlerTest {
    /**
     * Test handler that records whether it was called and always returns the Decision it was built
     * with.
     */
    class tracker<T extends Exception> implements IConditionHandler<T> {
        public tracker(Decision d) {
            decision=d;
        }
        public boolean triggered=false;
        private Decision decision;
        @Override
        public Decision handle(Exception e) throws ConditionCancelException {
            triggered=true;
            return decision;
        }
    }
    @Test
    public void testBasic() throws ConditionCancelException {
        tracker<NullPointerException> npet1=new tracker<NullPointerException>(IConditionHandler.Decision.HANDLED);
        tracker<NullPointerException> npet2=new tracker<NullPointerException>(IConditionHandler.Decision.HANDLED);
        ConditionHandler.handler().addHandler(NullPointerException.class, npet1);
        ConditionHandler.handler().addHandler(NullPointerException.class, npet2);
        ConditionHandler.handler().handle(new NullPointerException());
        Assert.assertTrue(npet2.triggered);
        // npet2 was added last, so it ran first, and HANDLED stopped the walk before npet1.
        Assert.assertFalse(npet1.triggered);
    }

    @Test
    public void testStackDeferred() throws ConditionCancelException {
        tracker<NullPointerException> npet1=new tracker<NullPointerException>(IConditionHandler.Decision.HANDLED);
        tracker<NullPointerException> npet2=new tracker<NullPointerException>(IConditionHandler.Decision.NEXT_HANDLER);
        ConditionHandler.handler().addHandler(NullPointerException.class, npet1);
        ConditionHandler.handler().addHandler(NullPointerException.class, npet2);
        ConditionHandler.handler().handle(new NullPointerException());
        Assert.assertTrue(npet2.triggered);
        // NEXT_HANDLER from npet2 passes the exception on, so npet1 runs and handles it.
        Assert.assertTrue(npet1.triggered);
    }

    @Test
    public void testThrow() throws ConditionCancelException {
        tracker<NullPointerException> npet1=new tracker<NullPointerException>(IConditionHandler.Decision.HANDLED);
        tracker<NullPointerException> npet2=new tracker<NullPointerException>(IConditionHandler.Decision.THROW);
        ConditionHandler.handler().addHandler(NullPointerException.class, npet1);
        ConditionHandler.handler().addHandler(NullPointerException.class, npet2);
        boolean thrown=false;
        try {
            ConditionHandler.handler().handle(new NullPointerException());
        } catch (NullPointerException e) {
            thrown=true;
        }
        Assert.assertTrue("Exception should have been thrown", thrown);
        Assert.assertTrue(npet2.triggered);
        Assert.assertFalse(npet1.triggered);
    }

    @Test
    public void testCancel() throws ConditionCancelException {
        tracker<NullPointerException> npet1=new tracker<NullPointerException>(IConditionHandler.Decision.HANDLED);
        tracker<NullPointerException> npet2=new tracker<NullPointerException>(IConditionHandler.Decision.CANCEL);
        ConditionHandler.handler().addHandler(NullPointerException.class, npet1);
        ConditionHandler.handler().addHandler(NullPointerException.class, npet2);
        boolean thrown=false;
        try {
            ConditionHandler.handler().handle(new NullPointerException());
        } catch (ConditionCancelException e) {
            thrown=true;
        }
        Assert.assertTrue("Exception should have been thrown", thrown);
        Assert.assertTrue(npet2.triggered);
        Assert.assertFalse(npet1.triggered);
    }

}
