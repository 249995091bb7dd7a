/* Replacement for CardStackView's StackFrom (see CardStackLayoutManager): the side the stack grows to. */
package com.yuyakaido.android.cardstackview;

public enum StackFrom {
    None, Top
}
