package com.velnotor.meme;

public interface MemeResponseListener {
    void memeResponseCallback(MemeResponse memeResponse);
}
