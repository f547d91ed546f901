/*
 * Event that carries one text message, fixed once constructed.
 */
package de.zennedex.screenittrial.eventbus;

public class MessageEvent {

    public final String message;

    public MessageEvent(String message) {
        this.message = message;
    }
}
