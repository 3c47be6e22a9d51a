package com.velnotor.meme;

public interface MemeScanListener {
    void memeFoundCallback(String address);
}
