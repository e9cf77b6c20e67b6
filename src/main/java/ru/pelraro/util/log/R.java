package ru.pelraro.util.log;

public final class R {

    public static final class attr {
        public static final int closedSlideVisibilityOffset = 2130968690;
        public static final int drawShadowForFirstSlide = 2130968765;
        public static final int drawShadowForLastSlide = 2130968766;
        public static final int lastSlideTransition = 2130968894;
        public static final int leftOverScrollInFling = 2130968915;
        public static final int multipleClosedSlideVisibilityOffset = 2130968945;
        public static final int rightOverScrollInFling = 2130968997;
        public static final int shadow = 2130969016;
        public static final int shadowRight = 2130969017;
        public static final int touchExtension = 2130969126;
    }

    public static final class id {
        public static final int slide_stack_view_info = 2131297021;
    }

    public static final class styleable {
        public static final int SlideStackView_closedSlideVisibilityOffset = 0;
        public static final int SlideStackView_drawShadowForFirstSlide = 1;
        public static final int SlideStackView_drawShadowForLastSlide = 2;
        public static final int SlideStackView_lastSlideTransition = 3;
        public static final int SlideStackView_leftOverScrollInFling = 4;
        public static final int SlideStackView_multipleClosedSlideVisibilityOffset = 5;
        public static final int SlideStackView_rightOverScrollInFling = 6;
        public static final int SlideStackView_shadow = 7;
        public static final int SlideStackView_shadowRight = 8;
        public static final int SlideStackView_touchExtension = 9;
        public static final int[] SlideStackView = {
                2130968690, 2130968765, 2130968766, 2130968894,
                2130968915, 2130968945, 2130968997, 2130969016,
                2130969017, 2130969126
        };
    }

}
