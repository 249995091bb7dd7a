/* Replacement for CardStackView's SwipeAnimationSetting (see CardStackLayoutManager): how CardStackView.swipe() moves the card. */
package com.yuyakaido.android.cardstackview;

import android.view.animation.AccelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Only direction is read here; the card leaves at once, ignoring duration and interpolator, which
 * the library animates by.
 */
public class SwipeAnimationSetting {

    final Direction direction;
    final int duration;
    final Interpolator interpolator;

    private SwipeAnimationSetting(Builder builder) {
        direction = builder.direction;
        duration = builder.duration;
        interpolator = builder.interpolator;
    }

    public static class Builder {
        private Direction direction = Direction.Right;
        private int duration = 200;
        private Interpolator interpolator = new AccelerateInterpolator();

        public Builder setDirection(Direction direction) {
            this.direction = direction;
            return this;
        }

        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        public Builder setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
            return this;
        }

        public SwipeAnimationSetting build() {
            return new SwipeAnimationSetting(this);
        }
    }
}
