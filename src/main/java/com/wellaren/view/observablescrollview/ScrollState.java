package com.wellaren.view.observablescrollview;

/** Direction of the last drag: UP = finger moved up (towards later rows), DOWN = finger moved down. */
public enum ScrollState {
    STOP, UP, DOWN
}
