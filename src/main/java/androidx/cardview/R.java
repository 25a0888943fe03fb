package androidx.cardview;

public final class R {
    private R() {
    }

    public static final class attr {
        private attr() {
        }

        public static final int cardBackgroundColor = 2130837589;
        public static final int cardCornerRadius = 2130837590;
        public static final int cardElevation = 2130837591;
        public static final int cardMaxElevation = 2130837592;
        public static final int cardPreventCornerOverlap = 2130837593;
        public static final int cardUseCompatPadding = 2130837594;
        public static final int cardViewStyle = 2130837595;
        public static final int contentPadding = 2130837623;
        public static final int contentPaddingBottom = 2130837624;
        public static final int contentPaddingLeft = 2130837625;
        public static final int contentPaddingRight = 2130837626;
        public static final int contentPaddingTop = 2130837627;
    }

    public static final class color {
        private color() {
        }

        public static final int cardview_dark_background = 2130968618;
        public static final int cardview_light_background = 2130968619;
        public static final int cardview_shadow_end_color = 2130968620;
        public static final int cardview_shadow_start_color = 2130968621;
    }

    public static final class dimen {
        private dimen() {
        }

        public static final int cardview_compat_inset_shadow = 2131034194;
        public static final int cardview_default_elevation = 2131034195;
        public static final int cardview_default_radius = 2131034196;
    }

    public static final class style {
        private style() {
        }

        public static final int Base_CardView = 2131623946;
        public static final int CardView = 2131624101;
        public static final int CardView_Dark = 2131624102;
        public static final int CardView_Light = 2131624103;
    }

    public static final class styleable {
        private styleable() {
        }

        public static final int[] CardView = {android.R.attr.minWidth, android.R.attr.minHeight, R.attr.cardBackgroundColor,
                R.attr.cardCornerRadius, R.attr.cardElevation, R.attr.cardMaxElevation, R.attr.cardPreventCornerOverlap,
                R.attr.cardUseCompatPadding, R.attr.contentPadding, R.attr.contentPaddingBottom,
                R.attr.contentPaddingLeft, R.attr.contentPaddingRight, R.attr.contentPaddingTop};
        public static final int CardView_android_minHeight = 1;
        public static final int CardView_android_minWidth = 0;
        public static final int CardView_cardBackgroundColor = 2;
        public static final int CardView_cardCornerRadius = 3;
        public static final int CardView_cardElevation = 4;
        public static final int CardView_cardMaxElevation = 5;
        public static final int CardView_cardPreventCornerOverlap = 6;
        public static final int CardView_cardUseCompatPadding = 7;
        public static final int CardView_contentPadding = 8;
        public static final int CardView_contentPaddingBottom = 9;
        public static final int CardView_contentPaddingLeft = 10;
        public static final int CardView_contentPaddingRight = 11;
        public static final int CardView_contentPaddingTop = 12;
    }
}
