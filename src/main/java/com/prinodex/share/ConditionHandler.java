/*
 * Keeps, for each exact exception class, a stack of handlers and lets code hand an exception to
 * them instead of throwing it directly. addHandler pushes onto the front of that class's deque, so
 * handle consults the most recently added handler first. Each handler returns a Decision that
 * either stops the walk (HANDLED), passes to the next (NEXT_HANDLER), rethrows, or raises
 * ConditionCancelException. If the walk ends without a stop, a static default handler decides, and
 * it always answers THROW. The shared instance from handler() holds one map for every caller.
 */
package com.prinodex.share;

import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class ConditionHandler {
    /**
     * Created lazily on the first handler() call; the public constructor still allows separate
     * instances with their own maps.
     */
    private static ConditionHandler handler;

    /**
     * Keyed by the exact class: handle looks up e.getClass(), so a handler registered for
     * Exception is not consulted for a NullPointerException.
     */
    Map<Class<? extends Exception>,Deque<IConditionHandler<? extends Exception>>> map=new HashMap<Class<? extends Exception>, Deque<IConditionHandler<? extends Exception>>>();
    public static ConditionHandler handler() {
        if (null==handler) {
            handler=new ConditionHandler();
        }
        return handler;
    }
    public ConditionHandler() { }

    public
    <T extends Exception> void addHandler(Class<T> type, IConditionHandler<T> handler) {
        // A null handler is ignored here and in removeHandler.
        if (handler==null) return;

        Deque<IConditionHandler<?extends Exception>> queue=getQueue(type, true);
        // Front insertion makes the deque a stack: with A then B added, handle asks B before A.
        queue.addFirst(handler);
    }

    /**
     * With create false, an unknown type gets the shared emptyQueue instead of null, so callers
     * can iterate or remove without a null check and no map entry is made.
     */
    private <T extends Exception> Deque<IConditionHandler<?extends Exception>> getQueue(Class<T> type,boolean create) {
        Deque<IConditionHandler<?extends Exception>> queue=(Deque)map.get(type);
        if (queue==null) {
            if (!create) {
                return emptyQueue;
            }
            queue=new LinkedList<IConditionHandler<? extends Exception>>();
            map.put(type,queue);
        }
        return queue;
    }

    public <T extends Exception> void removeHandler(Class<T> type, IConditionHandler<T> handler) {
        if (handler==null) return;

        Deque<IConditionHandler<?extends Exception>> queue = getQueue(type,false);
        // Removes only the first equal entry, so a handler added twice stays registered once.
        queue.removeFirstOccurrence(handler);
    }

    /**
     * Invoke the handlers for the exception's type, until one of them handles the exception.
     * If none of the handlers handled the exception, it gets thrown
     *
     * @param e the exception in question
     * @throws ConditionCancelException when a caller requests the operation at hand needs to be cancelled
     */
    public void handle(Exception e) throws ConditionCancelException {
        // The raw IConditionHandler type lets handle(e) accept the plain Exception whatever the
        // handler's declared type.
        for(IConditionHandler h : getQueue(e.getClass(),false)) {
            switch (h.handle(e)) {
                case CANCEL:
                    throw new ConditionCancelException(e);
                case THROW:
                    rethrow(e);
                    return;
                case NEXT_HANDLER: continue;
                case HANDLED: return;
            }
        }
        // Reached when no handler is registered or every one answered NEXT_HANDLER.
        switch (defaultHandler.handle(e)) {
            case CANCEL:
                throw new ConditionCancelException(e);
            case THROW:
            // At this level NEXT_HANDLER has nobody left to pass to, so it is treated like THROW.
            case NEXT_HANDLER:
                rethrow(e);
                return;
            case HANDLED: return;
        }
    }

    private void rethrow(Exception e) {
        // An unchecked exception such as NullPointerException propagates unchanged; a checked one
        // becomes the cause of a new RuntimeException, since handle declares only
        // ConditionCancelException.
        if (e instanceof RuntimeException) throw ((RuntimeException) e);
        throw new RuntimeException(e);
    }

    /**
     * Static, so one instance is returned for every unregistered type; each add method it
     * overrides throws UnsupportedOperationException, so that instance stays empty.
     */
    private static
    Deque<IConditionHandler<? extends Exception>> emptyQueue = new LinkedList<IConditionHandler<? extends Exception>>() {
        private void reject() {
            throw new UnsupportedOperationException(getClass().getSimpleName()+" is not modifiable");
        }
        @Override
        public void addFirst(IConditionHandler<? extends Exception> e) {
            reject();
        }
        @Override
        public void addLast(IConditionHandler<? extends Exception> e) {
            reject();
        }
        @Override
        public boolean add(IConditionHandler<? extends Exception> e) {
            reject();
            return false;
        }
        @Override
        public void add(int index, IConditionHandler<? extends Exception> element) {
            reject();
        }
        @Override
        public boolean addAll(Collection<? extends IConditionHandler<? extends Exception>> c) {
            reject();
            return false;
        }
        @Override
        public boolean addAll(int index, Collection<? extends IConditionHandler<? extends Exception>> c) {
            reject();
            return false;
        }
    };

    /**
     * Answers THROW for any exception, so an unhandled one ends up in rethrow.
     */
    private static IConditionHandler<Exception> defaultHandler=new IConditionHandler<Exception>() {
         @Override
         public Decision handle(Exception e) throws ConditionCancelException {
             return Decision.THROW;
         }
     };
}
