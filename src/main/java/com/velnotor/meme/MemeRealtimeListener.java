package com.velnotor.meme;

public interface MemeRealtimeListener {
    void memeRealtimeCallback(MemeRealtimeData memeRealtimeData);
}
