package com.obbelio;

public final class R {
    private R() {}
}
