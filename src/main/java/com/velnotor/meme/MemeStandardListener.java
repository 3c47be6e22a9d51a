package com.velnotor.meme;

public interface MemeStandardListener {
    void memeStandardCallback(MemeStandardData memeStandardData);
}
