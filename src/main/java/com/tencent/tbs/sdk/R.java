package com.tencent.tbs.sdk;

public final class R {

    private R() {
    }
}
