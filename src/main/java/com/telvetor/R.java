package com.telvetor;

public final class R {
    private R() {
    }
}
