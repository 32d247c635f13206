package app.ui.swipe;

import com.google.android.material.behavior.SwipeDismissBehavior;

public class SwipeDismissConfigurer {
    public SwipeDismissConfigurer(SwipeDismissBehavior<?> behavior) {
        // Both values are fractions; each is passed through C with bounds 0 and 1 before being
        // stored.
        float alphaStartSwipeDistance = 0.1F;
        float alphaEndSwipeDistance = 0.6F;

        behavior.g = SwipeDismissBehavior.C(0F, alphaStartSwipeDistance, 1F);
        behavior.h = SwipeDismissBehavior.C(0F, alphaEndSwipeDistance, 1F);
        behavior.e = SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END;
    }
}
