/* Replacement for CardStackView's RewindAnimationSetting (see CardStackLayoutManager): how CardStackView.rewind() brings the card back. */
package com.yuyakaido.android.cardstackview;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * CardStackLayoutManager stores this setting but never reads it, so rewind() is instant, unlike
 * the library, which animates by these values.
 */
public class RewindAnimationSetting {

    final Direction direction;
    final int duration;
    final Interpolator interpolator;

    private RewindAnimationSetting(Builder builder) {
        direction = builder.direction;
        duration = builder.duration;
        interpolator = builder.interpolator;
    }

    public static class Builder {
        private Direction direction = Direction.Bottom;
        private int duration = 200;
        private Interpolator interpolator = new DecelerateInterpolator();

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

        public RewindAnimationSetting build() {
            return new RewindAnimationSetting(this);
        }
    }
}
