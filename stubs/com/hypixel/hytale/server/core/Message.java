package com.hypixel.hytale.server.core;

/** Stand-in for the game server's chat message: plain text. */
public class Message {
    private final String text;

    private Message(String text) { this.text = text; }

    public static Message raw(String text) { return new Message(text); }

    @Override
    public String toString() { return text; }
}
