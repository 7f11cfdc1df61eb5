/*
 * Callback reporting a named service call's success flag and message.
 */
package pt.pritedor.unicorn.application;

public interface ICommFeedback {
    void CommCall(String ServiceName, boolean success, Object message);
}
