package app.ui.swipe;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeDismissConfigurer {
    public SwipeDismissConfigurer(SwipeDismissBehavior<?> behavior) {
        // Both values are fractions; each setter clamps its value to 0..1 before storing it.
        float alphaStartSwipeDistance = 0.1F;
        float alphaEndSwipeDistance = 0.6F;

        behavior.setStartAlphaSwipeDistance(alphaStartSwipeDistance);
        behavior.setEndAlphaSwipeDistance(alphaEndSwipeDistance);
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END);
    }
}
