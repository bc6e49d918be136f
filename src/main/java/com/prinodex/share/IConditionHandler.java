package com.prinodex.share;

/**
 * Handler in the exception-handling sense of the word.
 * 
 * @param <E> type of exception handled
 */
public interface IConditionHandler<E extends Exception> {

			/**
			 * The caller acts on the returned value. handle may also cancel by throwing
			 * ConditionCancelException rather than returning CANCEL.
			 */
			enum Decision {
			/** Done with exception */ HANDLED,
			/** Ask next handler what to do */ NEXT_HANDLER,
			/** Cancel current operation */ CANCEL,
			/** Throw exception */ THROW
		}

		/**  
		 * Handle a condition and decide what happens next.
		 * @param e Thrown exception to be handled
		 * @return Decision is one of HANDLED, CANCEL, NEXT_HANDLER. If THROW is returned the exception is thrown (of course)
		 * @throws ConditionCancelException if operation is to be cancelled
		 */
		public abstract Decision handle(E e) throws ConditionCancelException;

}
