/*
 * Holds the message text size in sp as a public static field that any code may change.
 */
package ru.talvovan.metaltorg.controllers;

/**
 * The user's choice of the message text size.
 */
public class FontAdjustmentRepresentationController {

    public static final float DEFAULT_MESSAGES_TEXT_SP_SIZE = 16;

    public static float messagesTextSPSize = DEFAULT_MESSAGES_TEXT_SP_SIZE;

    public static float getMessagesTextSPSize() {
        // Zero or negative falls back to 16 sp.
        return messagesTextSPSize > 0 ? messagesTextSPSize : DEFAULT_MESSAGES_TEXT_SP_SIZE;
    }
}
