// Library members and cases moved out of unnamed/AnimationUpdateListener.java, verbatim; not compiled.
            case 0:
                /**
                 * The animated float goes straight into the sheet's shape drawable; without a
                 * drawable the frame changes nothing.
                 */
                float value = (Float) animation.getAnimatedValue();
                SheetShapeDrawable drawable = ((BottomSheetBehavior) target).r;
                if (drawable != null) {
                    drawable.setInterpolation(value);
                }
                break;
            case 1:
                /**
                 * Maps a 0–1 animated float to an alpha of 0–255, for example 0.5 gives 127.5,
                 * truncated to 127. Both drawables share it, and the host is invalidated to
                 * redraw.
                 */
                int alpha = (int) (255.0f * ((Float) animation.getAnimatedValue()));
                ScrollbarController scrollbar = (ScrollbarController) target;
                scrollbar.thumbDrawable.setAlpha(alpha);
                scrollbar.trackDrawable.setAlpha(alpha);
                scrollbar.hostView.invalidate();
                break;
            case 2:
                TabLayout tabLayout = (TabLayout) target;
                /**
                 * The animated integer is the horizontal scroll offset; y stays 0.
                 */
                tabLayout.scrollTo(((Integer) animation.getAnimatedValue()).intValue(), 0);
                break;
