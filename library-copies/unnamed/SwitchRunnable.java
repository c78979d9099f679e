// Library members and cases moved out of unnamed/SwitchRunnable.java, verbatim; not compiled.
            case 0: {
                // Runs one frame of the auto-scroll and reposts itself each frame. It stops when
                // animating is cleared, when the ramp passes stopTime plus its ramp-down, or when
                // shouldAnimate returns false.
                ListAutoScroller autoScroller = (ListAutoScroller) target;
                PopupListView popupList = autoScroller.popupList;
                ScrollRamp ramp = autoScroller.scroller;
                if (autoScroller.animating) {
                    // A pending reset restarts the ramp at the current animation time with no stop
                    // time. deltaTime is set as well, so the delta check below passes.
                    if (autoScroller.needsReset) {
                        autoScroller.needsReset = false;
                        long currentAnimationTimeMillis = AnimationUtils.currentAnimationTimeMillis();
                        ramp.startTime = currentAnimationTimeMillis;
                        ramp.stopTime = -1L;
                        ramp.deltaTime = currentAnimationTimeMillis;
                        ramp.stopValue = 0.5f;
                    }
                    // A positive stopTime means a stop was requested; scrolling ends only once the
                    // ramp-down duration has also elapsed.
                    if (ramp.stopTime > 0 && AnimationUtils.currentAnimationTimeMillis() > ramp.stopTime + ramp.rampDownDuration
                            || !autoScroller.shouldAnimate()) {
                        autoScroller.animating = false;
                    } else {
                        // One ACTION_CANCEL event is sent, once per request, so the list drops any
                        // touch it was tracking before it scrolls.
                        if (autoScroller.needsCancel) {
                            autoScroller.needsCancel = false;
                            long uptimeMillis = SystemClock.uptimeMillis();
                            MotionEvent obtain = MotionEvent.obtain(uptimeMillis, uptimeMillis, 3, 0.0f, 0.0f, 0);
                            popupList.onTouchEvent(obtain);
                            obtain.recycle();
                        }
                        // A deltaTime of 0 means the ramp was never started.
                        if (ramp.deltaTime == 0) {
                            throw new RuntimeException("Cannot compute scroll delta before calling start()");
                        }
                        long currentAnimationTimeMillis2 = AnimationUtils.currentAnimationTimeMillis();
                        float rampValue = ramp.valueAt(currentAnimationTimeMillis2);
                        long elapsed = currentAnimationTimeMillis2 - ramp.deltaTime;
                        ramp.deltaTime = currentAnimationTimeMillis2;
                        // For r between 0 and 1, the factor 4r − 4r² is 0 at both ends and 1 at r
                        // = 0.5. For example, r = 0.25 gives 0.75, so 16 ms elapsed scales to 12
                        // and the list moves velocityY × 12 pixels, truncated to int.
                        float scaled = elapsed * ((rampValue * 4.0f) + ((-4.0f) * rampValue * rampValue));
                        autoScroller.listView.scrollListBy((int) (ramp.velocityY * scaled));
                        WeakHashMap weakHashMap = ViewTagStore.entries;
                        // Reposting on the next animation frame keeps the loop going.
                        popupList.postOnAnimation(this);
                    }
                }
                return;
            }
            case 1: {
                BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) ((MultiTypeWrapper) target).target;
                int i = bottomSheetBehavior.z;
                // Returns unless z is 2; only then is z set back to 0.
                if (i != 2 || i == 0) {
                    return;
                }
                bottomSheetBehavior.z = 0;
                return;
            }
            case 2:
                try {
                    // Two exceptions are swallowed by exact message match: one thrown after
                    // instance state is saved, and one from a null fragment host handler. Any
                    // other exception is rethrown.
                    androidx.activity.a.e((androidx.activity.a) target);
                    return;
                } catch (IllegalStateException e) {
                    if (TextUtils.equals(e.getMessage(), "Can not perform this action after onSaveInstanceState")) {
                        return;
                    }
                    throw e;
                } catch (NullPointerException e2) {
                    if (TextUtils.equals(e2.getMessage(), "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference")) {
                        return;
                    }
                    throw e2;
                }
            case 5: {
                PopupListView popupListView = (PopupListView) target;
                // Clears the pending hover task before the drawable state is refreshed.
                popupListView.resolveHoverTask = null;
                popupListView.drawableStateChanged();
                return;
            }
            case 6: {
                ScrollbarFader fader = (ScrollbarFader) target;
                ValueAnimator valueAnimator = fader.fadeAnimator;
                // Only states 1 and 2 start a fade-out, and state 1 first cancels its running
                // animator. In both cases the state becomes 3 and the animator runs from its
                // current value to 0.
                int state = fader.animationState;
                if (state != 1) {
                    if (state != 2) {
                        return;
                    }
                } else {
                    valueAnimator.cancel();
                }
                fader.animationState = 3;
                // Starting from the current animated value avoids a jump. For example, at 0.6 the
                // fade runs from 0.6 to 0 over 500 ms.
                valueAnimator.setFloatValues(((Float) valueAnimator.getAnimatedValue()).floatValue(), 0.0f);
                valueAnimator.setDuration(500L);
                valueAnimator.start();
                return;
            }
            case 8:
                ((StateUpdater) target).update(true);
                return;
            case 27: {
                SearchView.SearchAutoComplete searchAutoComplete = (SearchView.SearchAutoComplete) target;
                // When g is set, the soft keyboard is requested for the field and g is cleared, so
                // it happens once per setting.
                if (searchAutoComplete.g) {
                    ((InputMethodManager) searchAutoComplete.getContext().getSystemService("input_method")).showSoftInput(searchAutoComplete, 0);
                    searchAutoComplete.g = false;
                    return;
                }
                return;
            }
            default:
                ((StaggeredGridLayoutManager) target).D0();
                return;
