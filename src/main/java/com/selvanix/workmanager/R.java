package com.selvanix.workmanager;

public final class R {
}
