package com.prirero.android.utils.function;

/** Takes four arguments and returns nothing. */
public interface Consumer4<A, B, C, D> {
    void accept(A a, B b, C c, D d);
}
