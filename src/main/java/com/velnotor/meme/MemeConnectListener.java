package com.velnotor.meme;

public interface MemeConnectListener {
    void memeConnectCallback(boolean status);

    void memeDisconnectCallback();
}
