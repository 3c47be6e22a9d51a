package com.velnotor.meme;

/**
 * A response from the device: whether the command was accepted and its event code.
 */
public class MemeResponse {
    private final boolean commandResult;
    private final int eventCode;

    public MemeResponse(boolean commandResult, int eventCode) {
        this.commandResult = commandResult;
        this.eventCode = eventCode;
    }

    public boolean getCommandResult() {
        return commandResult;
    }

    public int getEventCode() {
        return eventCode;
    }
}
